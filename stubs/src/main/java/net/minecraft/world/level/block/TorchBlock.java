// Stand-in for Minecraft (net.minecraft.world.level.block.TorchBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class TorchBlock extends net.minecraft.world.level.block.Block {
}
