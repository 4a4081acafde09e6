/*
 * Runs a plain, non-living GeckoLib effect entity; its animation name and looping are set through
 * public fields and read when its controller is built. Each tick it can stick to another entity by
 * id with a vertical offset, copying that entity's yaw. It discards itself once the anchor has
 * failed to resolve after tick 20, or when maxAgeTicks is reached. Nothing is synced or saved, so
 * these fields only take effect on the side where they were set. playVfxAnim fires the single
 * triggerable animation, and nothing plays before that.
 */
package com.dornetor.mod.entity;

import com.mojang.logging.LogUtils;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SummonVfxEntity extends Entity implements GeoEntity {

    /**
     * Diagnostics dans latest.log :
     * - le premier tick de l'entité,
     * - l'ancre (followEntityId) introuvable,
     * - le moment où l'entité est discardée (lifetime atteint ou ancre introuvable).
     */
    private static final Logger LOG = LogUtils.getLogger();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * modelId appears only in the log lines here; animName and loop are read once, in
     * registerControllers, so changing them afterwards does not rebuild the animation.
     */
    public String modelId = "holy_lantern";
    public String animName = "idle";
    public boolean loop = true;

    // --- Tracking d'entité ---
    /** ID de l'entité à suivre. -1 = pas de tracking, le VFX joue à sa position fixe. */
    public int followEntityId = -1;
    /** Offset vertical au-dessus de l'entité cible (en blocs). */
    public float followYOffset = 0.0F;
    /**
     * Lifetime en ticks. Après ce délai, l'entité se discard automatiquement.
     * -1 = jamais discardée automatiquement.
     */
    public int maxAgeTicks = -1;

    public SummonVfxEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Tick serveur ou client : si l'entité en suit une autre, on met à jour sa position.
     * Sinon, position fixe.
     */
    @Override
    public void tick() {
        super.tick();

        // Log une fois au premier tick.
        if (this.tickCount == 1) {
            LOG.info("[SummonVfxEntity] tick #1 pour modelId={} followEntityId={} pos=({}, {}, {})",
                    modelId, followEntityId, this.getX(), this.getY(), this.getZ());
        }

        // Tracking : si on a une cible, on suit sa position + offset à chaque tick.
        if (followEntityId >= 0) {
            Entity anchor = this.level().getEntity(followEntityId);
            // A failed lookup keeps the last position and returns, which also skips the lifetime
            // check. From tick 21 on, any failed lookup discards the effect, even for an anchor
            // that resolved earlier.
            if (anchor == null) {
                // Ancre introuvable : après 20 ticks, on discard le VFX.
                // Avant ce délai, on garde la dernière position.
                if (this.tickCount > 20) {
                    LOG.warn("[SummonVfxEntity] discard() : ancre {} jamais trouvée (modelId={}, tickCount={})",
                            followEntityId, modelId, this.tickCount);
                    discard();
                }
                return;
            }
            // Position and yaw follow the anchor, but pitch does not.
            this.setPos(anchor.getX(), anchor.getY() + followYOffset, anchor.getZ());
            this.setYRot(anchor.getYRot());
        }

        // Lifetime auto-discard
        if (maxAgeTicks >= 0 && this.tickCount >= maxAgeTicks) {
            LOG.info("[SummonVfxEntity] discard() : maxAgeTicks atteint (modelId={}, tickCount={})",
                    modelId, this.tickCount);
            discard();
        }
    }

    /**
     * No synced data is defined, so modelId, animName, loop and the follow settings are never sent
     * between sides.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }


    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    public void playVfxAnim() {
        // Uses the same "controller" and "play" names that registerControllers registers.
        this.triggerAnim("controller", "play");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        final String key = this.animName;
        controllers.add(
                new AnimationController<>(this, "controller", 4, state -> {
                    if (state.getController().isPlayingTriggeredAnimation()) {
                        return PlayState.CONTINUE;
                    }
                    return PlayState.STOP;
                })
                        .triggerableAnim("play", loop ? RawAnimation.begin().thenLoop(key) : RawAnimation.begin().then(key, Animation.LoopType.HOLD_ON_LAST_FRAME))
                        .receiveTriggeredAnimations()
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * The argument is ignored; the animation clock follows the entity's tickCount.
     */
    public double getTick(Object object) {
        return this.tickCount;
    }
}
