// Stand-in for Minecraft (net.minecraft.world.level.block.Block): holds only what this mod calls.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
}
