/*
 * A stone monster that freezes while any eligible player looks at it and only moves and strikes
 * when unobserved. Each server aiStep recomputes watched() and writes the result to the synced
 * FROZEN flag only when it changes. It also toggles the mob's AI with setNoAi, so targeting and
 * the melee goal act only while it is unwatched or falling. Clients read FROZEN to hold the
 * animation on its current pose and to refuse pushing. Each attack sends a triggered "attack"
 * animation and deals damage immediately.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Statue du Gardien : figee tant qu'un joueur la regarde,
 *  avance et attaque des qu'on la quitte des yeux. */
public class GuardianStatueEntity extends Monster implements GeoEntity {

    /**
     * Synced so clients can pause animation and block pushing. It defaults to true, so a new
     * statue starts frozen until the first server aiStep decides.
     */
    private static final EntityDataAccessor<Boolean> FROZEN =
            SynchedEntityData.defineId(GuardianStatueEntity.class, EntityDataSerializers.BOOLEAN);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.guardian_statue.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.guardian_statue.walk");
    /**
     * 0.57 is about cos 55°. The statue counts as in view when the angle between the look vector
     * and the direction to its centre is at most about 55°, a 110° cone overall.
     */
    private static final double VIEW_COS = 0.57; // ~55 deg : cone de vision (demi-angle)
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts only ticks in which the unfrozen statue is moving, and a step sound plays on every
     * 8th.
     */
    private int stepSound;

    public GuardianStatueEntity(EntityType<? extends Monster> t, Level l) {
        super(t, l);
        // Experience dropped on death.
        this.xpReward = 18;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0).add(Attributes.ATTACK_DAMAGE, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.4).add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ARMOR, 6.0)
                .add(Attributes.STEP_HEIGHT, 1.0); // monte les blocs sans s'arreter
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(FROZEN, true);
    }

    public boolean frozen() { return entityData.get(FROZEN); }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Attaque au contact : declenche l'animation "attack" chez les clients et inflige les degats aussitot.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25, true) {
            @Override
            protected void checkAndPerformAttack(LivingEntity t) {
                // Strikes only when the goal's own reach check passes and the cooldown has run
                // out. Resetting the cooldown before the hit spaces out the attacks.
                if (canPerformAttack(t) && getTicksUntilNextAttack() <= 0) {
                    resetAttackCooldown();
                    // Sent to all players, not only those tracking the statue. The name must match
                    // the triggerable animation on the "main" controller.
                    PacketDistributor.sendToAllPlayers(
                            new TriggerAnimPacket(getId(), "main", "attack"));
                    doHurtTarget(t);
                    playSound(SoundEvents.STONE_BREAK, 1.2f, 0.6f); // son de pierre a chaque coup
                }
            }
        });
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // false means a target does not need to be visible to be chosen.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Vu par un joueur si dans son cone de vision frontal, pas trop loin et sans mur entre les deux. */
    private boolean watched() {
        for (Player p : level().players()) {
            if (p.isCreative() || p.isSpectator() || !p.isAlive()) continue;
            // Squared distance: players farther than 48 blocks cannot hold it still.
            if (p.distanceToSqr(this) > 48 * 48) continue;
            // Direction from the player's eye to the statue's bounding-box centre.
            Vec3 to = getBoundingBox().getCenter().subtract(p.getEyePosition());
            double len = to.length();
            // An eye at the statue's centre counts as watching, and it avoids dividing by a
            // near-zero length below.
            if (len < 0.001) return true;
            // Dot product of two unit vectors. A statue dead ahead gives 1 and passes; one 60° off
            // gives 0.5, below 0.57, so that player is skipped.
            if (p.getViewVector(1).dot(to.scale(1.0 / len)) < VIEW_COS) continue;
            // A player whose view is blocked by a wall does not count, and the loop moves on to
            // the next player.
            if (p.hasLineOfSight(this)) return true;
        }
        return false;
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide) {
            boolean f = watched();
            // Writing only on change sends a data update only at transitions. The grindstone sound
            // marks the statue waking.
            if (f != frozen()) {
                entityData.set(FROZEN, f);
                if (!f) playSound(SoundEvents.GRINDSTONE_USE, 0.5f, 0.5f);
            }
            // Applied every tick, so the AI follows the current watch state. A mob without AI does
            // not move at all, gravity included, so the AI stays on while a watched statue falls.
            setNoAi(f && onGround()); // fige l'IA tant qu'un joueur la regarde
            if (f) {
                getNavigation().stop();
                // Removes horizontal and upward motion but keeps downward speed, so a frozen
                // statue still falls.
                setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            } else if (getDeltaMovement().horizontalDistanceSqr() > 0.002 && ++stepSound % 8 == 0) {
                // pas de pierre qui gratte quand elle se deplace hors de vue
                level().playSound(null, blockPosition(), SoundEvents.DEEPSLATE_STEP,
                        SoundSource.HOSTILE, 0.8f, 0.6f);
            }
        }
        // Runs after the freeze so the base movement uses the zeroed velocity.
        super.aiStep();
    }

    @Override public boolean isPushable() { return !frozen(); } // figee : ne peut pas etre poussee
    // Lourdeur : aucun recul
    @Override public void knockback(double s, double x, double z) { }

    // Ambiance : muette, seulement des sons de pierre
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) { return SoundEvents.STONE_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.STONE_BREAK; }
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource src) {
        super.die(src);
        // Particles are spawned only on the server level: 60 mossy stone brick fragments about 1.2
        // blocks above the feet.
        if (level() instanceof net.minecraft.server.level.ServerLevel sv)
            sv.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.BLOCK,
                            net.minecraft.world.level.block.Blocks.MOSSY_STONE_BRICKS.defaultBlockState()),
                    getX(), getY() + 1.2, getZ(), 60, 0.4, 0.8, 0.4, 0.1);
    }

    @Override public boolean removeWhenFarAway(double d) { return false; } // ne despawn jamais

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar ctrls) {
        // Uses a 2-tick blend between clips.
        ctrls.add(new AnimationController<>(this, "main", 2, s -> {
            // Figee = animation a vitesse nulle => garde la derniere pose.
            s.getController().setAnimationSpeed(frozen() ? 0.0 : 1.0);
            if (frozen()) return software.bernie.geckolib.animation.PlayState.CONTINUE;
            return s.setAndContinue(s.isMoving() ? WALK : IDLE);
        }).triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.guardian_statue.attack")));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
