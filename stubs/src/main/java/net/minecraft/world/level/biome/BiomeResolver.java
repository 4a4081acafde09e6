// Stand-in for Minecraft (net.minecraft.world.level.biome.BiomeResolver): holds only what this mod calls.
package net.minecraft.world.level.biome;

@FunctionalInterface
public interface BiomeResolver {
    net.minecraft.core.Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
