// Stand-in for Minecraft (net.minecraft.world.level.ColorResolver): holds only what this mod calls.
package net.minecraft.world.level;

@FunctionalInterface
public interface ColorResolver {
    int getColor(net.minecraft.world.level.biome.Biome biome, double x, double z);
}
