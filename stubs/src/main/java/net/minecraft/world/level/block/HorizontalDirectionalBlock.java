// Stand-in for Minecraft (net.minecraft.world.level.block.HorizontalDirectionalBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class HorizontalDirectionalBlock extends net.minecraft.world.level.block.Block {
}
