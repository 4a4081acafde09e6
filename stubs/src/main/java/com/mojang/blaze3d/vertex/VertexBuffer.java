// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.VertexBuffer): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private MeshData mesh;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData data) {
        mesh = data;
        data.close();
    }

    /**
     * Draws nothing here, while Minecraft binds the shader and issues the draw call.
     */
    public void drawWithShader(org.joml.Matrix4f modelView, org.joml.Matrix4f projection,
                               net.minecraft.client.renderer.ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
        mesh = null;
    }

    public enum Usage {
        STATIC, DYNAMIC;
    }
}
