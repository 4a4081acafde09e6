// Stand-in for Minecraft (net.minecraft.world.level.block.SlabBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class SlabBlock extends net.minecraft.world.level.block.Block {
}
