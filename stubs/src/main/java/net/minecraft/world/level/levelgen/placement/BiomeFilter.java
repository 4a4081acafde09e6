// Stand-in for Minecraft (net.minecraft.world.level.levelgen.placement.BiomeFilter): holds only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

/** Keeps a position only where the biome has the feature; the stand-in world has one biome for all. */
public class BiomeFilter extends PlacementModifier {
    private static final BiomeFilter INSTANCE = new BiomeFilter();

    public static BiomeFilter biome() {
        return INSTANCE;
    }

    @Override
    public Stream<BlockPos> getPositions(ServerLevelAccessor level, RandomSource random, BlockPos pos) {
        return Stream.of(pos);
    }
}
