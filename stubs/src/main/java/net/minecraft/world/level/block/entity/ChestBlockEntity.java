// Stand-in for Minecraft (net.minecraft.world.level.block.entity.ChestBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {
}
