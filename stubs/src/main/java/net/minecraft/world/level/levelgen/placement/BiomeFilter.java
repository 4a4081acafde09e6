// Stand-in for Minecraft (net.minecraft.world.level.levelgen.placement.BiomeFilter): holds only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

public class BiomeFilter {
}
