// Stand-in for NeoForge (net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer): holds only what this mod calls.
package net.neoforged.neoforge.client.model.pipeline;

public class QuadBakingVertexConsumer implements com.mojang.blaze3d.vertex.VertexConsumer {
}
