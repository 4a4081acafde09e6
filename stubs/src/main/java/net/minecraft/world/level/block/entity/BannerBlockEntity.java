// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BannerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
