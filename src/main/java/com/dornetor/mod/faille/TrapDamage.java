/*
 * Computes trap damage as a share of the target's maximum health, never below a given minimum.
 */
package com.dornetor.mod.faille;

import net.minecraft.world.entity.LivingEntity;

/**
 * Shared damage for the faille traps: a share of the target's max health, with a floor.
 */
public final class TrapDamage {
    /**
     * Static helpers only; never instantiated.
     */
    private TrapDamage() {}

    /** {@code share} of the target's max HP, floored at {@code min}. */
    public static float of(LivingEntity e, float share, float min) {
        // For example, a 20-health target with share 0.3 and min 28 gets max(28, 6) = 28, and a
        // 200-health target gets 60.
        return Math.max(min, e.getMaxHealth() * share);
    }
}
