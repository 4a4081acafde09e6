/*
 * Runs a hostile mob that keeps a middle distance from its target and lobs spore globs at it
 * instead of attacking in melee. When a live target is within 16 blocks and in sight, the server
 * records the target's position and starts an eight-tick windup. At the end of the windup it
 * queues a Glob holding the launch point, the aim point and the launch tick. Each server tick
 * moves every queued glob along an arc that lasts FLIGHT ticks and draws a ring at the aim point.
 * On arrival, land hurts nearby players and leaves a poison cloud. The glob list and all timers
 * are plain fields, advanced only in the server branch of tick.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Crapaud sporeux. Attaque à distance : une grosse boule de spores s'élève
 * en arc puis retombe en créant un nuage de poison (AreaEffectCloud).
 */
public class SporeToadEntity extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.spore_toad.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.spore_toad.walk");

    /**
     * Coloured dust particles, with the scale as the last argument: SPORE draws the glob trail,
     * the impact burst and the cloud, and RING marks where a glob will land.
     */
    private static final DustParticleOptions SPORE = new DustParticleOptions(new Vector3f(0.62f, 0.30f, 0.80f), 1.4f);
    private static final DustParticleOptions RING = new DustParticleOptions(new Vector3f(0.75f, 0.35f, 0.95f), 1.0f);

    /**
     * A glob needs FLIGHT ticks from launch to landing; after each spit the next one is at least
     * COOLDOWN ticks away, plus 0 to 19 random ticks.
     */
    private static final int FLIGHT = 22;
    private static final int COOLDOWN = 60;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * One glob in flight: its launch point, its fixed landing point and the tick it was launched,
     * from which its progress is worked out.
     */
    private record Glob(Vec3 from, Vec3 to, int startTick) {}
    private final List<Glob> globs = new ArrayList<>();
    /**
     * Counts down only while a live target exists, because the decrement sits behind the target
     * checks; the first spit therefore needs at least 40 such ticks.
     */
    private int nextSpit = 40;
    /**
     * Windup countdown: -1 before any spit, set to 8 when a spit starts, and it rests at 0 once
     * the glob has launched.
     */
    private int spitIn = -1;
    /**
     * Where the target stood when the windup began; the glob lands there even if the target moves.
     */
    private Vec3 aim;

    public SporeToadEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Runs at priority 2, ahead of strolling and looking around, whenever a target is alive.
        this.goalSelector.addGoal(2, new KeepDistanceGoal());
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Garde ses distances avec la cible.
    private class KeepDistanceGoal extends Goal {
        /**
         * Claiming MOVE and LOOK keeps lower-priority goals from steering or turning the toad
         * while it spaces itself.
         */
        KeepDistanceGoal() { this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
        @Override public boolean canUse() { return getTarget() != null && getTarget().isAlive(); }
        @Override public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0f, 30.0f);
            double d = distanceTo(t);
            // Too close: flee toward a point 5 blocks out along the line from the target through
            // the toad. With the toad at x=0 and the target at x=3, the goal is x=-5.
            if (d < 6.0) {
                Vec3 away = position().subtract(t.position()).normalize().scale(5.0).add(position());
                getNavigation().moveTo(away.x, away.y, away.z, 1.15);
            } else if (d > 12.0 || !hasLineOfSight(t)) {
                getNavigation().moveTo(t, 1.0);
            } else {
                getNavigation().stop();
            }
        }
    }

    /**
     * La boule ne touche les cibles qu'à l'impact.
     */
    @Override
    public void tick() {
        super.tick();
        // Globs, spits and particles run on the server only; s is then used to send particles and
        // to land globs.
        if (!(level() instanceof ServerLevel s)) return;
        // The short circuit decrements spitIn only while it is positive, so the launch happens
        // exactly once, on the tick it reaches 0; the glob leaves from 0.9 above the feet and 0.8
        // along the look direction.
        if (spitIn > 0 && --spitIn == 0 && aim != null) {
            globs.add(new Glob(position().add(0, 0.9, 0).add(getLookAngle().scale(0.8)), aim, tickCount));
            playSound(SoundEvents.SLIME_JUMP, 1.2f, 0.6f);
        }
        LivingEntity t = getTarget();
        // nextSpit keeps falling while range, sight or a windup in progress block the spit, so it
        // stays at or below 0 and fires on the first tick all conditions hold; spitIn <= 0 stops a
        // new windup from starting mid-windup.
        if (t != null && t.isAlive() && --nextSpit <= 0
                && distanceTo(t) < 16.0F && hasLineOfSight(t) && spitIn <= 0) {
            // Gives a gap of 60 to 79 ticks before the next spit.
            nextSpit = COOLDOWN + random.nextInt(20);
            aim = t.position();
            spitIn = 8;
            // Tells clients to play the "spit" animation on the "main" controller at the start of
            // the windup.
            PacketDistributor.sendToAllPlayers(new TriggerAnimPacket(getId(), "main", "spit"));
            playSound(SoundEvents.FROG_AMBIENT, 1.4f, 0.5f);
        }
        // Trajectoires de la boule en vol
        globs.removeIf(g -> {
            // Progress from 0 to 1. A glob launched at tick 100 is at k = 0.5 at tick 111 and
            // lands at tick 122, when k reaches 1.
            float k = (tickCount - g.startTick()) / (float) FLIGHT;
            // On even ticks, 12 particles at 30 degree steps trace a circle of radius 2 around the
            // landing point, just above it.
            if ((tickCount & 1) == 0) { // anneau au sol = visée
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6;
                    s.sendParticles(RING, g.to().x + Math.cos(a) * 2.0, g.to().y + 0.1,
                            g.to().z + Math.sin(a) * 2.0, 1, 0, 0, 0, 0);
                }
            }
            if (k >= 1.0F) {
                land(s, g.to());
                return true;
            }
            // A straight line from launch to aim, lifted by sin(pi*k), which is zero at both ends.
            // The peak height is 2.5 plus a quarter of the distance, so a 10 block throw rises 5
            // blocks at k = 0.5.
            Vec3 p = g.from().lerp(g.to(), k)
                    .add(0, Math.sin(Math.PI * k) * (2.5 + g.from().distanceTo(g.to()) * 0.25), 0);
            s.sendParticles(SPORE, p.x, p.y, p.z, 4, 0.12, 0.12, 0.12, 0);
            s.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0);
            return false;
        });
    }

    private void land(ServerLevel s, Vec3 at) {
        s.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.4f, 0.5f);
        s.sendParticles(SPORE, at.x, at.y + 0.3, at.z, 50, 1.2, 0.4, 1.2, 0.02);
        // The glob hits with the ATTACK_DAMAGE attribute, 6 by default, since melee is switched
        // off.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (Player p : s.players()) {
            // Only players within 2.2 blocks of the impact are hurt, the same radius as the cloud;
            // creative and spectator players are skipped.
            if (p.isCreative() || p.isSpectator() || p.position().distanceTo(at) > 2.2) continue;
            p.hurt(s.damageSources().mobAttack(this), dmg);
        }
        // Nuage persistant de poison.
        AreaEffectCloud cloud = new AreaEffectCloud(s, at.x, at.y, at.z);
        cloud.setOwner(this);
        cloud.setRadius(2.2f);
        cloud.setRadiusPerTick(0f);
        cloud.setDuration(80);
        cloud.setWaitTime(0);
        cloud.setParticle(SPORE);
        cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 3));
        cloud.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
        s.addFreshEntity(cloud);
    }

    /**
     * Returning false disables melee damage; players take damage only through land.
     */
    @Override
    public boolean doHurtTarget(Entity e) { return false; }

    @Override protected net.minecraft.sounds.SoundEvent getAmbientSound() { return SoundEvents.FROG_AMBIENT; }
    @Override protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) { return SoundEvents.FROG_HURT; }
    @Override protected net.minecraft.sounds.SoundEvent getDeathSound() { return SoundEvents.FROG_DEATH; }
    @Override public float getVoicePitch() { return 0.55f; }
    @Override public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "main" controller blends over 3 ticks between walk and idle, based on movement;
        // "spit" plays once when the server packet triggers it.
        controllers.add(
                new AnimationController<>(this, "main", 3, st -> st.setAndContinue(st.isMoving() ? WALK : IDLE))
                        .triggerableAnim("spit", RawAnimation.begin().thenPlay("animation.spore_toad.spit")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }
}
