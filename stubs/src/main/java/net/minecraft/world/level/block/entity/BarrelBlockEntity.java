// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BarrelBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {
}
