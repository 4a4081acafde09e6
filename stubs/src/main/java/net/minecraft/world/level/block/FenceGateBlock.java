// Stand-in for Minecraft (net.minecraft.world.level.block.FenceGateBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class FenceGateBlock extends net.minecraft.world.level.block.HorizontalDirectionalBlock {
}
