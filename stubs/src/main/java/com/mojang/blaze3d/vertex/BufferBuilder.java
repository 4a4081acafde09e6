// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.BufferBuilder): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements com.mojang.blaze3d.vertex.VertexConsumer {
}
