// Stand-in for Minecraft (net.minecraft.world.level.biome.Biomes): holds only what this mod calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
