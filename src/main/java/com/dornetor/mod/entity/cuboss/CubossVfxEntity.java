/*
 * Shows a short-lived animated warning marker for the bosses. spawn writes the model, animation
 * and scale into synced data so clients can render them, then sets the lifetime and adds the
 * entity. The server discards it once tickCount reaches that lifetime. The animation controller
 * builds the animation name from the model and animation strings. The marker is never saved.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.FoxEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CubossVfxEntity extends Entity implements GeoEntity {

    /**
     * These values are synced so the client-side renderer and controller read what spawn wrote.
     * Their defaults are set in defineSynchedData.
     */
    private static final EntityDataAccessor<String> DATA_MODEL =
            SynchedEntityData.defineId(CubossVfxEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_ANIM =
            SynchedEntityData.defineId(CubossVfxEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.defineId(CubossVfxEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The default of 20 applies only if the entity is created without going through spawn.
     */
    private int life = 20;

    public CubossVfxEntity(EntityType<?> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the marker fixed where spawn placed it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static void spawn(ServerLevel lvl, String model, String anim,
                             Vec3 at, float yRot, float scale, int life) {
        CubossVfxEntity vfx = new CubossVfxEntity(FoxEntities.CUBOSS_VFX.get(), lvl);
        vfx.entityData.set(DATA_MODEL, model);
        vfx.entityData.set(DATA_ANIM, anim);
        vfx.entityData.set(DATA_SCALE, scale);
        vfx.life = life;
        // Placed 0.02 above the given point, with the given yaw and zero pitch.
        vfx.moveTo(at.x, at.y + 0.02, at.z, yRot, 0);
        lvl.addFreshEntity(vfx);
    }

    public String model() { return entityData.get(DATA_MODEL); }
    public float scale() { return entityData.get(DATA_SCALE); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_MODEL, "warning_circle");
        b.define(DATA_ANIM, "appear");
        b.define(DATA_SCALE, 1.0F);
    }

    @Override public void tick() {
        super.tick();
        // Removal happens only on the server. With life 25, the marker is discarded on its 25th
        // tick.
        if (!level().isClientSide && tickCount >= life) discard();
    }

    @Override public boolean isPickable() { return false; }
    /**
     * Not saved, so markers never survive a reload.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        // Builds names such as "animation.warning_circle.appear" and holds the last frame until
        // the entity is discarded.
        reg.add(new AnimationController<>(this, "main", 0, state ->
                state.setAndContinue(RawAnimation.begin().thenPlayAndHold("animation." + model() + "." + entityData.get(DATA_ANIM)))
        ));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
