// Stand-in for Minecraft (net.minecraft.world.level.block.LeavesBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
}
