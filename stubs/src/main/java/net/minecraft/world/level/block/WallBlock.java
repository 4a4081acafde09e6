// Stand-in for Minecraft (net.minecraft.world.level.block.WallBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
}
