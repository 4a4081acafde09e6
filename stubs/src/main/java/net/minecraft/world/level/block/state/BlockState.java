// Stand-in for Minecraft (net.minecraft.world.level.block.state.BlockState): holds only what this mod calls.
package net.minecraft.world.level.block.state;

public class BlockState extends net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase {
}
