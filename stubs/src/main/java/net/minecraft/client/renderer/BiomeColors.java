// Stand-in for Minecraft (net.minecraft.client.renderer.BiomeColors): holds only what this mod calls.
package net.minecraft.client.renderer;

public class BiomeColors {
    public static final net.minecraft.world.level.ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
    public static final net.minecraft.world.level.ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();
}
