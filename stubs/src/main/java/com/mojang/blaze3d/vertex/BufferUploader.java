// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.BufferUploader): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static MeshData lastDrawn;

    public static void drawWithShader(MeshData mesh) {
        lastDrawn = mesh;
        mesh.close();
    }
}
