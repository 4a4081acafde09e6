/*
 * Runs the smoke cloud that a poisoner's throw leaves where it stands: a stationary GeckoLib effect
 * mob spawned by CustomMobEntity, drawn translucent by SmokeCloudModel. It has no AI, takes no
 * damage and ignores physics; the poison itself is dealt by the thrower, the cloud only shows it.
 * Its single controller plays the "idle" clip once from spawn and holds the last frame, and the
 * server discards it after LIFETIME ticks. The age is not saved, so a reloaded cloud lives a full
 * LIFETIME again.
 */
package com.dornetor.mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Nuage de fumée toxique, purement visuel. */
public class SmokeCloudEntity extends OneShotVfxMob {

    /** Durée de vie en ticks (3 s), celle du poison infligé. */
    public static final int LIFETIME = 60;

    public SmokeCloudEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level, LIFETIME);
    }
}
