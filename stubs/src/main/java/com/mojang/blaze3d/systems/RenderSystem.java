// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.systems.RenderSystem): holds only what this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
