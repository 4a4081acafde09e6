// Stand-in for Minecraft (net.minecraft.world.level.block.LiquidBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
}
