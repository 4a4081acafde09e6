// Stand-in for Minecraft (net.minecraft.world.level.block.RotatedPillarBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends net.minecraft.world.level.block.Block {
}
