// Stand-in for Minecraft (net.minecraft.world.level.levelgen.placement.PlacementModifier): holds only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

/** Turns one position into the positions a feature is placed at. */
public abstract class PlacementModifier {
    public abstract Stream<BlockPos> getPositions(ServerLevelAccessor level, RandomSource random, BlockPos pos);
}
