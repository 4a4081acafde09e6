/*
 * Defines a hostile mob with two behaviours chosen by a synced variant number. Variant 0 fights in
 * melee and sets its target on fire. Variant 1 keeps its distance and fires bolts that it
 * simulates itself on the server. setVariant and registerGoals both go through setupGoals, which
 * swaps a single priority-2 goal between melee and the keep-distance goal. Each server tick emits
 * smoke and, for the gunner, counts down to the next shot, then moves every live bolt and drops
 * those that hit or expire. Attack and shoot animations reach clients through a packet aimed at
 * the "main" animation controller.
 */
package com.dornetor.mod.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Automate de la forge. 2 variantes:
 *  - 0 (défaut) martelier: s'approche et frappe au corps-à-corps.
 *  - 1 canonnier: reste à distance et tire des boules de feu (attaque ATTACK_DAMAGE). */
public class ForgeAutomatonEntity extends Monster implements GeoEntity {
    public static final int HAMMER = 0;
    public static final int GUNNER = 1;

    /**
     * The variant is synced so clients can choose the aim animation and the displayed type name
     * without extra packets.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(ForgeAutomatonEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.forge_automaton.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.forge_automaton.walk");
    private static final RawAnimation AIM = RawAnimation.begin().thenLoop("animation.forge_automaton.aim");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Boulette lancée par le canonnier (retirée sur impact bloc/joueur ou après expiration). */
    private static final class Bolt {
        Vec3 at;
        final Vec3 dir;
        int age;
        Bolt(Vec3 at, Vec3 dir) { this.at = at; this.dir = dir; }
    }

    /**
     * Kept in memory only and not saved, so bolts in flight vanish when the mob unloads.
     */
    private final java.util.List<Bolt> bolts = new java.util.ArrayList<>();
    /**
     * Ticks left before the gunner may fire. It counts down only while it has a live target, so
     * the first shot comes at least 40 ticks after a target is acquired.
     */
    private int nextShot = 40;

