/*
 * Runs a stationary GeckoLib effect mob that has no AI, takes no damage, ignores physics and
 * starts invisible. On its first server tick it sends every player a packet that fires the "play"
 * animation on its "controller" controller. After a few ticks the server makes it visible, and
 * once its tick count reaches lifetimeTicks it discards itself. The effect id lives in synced
 * entity data, so clients can read it through getVfxId. Clients return right after the base tick,
 * so all timing is decided on the server.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpellVfxEntity extends Mob implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Synced string holding the effect id; its default is defined as "ice" in defineSynchedData.
     */
    private static final EntityDataAccessor<String> DATA_VFX_ID =
            SynchedEntityData.defineId(SpellVfxEntity.class, EntityDataSerializers.STRING);

    /**
     * Ticks before the entity discards itself; the save methods do not write it, so callers must
     * set it right after spawning.
     */
    public int lifetimeTicks = 130;

    /**
     * Makes the trigger packet go out only once per instance; it is not written by the save
     * methods.
     */
    private boolean triggered = false;

    /** Délai (en ticks) avant de rendre le mob visible. */
    private static final int REVEAL_DELAY_TICKS = 5;

    public SpellVfxEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // Without AI, damage or physics, the mob stays exactly where it was spawned.
        this.setNoAi(true);
        this.setInvulnerable(true);
        this.noPhysics = true;
        // Starting invisible hides the model until the server reveals it, REVEAL_DELAY_TICKS in.
        this.setInvisible(true); // invisible au départ
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    public String getVfxId() {
        String v = this.entityData.get(DATA_VFX_ID);
        // A null or empty value falls back to "ice", the same value defineSynchedData uses as the
        // default.
        return (v == null || v.isEmpty()) ? "ice" : v;
    }

    public void setVfxId(String id) {
        this.entityData.set(DATA_VFX_ID, id);
    }

    @Override protected void registerGoals() {}
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public void checkDespawn() {}

    @Override
    public void tick() {
        super.tick();
        // Triggering, revealing and discarding are server decisions; clients only run the base
        // tick.
        if (level().isClientSide()) return;

        if (!this.triggered) {
            this.triggered = true;
            // The animation is not triggered locally; the packet carries this entity's id along
            // with the controller and animation names, so each client can find the entity and fire
            // the trigger.
            this.broadcastTriggerAnim("controller", "play");
        }

        // Reveal après REVEAL_DELAY_TICKS
        if (this.isInvisible() && this.tickCount >= REVEAL_DELAY_TICKS) {
            this.setInvisible(false);
        }

        // With the default of 130, discard happens on the tick where tickCount reaches 130; the
        // isRemoved check keeps discard from running twice.
        if (this.tickCount >= this.lifetimeTicks && !this.isRemoved()) {
            this.discard();
        }
    }

    private void broadcastTriggerAnim(String controllerName, String animName) {
        TriggerAnimPacket packet = new TriggerAnimPacket(this.getId(), controllerName, animName);
        PacketDistributor.sendToAllPlayers(packet);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VFX_ID, "ice");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The default state is an empty RawAnimation, so nothing plays until "play" is triggered;
        // "play" runs "idle" once and holds its last frame, and receiveTriggeredAnimations lets
        // this controller accept the trigger.
        controllers.add(
                new AnimationController<>(this, "controller", 0, state -> state.setAndContinue(RawAnimation.begin()))
                        .triggerableAnim("play", RawAnimation.begin().then("idle", Animation.LoopType.HOLD_ON_LAST_FRAME))
                        .receiveTriggeredAnimations()
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
