// Stand-in for Minecraft (net.minecraft.world.level.block.DoublePlantBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock extends net.minecraft.world.level.block.BushBlock {
}
