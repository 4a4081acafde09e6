// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
