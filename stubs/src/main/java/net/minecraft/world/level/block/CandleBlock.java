// Stand-in for Minecraft (net.minecraft.world.level.block.CandleBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class CandleBlock extends net.minecraft.world.level.block.Block {
}
