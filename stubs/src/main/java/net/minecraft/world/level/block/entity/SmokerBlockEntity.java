// Stand-in for Minecraft (net.minecraft.world.level.block.entity.SmokerBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class SmokerBlockEntity extends net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity {
}
