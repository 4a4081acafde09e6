// Stand-in for Minecraft (net.minecraft.world.level.block.BushBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class BushBlock extends net.minecraft.world.level.block.Block {
}
