// Stand-in for Minecraft (net.minecraft.world.level.block.CarpetBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class CarpetBlock extends net.minecraft.world.level.block.Block {
}
