// Stand-in for Minecraft (net.minecraft.world.level.block.LanternBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class LanternBlock extends net.minecraft.world.level.block.Block {
}
