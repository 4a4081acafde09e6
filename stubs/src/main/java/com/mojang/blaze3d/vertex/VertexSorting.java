// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.VertexSorting): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexSorting {
    public static final VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting("DISTANCE_TO_ORIGIN");
    public static final VertexSorting ORTHOGRAPHIC_Z = new VertexSorting("ORTHOGRAPHIC_Z");
    private final String name;

    public VertexSorting(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
