/*
 * A small fast melee monster whose attacks are all delayed, so that damage lands at the strike
 * moment of an animation rather than when the AI decides to attack. The melee goal and the leap
 * goal only schedule a hit by storing a target and a tick countdown, and the server-side aiStep
 * counts that down and applies the damage. Because both paths share the pending-target fields, a
 * stab and a leap never overlap: each path refuses to start while the other is waiting. Every
 * animation trigger goes out as a packet to tracking clients, and the body is removed a fixed
 * number of ticks after death.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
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
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Гоблин — мелкий быстрый враг. Не летит — далеко прыгает к цели,
 * и в драке часто КОЛЕТ (stab).
 *
 * Анимации:
 *  - stab  : быстрый выпад вперёд и обратно;
 *            удар наносится на ударном моменте.
 *  - leap  : большой прыжок с рывком к цели и ударом в полёте.
 *  - death : проигрывается один раз и остаётся на последнем кадре.
 * Анимация триггерится СИНХРОННО с сервера (TriggerAnimPacket).
 */
public class GoblinEntity extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.goblin.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.goblin.walk");

    /**
     * Counted down once per server aiStep, so the stab damage is resolved on the fourth tick after
     * it is scheduled.
     */
    private static final int STAB_DELAY = 4;     // удар настаёт на ударном моменте анимации
    private static final int DEATH_TICKS = 26;   // сколько тиков тело держится после смерти

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * A non-null value marks a stab in progress. aiStep consumes it, and doHurtTarget and LeapGoal
     * both check it.
     */
    private LivingEntity stabTarget;
    private int stabTicks;
    /**
     * Set only at the launch tick of LeapGoal. While it is non-null, doHurtTarget schedules no
     * stab.
     */
    private LivingEntity leapTarget;
    private int leapTicks;
    /**
     * Starts at 40, so a freshly spawned goblin cannot leap during its first 40 server ticks.
     * After each leap, LeapGoal.stop resets it to 100.
     */
    private int leapCooldown = 40;

    public GoblinEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These are only defaults. The leap damage reads ATTACK_DAMAGE at hit time, so with 4.0 a
        // leap deals 4 × 1.75 = 7.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 28.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // It has a higher priority than melee and claims MOVE and LOOK, so while it runs the
        // chase-and-stab goal is suspended.
        this.goalSelector.addGoal(1, new LeapGoal());
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * doHurtTarget вызывается внутри MeleeAttackGoal. Если живая цель и нет
     * ожидающего удара — запускаем stab-анимацию и откладываем урон на ударный
     * момент, чтобы урон совпал с «ударом». Возвращаем true → ближний АИ не
     * наносит урон вторым проходом. Пока ждёт stab или leap — атаки нет.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // Returning false while a hit is pending deals no damage, so repeated melee calls during
        // the wind-up cannot stack.
        if (stabTarget == null && leapTarget == null) {
            if (target instanceof LivingEntity living) {
                this.stabTarget = living;
                this.stabTicks = STAB_DELAY;
                triggerAnimSynced("stab");
                return true;
            }
            // A non-living target cannot be stabbed, so it gets the ordinary immediate attack.
            return super.doHurtTarget(target);
        }
        return false;
    }

    @Override
    public void aiStep() {
        // Damage is resolved only on the server. Clients see the result through the synced health
        // and animation packets.
        super.aiStep();
        if (this.level().isClientSide) return;
        if (this.leapCooldown > 0) leapCooldown--;
        // The target is cleared before the damage call, so each stab is resolved exactly once even
        // if the target dies or moves.
        if (this.stabTarget != null && --this.stabTicks <= 0) {
            LivingEntity t = this.stabTarget;
            this.stabTarget = null;
            // The comparison is against a squared distance, about 2.6 blocks. A target that has
            // stepped out of reach during the wind-up takes nothing.
            if (t.isAlive() && this.distanceToSqr(t) < 6.760000000000001) { // мимо — мимо
                super.doHurtTarget(t);
                this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 1.5F);
            }
        }
        if (this.leapTarget != null && --this.leapTicks <= 0) {
            LivingEntity t = this.leapTarget;
            this.leapTarget = null;
            // This reach is slightly larger, about 2.8 blocks squared, because the goblin is still
            // airborne when it is checked.
            if (t.isAlive() && this.distanceToSqr(t) < 7.839999999999999) {
                float base = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
                t.hurt(this.damageSources().mobAttack(this), base * 1.75F);
                // Passing goblin-minus-target coordinates pushes the target away from the goblin,
                // the same convention vanilla damage knockback uses.
                t.knockback(0.6, this.getX() - t.getX(), this.getZ() - t.getZ());
                this.playSound(SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 1.3F);
            }
        }
    }

    /** Большой прыжок к цели. */
    private class LeapGoal extends Goal {
        /**
         * Counts the goal's lifetime down from 16. The goal ends when it reaches zero.
         */
        private int timer;

        LeapGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = GoblinEntity.this.getTarget();
            // A leap is refused during cooldown, in mid-air, or while a stab is still pending, so
            // the two attacks cannot overlap.
            if (t == null || leapCooldown > 0 || !GoblinEntity.this.onGround()
                    || stabTarget != null) return false;
            double d = GoblinEntity.this.distanceToSqr(t);
            // The squared bounds restrict leaps to targets between 3.5 and 8 blocks away. Closer
            // targets are left to the melee goal.
            return d > 12.25 && d < 64.0 && GoblinEntity.this.hasLineOfSight(t);
        }

        @Override
        public boolean canContinueToUse() {
            return this.timer > 0;
        }

        @Override
        public void start() {
            this.timer = 16;
            // Pathing is stopped so that the navigation does not overwrite the launch velocity set
            // a few ticks later.
            GoblinEntity.this.getNavigation().stop();
            triggerAnimSynced("leap");
            GoblinEntity.this.playSound(SoundEvents.GOAT_LONG_JUMP, 0.8F, 1.6F);
        }

        @Override
        public void tick() {
            LivingEntity t = GoblinEntity.this.getTarget();
            if (t != null) {
                GoblinEntity.this.getLookControl().setLookAt(t, 30.0F, 30.0F);
            }
            // The jump fires on the third tick of the goal (16 → 13), which gives the leap
            // animation a short crouch before liftoff.
            if (this.timer == 13 && t != null) {
                // Взлёт: рывок к цели, сила растёт с расстоянием.
                Vec3 dir = new Vec3(t.getX() - GoblinEntity.this.getX(), 0, t.getZ() - GoblinEntity.this.getZ());
                double dist = dir.length();
                // Horizontal speed grows with distance and is capped. At 6 blocks it is 0.28 +
                // 0.78 = 1.06; at 8 blocks it would be 1.32, which is clipped to 1.25.
                dir = dir.normalize().scale(Math.min(1.25, 0.28 + dist * 0.13));
                GoblinEntity.this.setDeltaMovement(dir.x, 0.50, dir.z);
                // hasImpulse makes the new velocity get sent to clients on the next tick.
                GoblinEntity.this.hasImpulse = true;
                leapTarget = t;       // удар на приземлении/в полёте
                // The hit is checked 8 ticks after takeoff, that is, 5 ticks after the goal itself
                // has ended.
                leapTicks = 8;
            }
            this.timer--;
        }

        @Override
        public void stop() {
            // This runs whenever the goal ends, including when it is interrupted, so every leap
            // attempt costs 100 ticks of cooldown.
            leapCooldown = 100;
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!this.level().isClientSide) {
            // The trigger is sent from the server because the packet fans out to the clients, and
            // only those clients play the animation.
            triggerAnimSynced("death");
        }
    }

    @Override
    protected void tickDeath() {
        // Тело держится, пока играет анимация death, затем исчезает с частицами.
        this.deathTime++;
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.PIGLIN_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PIGLIN_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PIGLIN_DEATH; }
    /**
     * Gives a random pitch between 1.7 and 1.9, which makes the piglin sounds higher for this
     * smaller mob.
     */
    @Override public float getVoicePitch() { return 1.7F + this.random.nextFloat() * 0.2F; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 4, state -> {
            // Returning STOP while dying frees the model for the held death pose on the action
            // controller.
            if (this.isDeadOrDying()) return PlayState.STOP;
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // This controller has no animation of its own. It continues only while a triggered clip is
        // playing, and then returns to idle.
        controllers.add(new AnimationController<>(this, "action", 2, state ->
                state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("stab", RawAnimation.begin().then("animation.goblin.stab", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("leap", RawAnimation.begin().then("animation.goblin.leap", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin().then("animation.goblin.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    private void triggerAnimSynced(String anim) {
        // The packet names the controller and the clip, so the name passed here must match one
        // registered by triggerableAnim on the "action" controller.
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new TriggerAnimPacket(this.getId(), "action", anim));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
