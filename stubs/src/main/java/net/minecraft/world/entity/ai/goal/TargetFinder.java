// Stand-in helper for Minecraft's goal code (net.minecraft.world.entity.ai.goal): finds the nearest entity of a class.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class TargetFinder {
    private TargetFinder() {
    }

    public static <T extends LivingEntity> T nearest(Mob mob, Class<T> type, double range, Predicate<LivingEntity> filter) {
        T best = null;
        double bestSq = range * range;
        for (T e : mob.level().getEntitiesOfClass(type, mob.getBoundingBox().inflate(range, range, range),
                e -> e != mob && e.isAlive())) {
            double d = mob.distanceToSqr(e);
            if (d <= bestSq && (filter == null || filter.test(e))) {
                best = e;
                bestSq = d;
            }
        }
        return best;
    }
}
