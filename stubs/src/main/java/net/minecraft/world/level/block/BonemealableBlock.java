// Stand-in for Minecraft (net.minecraft.world.level.block.BonemealableBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
