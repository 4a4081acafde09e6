// Stand-in for Minecraft (net.minecraft.world.level.block.ChestBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