    public ForgeAutomatonEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24) // marcheur lourd
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.STEP_HEIGHT, 1.0); // monte les blocs entiers sans sauter
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_VARIANT, HAMMER);
    }

    public int getVariant() { return entityData.get(DATA_VARIANT); }

    public void setVariant(int v) {
        // Any value other than GUNNER becomes HAMMER: for example, 5 or -1 stores 0.
        entityData.set(DATA_VARIANT, v == GUNNER ? GUNNER : HAMMER);
        setupGoals(); // réadapte l'IA à la variante
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        setupGoals();
    }

    /**
     * The initializer for this field runs after the superclass constructor has already called
     * registerGoals, so it resets to -1. The next setupGoals call then re-adds the goal even for
     * an unchanged variant, and the removals before adding keep this from doubling it.
     */
    private int goalsVariant = -1;

    /** Attaque selon la variante: canonnier = tir (pas d'attaque au contact), sinon corps à corps. */
    private void setupGoals() {
        // Created on first use because registerGoals runs inside the superclass constructor,
        // before this class's own construction finishes.
        if (melee == null) {
            melee = new MeleeAttackGoal(this, 1.1, false);
            keep = new KeepDistanceGoal();
        }
        int v = getVariant();
        if (v == goalsVariant) return;
        // Removing both goals before adding one leaves exactly one attack goal at priority 2
        // whatever the previous variant was.
        goalSelector.removeGoal(melee);
        goalSelector.removeGoal(keep);
        goalSelector.addGoal(2, v == GUNNER ? keep : melee);
        goalsVariant = v;
    }

    private Goal melee;
    private Goal keep;

    /** Canonnier: reste entre 5 et 11 blocs avec vue sur la cible, recule s'il est trop près (<5). */
    private class KeepDistanceGoal extends Goal {
        /**
         * Claiming MOVE and LOOK keeps the lower-priority strolling and looking goals from running
         * while this goal is active.
         */
        KeepDistanceGoal() { setFlags(java.util.EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

        @Override
        public boolean canUse() {
            return getTarget() != null && getTarget().isAlive();
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            double d = distanceTo(t);
            if (d < 5.0) { // trop près: recule le long de la ligne d'opposition
                // The point is 4 blocks beyond the mob, on the line from the target. A target 3
                // blocks away sets a destination about 7 blocks from it.
                Vec3 away = position().subtract(t.position()).normalize().scale(4.0).add(position());
                getNavigation().moveTo(away.x, away.y, away.z, 1.1);
            } else if (d > 11.0 || !hasLineOfSight(t)) { // rapproche jusqu'à portée de tir
                // Approaches when beyond 11 blocks or when sight is blocked, even if the mob is
                // already in range.
                getNavigation().moveTo(t, 1.0);
            } else {
                // Between 5 and 11 blocks with clear sight, the gunner stands still and lets tick
                // handle the shooting.
                getNavigation().stop();
            }
        }
    }

    @Override
    public Component getTypeName() { // nom distinct selon la variante
        return Component.literal(getVariant() == GUNNER ? "Automate canonnier" : "Automate de forge");
    }

    @Override
    public boolean doHurtTarget(Entity e) {
        // Returning false also stops any inherited melee hit, although the melee goal is not
        // registered for the gunner.
        if (getVariant() == GUNNER) return false; // canonnier ne frappe pas au contact (tir via tick)
        // The animation name and the controller name "main" must match those registered in
        // registerControllers, or clients play nothing.
        trigger("attack"); // animation de frappe côté client
        boolean hit = super.doHurtTarget(e);
        // Fire is applied only when the base attack actually landed.
        if (hit) e.igniteForSeconds(3.0F); // la cible prend feu
        return hit;
    }

    private void trigger(String anim) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(
                this, new com.dornetor.mod.network.TriggerAnimPacket(getId(), "main", anim));
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel s)) return;
        // fumée qui s'échappe des fourneaux intégrés (toutes variantes, toutes les 12 ticks)
        if (tickCount % 12 == 0) {
            // A unit vector for the current body yaw, scaled to -0.2, offsets the smoke slightly
            // behind the centre at head height.
            Vec3 back = Vec3.directionFromRotation(0, getYRot()).scale(-0.2);
            s.sendParticles(ParticleTypes.SMOKE, getX() + back.x, getY() + 1.65, getZ() + back.z,
                    2, 0.03, 0.05, 0.03, 0.01);
        }
        // From here on the code is gunner-only: shooting and moving bolts.
        if (getVariant() != GUNNER) return;
        LivingEntity t = getTarget();
        if (t != null && t.isAlive()) {
            // The pre-decrement runs on every tick with a live target, so the counter can sit
            // below zero and fire as soon as the target is within 16 blocks and in sight.
            if (--nextShot <= 0 && distanceTo(t) < 16.0F && hasLineOfSight(t)) {
                // Picks a cooldown of 45 to 69 ticks.
                nextShot = 45 + random.nextInt(25); // ~2-3 s entre deux tirs
                // The bolt leaves 0.65 above the feet and 0.7 ahead along the body yaw.
                Vec3 from = position().add(0, 0.65, 0).add(Vec3.directionFromRotation(0, getYRot()).scale(0.7));
                // Aims at the target's mid-height from the muzzle point, normalised so that each
                // step covers a fixed distance.
                Vec3 dir = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(from).normalize();
                bolts.add(new Bolt(from, dir));
                trigger("shoot");
                playSound(SoundEvents.BLAZE_SHOOT, 0.9F, 1.4F);
            }
        }
        // removeIf drops every bolt for which stepBolt returns true. It runs even without a
        // target, so bolts already fired keep flying.
        bolts.removeIf(b -> stepBolt(s, b));
    }

    /** Avance la boulette de deux pas de 0.45 par tick, pour ne pas traverser un mur mince
     *  ou un joueur. Renvoie vrai quand la boulette doit être retirée. */
    private boolean stepBolt(ServerLevel s, Bolt b) {
        // Age is incremented before the check, so a bolt moves for 30 ticks. At two steps of 0.45
        // (0.9 blocks a tick), that is at most 27 blocks.
        if (++b.age > 30) return true; // expire au bout de ~1.5 s
        for (int k = 0; k < 2; k++) {
            b.at = b.at.add(b.dir.scale(0.45));
            BlockPos bp = BlockPos.containing(b.at);
            // Any block with a non-empty collision shape stops the bolt. Blocks without collision,
            // such as grass or air, let it pass.
            if (!s.getBlockState(bp).getCollisionShape(s, bp).isEmpty()) {
                s.sendParticles(ParticleTypes.LAVA, b.at.x, b.at.y, b.at.z, 3, 0.1, 0.1, 0.1, 0.0);
                s.playSound(null, bp, SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.4F, 1.6F);
                return true;
            }
            for (Player p : s.players()) { // joueurs seulement: les autres mobs sont ignorés au tir
                if (p.isCreative() || p.isSpectator()) continue;
                // Each player's box is widened by 0.25 on every side, which makes a hit easier
                // than the 0.45 step alone would allow.
                if (p.getBoundingBox().inflate(0.25).contains(b.at)) {
                    // Damage is read from the ATTACK_DAMAGE attribute (6 by default), so changing
                    // that attribute changes both melee and bolt damage.
                    p.hurt(s.damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                    p.igniteForSeconds(3.0F);
                    s.sendParticles(ParticleTypes.LAVA, b.at.x, b.at.y, b.at.z, 6, 0.2, 0.2, 0.2, 0.0);
                    return true;
                }
            }
        }
        // Trail particles are sent only when the bolt survives both steps of this tick.
        s.sendParticles(ParticleTypes.FLAME, b.at.x, b.at.y, b.at.z, 2, 0.04, 0.04, 0.04, 0.0);
        s.sendParticles(ParticleTypes.SMALL_FLAME, b.at.x, b.at.y, b.at.z, 1, 0.02, 0.02, 0.02, 0.0);
        return false;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!(level() instanceof ServerLevel s)) return;
        // Death effects are sent from the server so that every tracking client sees them.
        s.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.COPPER_INGOT)),
                getX(), getY() + 0.8, getZ(), 18, 0.35, 0.4, 0.35, 0.15); // gerbe de lingots de cuivre
        s.sendParticles(ParticleTypes.LAVA, getX(), getY() + 0.8, getZ(), 6, 0.3, 0.3, 0.3, 0.0);
        s.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0, getZ(), 8, 0.3, 0.3, 0.3, 0.02);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the variant is stored. Bolts and the shot cooldown restart after loading.
        tag.putInt("Variant", getVariant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Goes through setVariant, so the stored value is clamped and the attack goal is
        // re-matched to the loaded variant.
        setVariant(tag.getInt("Variant"));
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.IRON_GOLEM_STEP; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
    /**
     * The iron golem sounds above play at pitch 1.5.
     */
    @Override public float getVoicePitch() { return 1.5F; } // voix plus aigüe
    @Override protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.NETHERITE_BLOCK_STEP, 0.4F, 1.3F);
    }

    /** Ne disparaît pas quand les joueurs s'éloignent. */
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // Walking takes priority over aiming, and the gunner aims only while it has a target. The
        // 3-tick transition blends between the loops, and the triggerable attack and shoot
        // animations play over them by name.
        c.add(new AnimationController<>(this, "main", 3, s -> s.setAndContinue(
                s.isMoving() ? WALK
                        : (getVariant() == GUNNER && getTarget() != null ? AIM : IDLE)))
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.forge_automaton.attack"))
                .triggerableAnim("shoot", RawAnimation.begin().thenPlay("animation.forge_automaton.shoot")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
