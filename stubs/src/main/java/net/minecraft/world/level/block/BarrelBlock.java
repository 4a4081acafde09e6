// Stand-in for Minecraft (net.minecraft.world.level.block.BarrelBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class BarrelBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
