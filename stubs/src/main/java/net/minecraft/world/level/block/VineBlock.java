// Stand-in for Minecraft (net.minecraft.world.level.block.VineBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class VineBlock extends net.minecraft.world.level.block.Block {
}
