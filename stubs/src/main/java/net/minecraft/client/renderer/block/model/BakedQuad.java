// Stand-in for Minecraft (net.minecraft.client.renderer.block.model.BakedQuad): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
