// Stand-in for Minecraft (net.minecraft.world.level.block.LadderBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class LadderBlock extends net.minecraft.world.level.block.Block {
}
