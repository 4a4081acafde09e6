/*
 * Defines a bear built on GameAnimalEntity that defends its cubs. Adults target a nearby
 * non-creative player only while a living cub is close. Cubs get the panic goal and adults get the
 * melee goal. The melee goal deals no damage itself: it starts a swipe that sends the attack
 * animation to watching clients and arms a countdown, and tick() lands the hit later if the target
 * is still close. tick() also counts how long the bear has had a target and drops it after a time
 * limit, at range, or for creative players; any damage taken resets that count.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Ours : attaque les joueurs qui s'approchent de ses oursons.
 */
public class BearEntity extends GameAnimalEntity {

    /**
     * Ticks between the start of the swipe and the damage, so the hit lines up with the animation.
     */
    private static final int ATTACK_HIT_TICK = 8;
    /**
     * 300 ticks, which is 15 s at 20 ticks per second.
     */
    private static final int GIVE_UP_TICKS = 20 * 15;

    /**
     * -1 means no swipe is pending; startSwipe sets the value and tick() counts it down.
     */
    private int pendingHit = -1;
    private int angryTicks;

    public BearEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Panic and melee are split by age: only cubs may panic and only adults may attack, so a
        // cub never fights back.
        goalSelector.addGoal(1, new PanicGoal(this, 1.6) {
            @Override public boolean canUse() { return isBaby() && super.canUse(); }
        });
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.6, true) {
            @Override public boolean canUse() { return !isBaby() && super.canUse(); }
            @Override
            protected void checkAndPerformAttack(LivingEntity target) {
                if (isTimeToAttack() && mob.isWithinMeleeAttackRange(target)
                        && mob.getSensing().hasLineOfSight(target)) {
                    resetAttackCooldown();
                    startSwipe();
                }
            }
        });
        goalSelector.addGoal(3, new FollowParentGoal(this, 1.15));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.9));
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Retaliation comes first and also alerts nearby bears. The next goal checks every 10
        // ticks on average and requires sight. Its predicate wants the player within 6 blocks (36
        // squared), not in creative mode, and a living non-corpse cub within 8 blocks of this
        // bear's box.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Un adulte n'attaque un joueur proche que si un ourson vivant est dans les parages.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> !isBaby() && p.distanceToSqr(this) < 36.0
                        && !((Player) p).isCreative()
                        && !level().getEntitiesOfClass(BearEntity.class,
                        getBoundingBox().inflate(8.0), b -> b.isBaby() && !b.isCorpse()).isEmpty()));
    }

    private void startSwipe() {
        // Clients tracking this bear play the "attack" clip on the controller named "action"
        // registered below, so the names must match.
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new TriggerAnimPacket(getId(), "action", "attack"));
        playSound(SoundEvents.POLAR_BEAR_WARNING, 1.2F, 0.8F);
        pendingHit = ATTACK_HIT_TICK;
    }

    @Override
    public void tick() {
        super.tick();
        // Anger and hits are handled only on the server and never for a corpse.
        if (level().isClientSide || isCorpse()) return;

        LivingEntity target = getTarget();
        if (target != null) {
            // Counts every tick with a target. The check below drops the target after 300 ticks,
            // beyond 24 blocks (the same value as FOLLOW_RANGE), when the target is dead, or for
            // creative and spectator players.
            angryTicks++;
            // Calme qui revient : abandon si poursuite trop longue, cible hors
            // portée ou créatif (la faune ne tient pas rancune à l'infini).
            if (angryTicks > GIVE_UP_TICKS || distanceToSqr(target) > 24.0 * 24.0
                    || !target.isAlive()
                    || (target instanceof Player pl && (pl.isCreative() || pl.isSpectator()))) {
                setTarget(null);
                // Clearing the last attacker as well leaves the retaliation goal no attacker to
                // return to.
                setLastHurtByMob(null);
                angryTicks = 0;
            }
        } else {
            angryTicks = 0;
        }
        // The decrement happens first: from 8, the value reaches -1 on the ninth pass and the hit
        // fires once. If the target is gone or farther than 3.8 blocks (14.44 squared), the swipe
        // simply misses.
        if (pendingHit >= 0 && --pendingHit < 0 && target != null
                && distanceToSqr(target) < 14.44 && doHurtTarget(target)) {
            // Knockback is horizontal, 0.8 away from the bear with 0.4 upward; hurtMarked sends
            // the new velocity to the target's client.
            Vec3 push = target.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.8);
            target.push(push.x, 0.4, push.z);
            target.hurtMarked = true;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean r = super.hurt(source, amount);
        // Any hit that lands restarts the give-up timer, so a bear under attack keeps chasing.
        if (r) angryTicks = 0;
        return r;
    }

    /**
     * Hits needed to dress the corpse: 2 for a cub and 6 for an adult.
     */
    @Override protected int dressHits(boolean baby) { return baby ? 2 : 6; }

    @Override
    protected ItemStack[] dressLoot() {
        if (isBaby()) return new ItemStack[]{new ItemStack(Items.BEEF)};
        // nextInt(n) yields 0 to n-1, so an adult gives 3 to 5 beef and 2 to 3 raw hide, while a
        // cub gives a single beef.
        return new ItemStack[]{new ItemStack(Items.BEEF, 3 + random.nextInt(3)),
                new ItemStack(FoxItems.RAW_HIDE_T1.get(), 2 + random.nextInt(2))};
    }

    @Override protected EntityDimensions corpseSize() {
        return EntityDimensions.scalable(2.2f, 1.0f);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // A corpse makes no ambient sound.
        return isCorpse() ? null : SoundEvents.POLAR_BEAR_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource s) {
        return SoundEvents.POLAR_BEAR_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.POLAR_BEAR_DEATH; }

    @Override
    public float getVoicePitch() {
        // Cubs sound higher, at 1.5 against 0.8 for adults, with a random jitter of ±0.05.
        return (isBaby() ? 1.5F : 0.8F) + (random.nextFloat() - 0.5F) * 0.1F;
    }

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.bear.idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("animation.bear.walk");
    private static final RawAnimation RUN =
            RawAnimation.begin().thenLoop("animation.bear.run");
    private static final RawAnimation DEATH =
            RawAnimation.begin().thenPlayAndHold("animation.bear.death");
    private static final RawAnimation ATTACK =
            RawAnimation.begin().thenPlay("animation.bear.attack");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            // The corpse check comes first: the death clip plays and holds its last frame,
            // overriding movement.
            if (isCorpse()) return state.setAndContinue(DEATH);
            if (!state.isMoving()) return state.setAndContinue(IDLE);
            // 0.0289 is 0.17 squared, so the run clip shows when horizontal speed is above 0.17
            // blocks per tick.
            boolean fast = getDeltaMovement().horizontalDistanceSqr() > 0.028900000000000006;
            return state.setAndContinue(fast ? RUN : WALK);
        }));
        // Uses a zero-tick transition and plays nothing unless a triggered animation is running;
        // the "attack" trigger maps to the one-shot ATTACK clip.
        controllers.add(new AnimationController<>(this, "action", 0, state ->
                state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE
                        : PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .receiveTriggeredAnimations());
    }
}
