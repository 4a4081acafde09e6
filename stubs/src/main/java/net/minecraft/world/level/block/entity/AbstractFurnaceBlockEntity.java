// Stand-in for Minecraft (net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public abstract class AbstractFurnaceBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {
}
