// Stand-in for Minecraft (net.minecraft.world.entity.animal.WaterAnimal): holds only what this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class WaterAnimal extends PathfinderMob {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Any fluid at pos passes here; Minecraft also demands water near sea level.
     */
    public static boolean checkSurfaceWaterAnimalSpawnRules(EntityType<? extends WaterAnimal> type,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.world.entity.MobSpawnType spawnType,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        return !level.getFluidState(pos).isEmpty();
    }

    @Override
    public int getAmbientSoundInterval() {
        return 120;
    }
}
