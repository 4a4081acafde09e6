// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPatternLayers): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

public class BannerPatternLayers {
}
