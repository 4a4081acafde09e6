// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.pipeline.RenderTarget): holds only what this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
