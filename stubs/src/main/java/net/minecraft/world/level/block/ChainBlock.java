// Stand-in for Minecraft (net.minecraft.world.level.block.ChainBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class ChainBlock extends net.minecraft.world.level.block.RotatedPillarBlock {
}
