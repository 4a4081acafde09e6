/*
 * A heavy hostile golem with two timed attacks: a close-range slam and a ranged crystal eruption.
 * FightGoal picks the attack from the distance to the target and the cooldowns, and startAttack
 * begins a wind-up countdown and sends the matching animation trigger. aiStep then runs that
 * countdown on the server, and tickAttack applies the effect when it ends. attackTicks, attackKind
 * and attackTarget are the state shared between the goal and the tick. On death, die triggers the
 * death animation and tickDeath keeps the body in the world for 48 ticks before removing it.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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

public class CrystalGolemEntity extends Monster implements GeoEntity {
    /**
     * Slam and erupt timings are in ticks. Each cooldown is set when its attack starts, so it
     * includes the wind-up: a slam lands about 14 ticks in and can start again 40 ticks after the
     * last one began.
     */
    private static final int SLAM_HIT = 14;
    private static final int SLAM_CD = 40;
    private static final int ERUPT_CAST = 18;
    private static final int ERUPT_CD = 160;
    /**
     * SLAM_RANGE and the ERUPT band leave a gap from 3.8 to 5 blocks where neither attack is
     * chosen and the golem only walks closer.
     */
    private static final double SLAM_RANGE = 3.8;
    private static final double ERUPT_MIN = 5.0;
    private static final double ERUPT_MAX = 16.0;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.crystal_golem.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.crystal_golem.walk");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * A value of -1 means no attack is pending. Any value of 0 or more means a wind-up is running,
     * and FightGoal holds the golem still while it does.
     */
    private int attackTicks = -1;
    /**
     * 0 means slam; any other value means erupt.
     */
    private int attackKind;
    private int slamCd;
    /**
     * Starts at 60 rather than 0, so a newly spawned golem cannot erupt during its first 60 ticks.
     */
    private int eruptCd = 60;
    /**
     * The target is captured when the attack starts so that erupt can aim at it later. It is
     * cleared once the attack resolves, whichever kind it was.
     */
    private LivingEntity attackTarget;

    public CrystalGolemEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 140.0D).add(Attributes.ATTACK_DAMAGE, 11.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.19D).add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D).add(Attributes.ARMOR, 10.0D)
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // FightGoal claims MOVE and LOOK at priority 1, so the stroll and look-around goals with
        // higher numbers are blocked while it runs.
        goalSelector.addGoal(1, new FightGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Clients only draw ambient particles here. The cooldowns and attack countdown exist only
        // on the server.
        if (level().isClientSide) {
            // There is an 8% chance per tick of a spark within ±1.2 blocks horizontally and 2.2 to
            // 3.1 blocks above the feet.
            if (!isDeadOrDying() && random.nextFloat() < 0.08f) {
                level().addParticle(ParticleTypes.END_ROD,
                        getX() + (random.nextDouble() - 0.5) * 2.4, getY() + 2.2 + random.nextDouble() * 0.9,
                        getZ() + (random.nextDouble() - 0.5) * 2.4, 0, 0.01, 0);
            }
            return;
        }
        // Cooldowns tick down every tick, whether or not an attack is pending.
        if (slamCd > 0) slamCd--;
        if (eruptCd > 0) eruptCd--;
        if (!isDeadOrDying()) tickAttack();
    }

    private void startAttack(int kind, LivingEntity target) {
        attackKind = kind;
        attackTarget = target;
        // For example, a slam sets 14, so the effect fires on the tickAttack call that brings the
        // counter down to 0.
        attackTicks = kind == 0 ? SLAM_HIT : ERUPT_CAST;
        // The animation plays on clients through a packet sent to players tracking this entity,
        // while the server effect waits for the countdown.
        trigger(kind == 0 ? "slam" : "erupt");
        if (kind == 0) {
            slamCd = SLAM_CD;
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.2F, 0.5F);
        } else {
            eruptCd = ERUPT_CD;
            playSound(SoundEvents.RAVAGER_ROAR, 1.0F, 1.3F);
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.6F);
        }
    }

    private void tickAttack() {
        // This returns while idle (-1) or while the pre-decremented counter is still above 0. With
        // attackTicks at 1, the decrement gives 0 and the attack resolves.
        if (attackTicks < 0 || --attackTicks > 0) return;
        // The counter resets to idle before the effects are applied, so FightGoal can start a new
        // attack on a later tick.
        attackTicks = -1;
        ServerLevel level = (ServerLevel) level();
        // The direction is built from yaw alone with pitch 0, giving a horizontal unit vector. It
        // relies on FightGoal having turned the body toward the target with lookAt.
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());

        if (attackKind == 0) {
            // ── Slam: heavy stomp in front ──
            Vec3 at = position().add(fwd.scale(2.0D));
            // The box query is only a broad pass around the golem. It skips the golem itself,
            // other Enemy mobs and creative or spectator players, and the exact reach is checked
            // next.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(4.8, 1.5, 4.8),
                    x -> x != this && x.isAlive() && !(x instanceof Enemy)
                            && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                // Reach is horizontal distance from the impact point two blocks ahead, ignoring
                // height. The limit is 2.6 plus half the victim's width; for a 0.6-wide player
                // that is 2.9.
                if (e.position().subtract(at).multiply(1, 0, 1).length() > 2.6 + e.getBbWidth() / 2) continue;
                doHurtTarget(e);
                // Knockback points away from the golem's own position, not from the impact point.
                Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
                // If a victim stands almost exactly at the golem's centre, the away vector is near
                // zero. In that case it falls back to the facing direction instead of normalizing
                // a zero-length vector.
                d = d.lengthSqr() < 1.0e-4 ? fwd : d.normalize();
                e.setDeltaMovement(d.x * 0.9, 0.75, d.z * 0.9);
                // Marks the velocity change so it is sent to the victim's client.
                e.hurtMarked = true;
            }
            BlockState ground = level.getBlockState(BlockPos.containing(at.x, getY() - 0.5, at.z));
            // An air block has nothing to show, so stone is used when the slam lands over a gap.
            if (ground.isAir()) ground = Blocks.STONE.defaultBlockState();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, getY() + 0.2, at.z, 50, 1.4, 0.1, 1.4, 0.2);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                    at.x, getY() + 0.4, at.z, 20, 0.8, 0.2, 0.8, 0.15);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, getY() + 0.3, at.z, 1, 0, 0, 0, 0);
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.6F);
            playSound(SoundEvents.AMETHYST_BLOCK_BREAK, 1.6F, 0.5F);
        } else {
            // ── Crystal Erupt: spikes grow from the ground under and around the target ──
            if (attackTarget != null && attackTarget.isAlive()) {
                // The first spike follows the target and has no extra delay, so it erupts after
                // the spike's base warning of 14 ticks.
                CrystalSpikeEntity.spawn(level, this, attackTarget.position(), attackTarget, 0);
                // Two more fixed spikes appear 1.6 to 2.8 blocks from the target at random angles.
                // They erupt 5 and 10 ticks after the first.
                for (int i = 0; i < 2; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = 1.6 + random.nextDouble() * 1.2;
                    CrystalSpikeEntity.spawn(level, this,
                            attackTarget.position().add(Math.cos(a) * r, 0, Math.sin(a) * r), null, 5 + i * 5);
                }
                Vec3 fist = position().add(fwd.scale(1.8));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                        fist.x, getY() + 0.2, fist.z, 30, 0.8, 0.1, 0.8, 0.15);
                playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.6F, 0.6F);
            }
        }
        attackTarget = null;
    }

    /**
     * This is the whole combat loop. canUse holds for as long as a living target is set, and there
     * is no separate continue check.
     */
    private class FightGoal extends Goal {
        FightGoal() { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean canUse() { return getTarget() != null && getTarget().isAlive(); }
        /**
         * The goal needs to run every tick so that distance and cooldowns are checked each tick.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void stop() { getNavigation().stop(); }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30, 30);
            // During a wind-up the golem keeps looking at the target but does not move.
            if (attackTicks >= 0) {
                getNavigation().stop();
                return;
            }
            // At 3.8 or closer it slams when off cooldown, and otherwise just stands and faces the
            // target. From 5 to 16 with line of sight and erupt ready, it casts. In every other
            // case it paths toward the target.
            double d = distanceTo(t);
            if (d <= SLAM_RANGE) {
                getNavigation().stop();
                // lookAt turns the body yaw, limited to 30 degrees per call, and tickAttack later
                // reads that yaw for the slam direction.
                lookAt(t, 30, 30);
                if (slamCd <= 0) startAttack(0, t);
            } else if (d >= ERUPT_MIN && d <= ERUPT_MAX && eruptCd <= 0 && hasLineOfSight(t)) {
                getNavigation().stop();
                lookAt(t, 30, 30);
                startAttack(1, t);
            } else {
                getNavigation().moveTo(t, 1.0D);
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // The death animation and sound are started only from the server. Clients receive the
        // animation through the trigger packet.
        if (!level().isClientSide) {
            trigger("death");
            playSound(SoundEvents.AMETHYST_BLOCK_BREAK, 2.0F, 0.4F);
        }
    }

    @Override
    protected void tickDeath() {
        // deathTime counts up each tick. Removal waits until 48 ticks, so the held death animation
        // stays visible until then, and the shatter particles are sent just before the entity is
        // removed.
        if (++deathTime >= 48 && !level().isClientSide && !isRemoved()) {
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                        getX(), getY() + 0.5, getZ(), 50, 1.4, 0.4, 1.4, 0.1);
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CALCITE.defaultBlockState()),
                        getX(), getY() + 0.5, getZ(), 50, 1.4, 0.4, 1.4, 0.1);
            }
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Drops 3 to 6 amethyst shards and 1 to 3 calcite, plus a 30% chance of an amethyst
        // cluster.
        spawnAtLocation(new ItemStack(Items.AMETHYST_SHARD, 3 + random.nextInt(4)));
        spawnAtLocation(new ItemStack(Items.CALCITE, 1 + random.nextInt(3)));
        if (random.nextFloat() < 0.3f) spawnAtLocation(new ItemStack(Items.AMETHYST_CLUSTER));
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Returning false means the golem is never despawned for being far from players.
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    public float getVoicePitch() {
        // The voice pitch is randomized between 0.5 and 0.7, which keeps the voice deep.
        return 0.5F + random.nextFloat() * 0.2F;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.IRON_GOLEM_STEP, 0.9F, 0.6F);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement loop stops while dying, so it does not blend over the death animation on
        // the action controller.
        controllers.add(new AnimationController<>(this, "movement", 6, state -> {
            if (isDeadOrDying()) return PlayState.STOP;
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // The action controller plays only triggered animations and stops otherwise. Slam and
        // erupt play once, and death holds its last frame until the entity is removed.
        controllers.add(new AnimationController<>(this, "action", 3,
                        state -> state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("slam", RawAnimation.begin().then("animation.crystal_golem.slam", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("erupt", RawAnimation.begin().then("animation.crystal_golem.erupt", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin()
                        .then("animation.crystal_golem.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    private void trigger(String anim) {
        // The animation is keyed by entity id and the action controller name, and the packet
        // reaches only players that currently track this golem.
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new TriggerAnimPacket(getId(), "action", anim));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
