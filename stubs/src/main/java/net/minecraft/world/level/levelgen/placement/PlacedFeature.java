// Stand-in for Minecraft (net.minecraft.world.level.levelgen.placement.PlacedFeature): holds only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A feature and the modifiers choosing where it goes. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    public boolean place(ServerLevelAccessor level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier m : placement) positions = positions.flatMap(p -> m.getPositions(level, random, p));
        boolean placed = false;
        // Unlike Minecraft, which places each position as the stream yields it, this stub draws
        // all positions first.
        for (BlockPos p : positions.toList()) placed |= feature.value().place(level, generator, random, p);
        return placed;
    }
}
