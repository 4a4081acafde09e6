/*
 * A small thorn creature, the root queen's brood and a common foe of the overgrown rifts. It
 * hunts the nearest survival player and bites in melee: each bite sends a triggered "attack" clip
 * to tracking clients and deals its damage at once. Being a plant, it takes double damage from
 * fire. FailleBuilder rescales its health and damage to the rift's level, and FailleManager
 * removes the thornlings of a rift when its boss falls.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Ronceling : petite créature d'épines, rapide et fragile, qui mord au contact. */
public class ThornlingEntity extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.thornling.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.thornling.walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.thornling.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ThornlingEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 3;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, false) {
            @Override
            protected void checkAndPerformAttack(LivingEntity t) {
                // Same reach and cooldown checks as the vanilla goal; the clip plays on clients as
                // the bite lands.
                if (canPerformAttack(t) && getTicksUntilNextAttack() <= 0) {
                    resetAttackCooldown();
                    PacketDistributor.sendToPlayersTrackingEntity(ThornlingEntity.this,
                            new TriggerAnimPacket(getId(), "action", "attack"));
                    doHurtTarget(t);
                }
            }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Végétal : dégâts de feu doublés
        if (source.is(DamageTypeTags.IS_FIRE)) amount *= 2.0f;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel s) {
            s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.AZALEA_LEAVES.defaultBlockState()),
                    getX(), getY() + 0.4, getZ(), 16, 0.3, 0.3, 0.3, 0.05);
        }
    }

    // Bruits de ronces : muet au repos, craquements de buisson quand on le frappe.
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.SWEET_BERRY_BUSH_BREAK; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.AZALEA_LEAVES_BREAK; }
    @Override public float getVoicePitch() { return 1.3F + random.nextFloat() * 0.2F; }
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.CAVE_VINES_STEP, 0.4F, 1.4F);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 3, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DEATH);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Plays only while a triggered bite runs.
        controllers.add(new AnimationController<>(this, "action", 2,
                state -> state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.thornling.attack"))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
