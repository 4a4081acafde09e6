// Stand-in for Minecraft (net.minecraft.world.level.levelgen.feature.ConfiguredFeature): holds only what this mod calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature with its settings: what it puts in the world at a position. */
public class ConfiguredFeature<FC, F> {
    private final Placer placer;

    public ConfiguredFeature(Placer placer) {
        this.placer = placer;
    }

    public boolean place(ServerLevelAccessor level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placer.place(level, generator, random, origin);
    }

    @FunctionalInterface
    public interface Placer {
        boolean place(ServerLevelAccessor level, ChunkGenerator generator, RandomSource random, BlockPos origin);
    }
}
