// Stand-in for Minecraft (net.minecraft.client.renderer.block.ModelBlockRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
}
