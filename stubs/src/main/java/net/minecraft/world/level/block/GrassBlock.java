// Stand-in for Minecraft (net.minecraft.world.level.block.GrassBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class GrassBlock extends net.minecraft.world.level.block.Block {
}
