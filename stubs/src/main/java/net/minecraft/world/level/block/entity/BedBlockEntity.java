// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BedBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BedBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
