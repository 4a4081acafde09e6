// Stand-in for Minecraft (net.minecraft.world.level.block.StairBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
}
