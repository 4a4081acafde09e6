// Stand-in for Minecraft (net.minecraft.client.renderer.block.BlockModelShaper): holds only what this mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
}
