// Stand-in for Minecraft (net.minecraft.world.level.block.RailBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class RailBlock extends net.minecraft.world.level.block.Block {
}
