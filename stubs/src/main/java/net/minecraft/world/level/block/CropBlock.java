// Stand-in for Minecraft (net.minecraft.world.level.block.CropBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.BushBlock implements net.minecraft.world.level.block.BonemealableBlock {
}
