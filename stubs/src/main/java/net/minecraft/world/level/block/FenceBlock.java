// Stand-in for Minecraft (net.minecraft.world.level.block.FenceBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.Block {
}
