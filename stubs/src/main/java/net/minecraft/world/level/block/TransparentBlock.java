// Stand-in for Minecraft (net.minecraft.world.level.block.TransparentBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class TransparentBlock extends net.minecraft.world.level.block.Block {
}
