/*
 * Common ground of the stationary GeckoLib effect mobs spawned by CustomMobEntity (smoke cloud,
 * summon circle): no AI, no damage, no physics; the single controller plays the "idle" clip once
 * from spawn and holds the last frame, and the server discards the mob after its lifetime in ticks.
 * The age is not saved, so a reloaded effect lives its full lifetime again.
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

/** Effet visuel posé au sol : immobile, invulnérable, joué une fois puis retiré. */
public abstract class OneShotVfxMob extends Mob implements GeoEntity {

    private final int lifetime;

    private static final RawAnimation PLAY =
            RawAnimation.begin().then("idle", Animation.LoopType.HOLD_ON_LAST_FRAME);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected OneShotVfxMob(EntityType<? extends Mob> type, Level level, int lifetime) {
        super(type, level);
        this.lifetime = lifetime;
        // Without AI, damage or physics, the effect stays exactly where it was placed.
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
        // The server alone decides when the effect goes; clients follow the removal.
        if (level().isClientSide()) return;
        if (this.tickCount >= lifetime && !this.isRemoved()) this.discard();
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
