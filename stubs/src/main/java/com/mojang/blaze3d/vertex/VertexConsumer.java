// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.VertexConsumer): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(org.joml.Matrix4f m, float x, float y, float z) {
        org.joml.Vector3f v = m.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 65535, packed >> 16 & 65535);
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 65535, packed >> 16 & 65535);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f n = pose.normal().transform(new org.joml.Vector3f(x, y, z));
        return setNormal(n.x(), n.y(), n.z());
    }

    default void putBulkData(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad,
                             float r, float g, float b, float a, int light, int overlay) {
        // Each vertex gets only its position, the given color, light and overlay here, while
        // Minecraft's version also passes each vertex's UV and normal and blends in the quad's own
        // color and light.
        int[] v = quad.getVertices();
        for (int i = 0; i + 2 < v.length; i += 8) {
            addVertex(pose, Float.intBitsToFloat(v[i]), Float.intBitsToFloat(v[i + 1]), Float.intBitsToFloat(v[i + 2]))
                    .setColor(r, g, b, a).setLight(light).setOverlay(overlay);
        }
    }
}
