// Stand-in for Minecraft (net.minecraft.world.level.block.AbstractFurnaceBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
