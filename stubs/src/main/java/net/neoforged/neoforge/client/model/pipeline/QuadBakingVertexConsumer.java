// Stand-in for NeoForge (net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer): holds only what this mod calls.
package net.neoforged.neoforge.client.model.pipeline;

public class QuadBakingVertexConsumer implements com.mojang.blaze3d.vertex.VertexConsumer {
    public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
        return this;
    }

    public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
        return this;
    }

    public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
        return this;
    }

    public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
