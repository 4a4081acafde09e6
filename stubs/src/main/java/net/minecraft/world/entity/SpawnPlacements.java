// Stand-in for Minecraft (net.minecraft.world.entity.SpawnPlacements): holds only what this mod calls
// (the spawn rule type taken by RegisterSpawnPlacementsEvent.register).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public class SpawnPlacements {
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos,
                RandomSource random);
    }
}
