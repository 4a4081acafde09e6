// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.MeshData): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class MeshData {
}
