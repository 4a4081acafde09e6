// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.MeshData): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    public MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    /**
     * Frees nothing here, while Minecraft's close releases the mesh's vertex and index buffers.
     */
    @Override
    public void close() {
    }
}
