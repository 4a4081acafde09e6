// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BlockEntityType): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
