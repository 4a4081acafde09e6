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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Cercle d'invocation au sol, le temps que le squelette invoqué se relève. */
public class SummonCircleEntity extends Mob implements GeoEntity {

    /** Durée de vie en ticks (2,5 s), un peu plus que l'immobilisation de l'invocateur. */
    public static final int LIFETIME = 50;

    private static final RawAnimation PLAY =
            RawAnimation.begin().then("idle", Animation.LoopType.HOLD_ON_LAST_FRAME);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SummonCircleEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Without AI, damage or physics, the circle stays exactly where it was placed.
        this.setNoAi(true);
        this.setInvulnerable(true);
        this.noPhysics = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    @Override protected void registerGoals() {}
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public void checkDespawn() {}
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPickable() { return false; }

    @Override
    public void tick() {
        super.tick();
        // The server alone decides when the circle goes; clients follow the removal.
        if (level().isClientSide()) return;
        if (this.tickCount >= LIFETIME && !this.isRemoved()) this.discard();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Starts with the entity on each client, so no trigger packet is needed.
        controllers.add(new AnimationController<>(this, "controller", 0, state -> state.setAndContinue(PLAY)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
