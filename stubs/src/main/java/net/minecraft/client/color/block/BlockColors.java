// Stand-in for Minecraft (net.minecraft.client.color.block.BlockColors): holds only what this mod calls.
package net.minecraft.client.color.block;

public class BlockColors {
}
