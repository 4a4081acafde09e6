// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPatternLayers): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.List;

/** The pattern layers of a banner or shield, bottom first. */
public record BannerPatternLayers(List<Object> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());
}
