// Stand-in for Minecraft (net.minecraft.world.level.block.entity.FurnaceBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class FurnaceBlockEntity extends net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity {
}
