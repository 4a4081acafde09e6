// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.VertexConsumer): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
