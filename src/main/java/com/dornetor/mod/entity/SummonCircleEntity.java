/*
 * Runs the necromancer's summon circle: a stationary GeckoLib effect mob placed by CustomMobEntity
 * where a summoned grunt rises. It has no AI, takes no damage and ignores physics. Its single
 * controller plays the circle's "idle" clip once from spawn and holds the last frame, and the
 * server discards it after LIFETIME ticks. The age is not saved, so a reloaded circle lives a full
 * LIFETIME again.
 */
package com.dornetor.mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Cercle d'invocation au sol, le temps que le squelette invoqué se relève. */
public class SummonCircleEntity extends OneShotVfxMob {

    /** Durée de vie en ticks (2,5 s), un peu plus que l'immobilisation de l'invocateur. */
    public static final int LIFETIME = 50;

    public SummonCircleEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level, LIFETIME);
    }
}
