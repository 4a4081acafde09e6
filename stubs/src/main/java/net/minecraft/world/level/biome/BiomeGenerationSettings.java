// Stand-in for Minecraft (net.minecraft.world.level.biome.BiomeGenerationSettings): holds only what this mod calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** A biome's placed features, one list per generation step. */
public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
}
