// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BlastFurnaceBlockEntity extends net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity {
}
