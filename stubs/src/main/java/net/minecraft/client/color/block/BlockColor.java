// Stand-in for Minecraft (net.minecraft.client.color.block.BlockColor): holds only what this mod calls.
package net.minecraft.client.color.block;

public interface BlockColor {
}
