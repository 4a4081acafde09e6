/*
 * The root queen, boss of the overgrown rifts. She sleeps rooted where she spawns, with the synced
 * DORMANT flag set, until a survival player comes within WAKE_RANGE or she is hurt; waking plays a
 * "wake" clip and she stays awake from then on. Awake, she runs a small state machine from tick():
 * while action is 0 a cooldown counts down, then she starts a root sweep at close range, a root
 * eruption under a distant target, or a call of thornlings when fewer than MAX_BROOD of hers are
 * alive. A running action advances actionTick and fires its effect on fixed ticks. The thornlings
 * carry her rift tag, so FailleManager clears them with her; that is also why the rift does not
 * send her reinforcements. Clients get each action as a triggered clip on the "action"
 * controller, and read DORMANT to hold the sleep loop and hide the glow layer.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.faille.FailleBuilder;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * LA REINE-RACINE — boss des failles envahies.
 *
 * Endormie, enracinée, jusqu'à ce qu'un joueur approche. Éveillée : balayage de racines au
 * contact, éruption de racines sous une cible lointaine, et appel de ses roncelings.
 */
public class RootQueenEntity extends Monster implements GeoEntity {

    private static final EntityDataAccessor<Boolean> DATA_DORMANT =
            SynchedEntityData.defineId(RootQueenEntity.class, EntityDataSerializers.BOOLEAN);

    /** Rayon de réveil. */
    public static final double WAKE_RANGE = 10.0;
    /** Ronces vivantes au plus, avant un nouvel appel. */
    public static final int MAX_BROOD = 4;

    private static final int WAKE_TICKS = 40;
    /** Portée du balayage ; l'action ne démarre qu'un peu en deçà. */
    private static final double SWEEP_RANGE = 4.5;
    private static final double ERUPT_MAX = 24.0;
    /** Rayon de l'éruption autour du point marqué. */
    private static final double ERUPT_RADIUS = 2.2;

    private static final int SWEEP = 1, ERUPT = 2, SUMMON = 3;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.root_queen.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.root_queen.walk");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop("animation.root_queen.dormant");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.root_queen.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Ticks left in the wake clip; nothing acts until it reaches 0. */
    private int waking;
    /** 0 = chasse, 1 = balayage, 2 = éruption, 3 = appel. */
    private int action;
    private int actionTick;
    private int cooldown = 40;
    /** Summons wait for this separately, so the brood is not called on every free slot. */
    private int summonCd = 60;
    /** Point marked by the eruption, fixed when it starts. */
    private Vec3 eruptAt;
    /** Thornlings she called, pruned as they die or unload; not saved. */
    private final List<UUID> brood = new ArrayList<>();

    public RootQueenEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 100;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 420.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Asleep by default, from a rift spawn or /summon alike.
        b.define(DATA_DORMANT, true);
    }

    /** {@code true} — endormie, immobile, sans lueur. */
    public boolean isDormant() { return entityData.get(DATA_DORMANT); }

    /** Awake and past the wake clip. */
    private boolean active() { return !isDormant() && waking <= 0; }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new ChaseGoal());
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override public boolean canUse() { return !isDormant() && super.canUse(); }
        });
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false) {
            @Override public boolean canUse() { return active() && super.canUse(); }
        });
    }

    /** Avance vers la cible et s'arrête pendant les actions. */
    private class ChaseGoal extends Goal {
        ChaseGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override public boolean canUse() {
            return active() && getTarget() != null && getTarget().isAlive();
        }

        @Override public void stop() { getNavigation().stop(); }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            if (action != 0) { getNavigation().stop(); return; }
            // Stops inside sweep range, so chasing ends where a sweep can start.
            if (distanceTo(t) > SWEEP_RANGE - 1.0) getNavigation().moveTo(t, 1.0);
            else getNavigation().stop();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel s) || isDeadOrDying()) return;

        if (isDormant()) {
            // Rooted: no motion but falling, no target.
            getNavigation().stop();
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            setTarget(null);
            if (!isNoAi()) {
                Player p = s.getNearestPlayer(getX(), getY(), getZ(), WAKE_RANGE,
                        e -> e instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
                if (p != null) wake(p);
            }
            return;
        }
        if (waking > 0) { waking--; return; }
        if (summonCd > 0) summonCd--;

        LivingEntity t = getTarget();
        if (action == 0) {
            if (cooldown > 0) {
                cooldown--;
            } else if (t != null && t.isAlive()) {
                double d = distanceTo(t);
                if (summonCd <= 0 && broodAlive(s) < MAX_BROOD) {
                    start(SUMMON, "summon");
                    playSound(SoundEvents.AZALEA_LEAVES_BREAK, 2.0F, 0.5F);
                } else if (d < SWEEP_RANGE) {
                    start(SWEEP, "sweep");
                    playSound(SoundEvents.WOOD_HIT, 1.4F, 0.5F);
                } else if (d < ERUPT_MAX && hasLineOfSight(t)) {
                    start(ERUPT, "eruption");
                    eruptAt = t.position();
                    playSound(SoundEvents.EVOKER_PREPARE_ATTACK, 1.0F, 0.5F);
                }
            }
        } else {
            actionTick++;
            switch (action) {
                case SWEEP -> {
                    // Windup until tick 12, then the sweep lands; recovery until 24.
                    if (actionTick == 12) sweep(s);
                    if (actionTick >= 24) end(30);
                }
                case ERUPT -> {
                    // Rolling ground under the marked spot for 20 ticks, then the roots burst.
                    if (eruptAt != null && actionTick < 20 && actionTick % 2 == 0) {
                        s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                        Blocks.ROOTED_DIRT.defaultBlockState()),
                                eruptAt.x, eruptAt.y + 0.1, eruptAt.z, 8, ERUPT_RADIUS * 0.5, 0.05, ERUPT_RADIUS * 0.5, 0.05);
                    }
                    if (actionTick == 20) erupt(s);
                    if (actionTick >= 30) end(60);
                }
                case SUMMON -> {
                    if (actionTick == 16) summon(s);
                    if (actionTick >= 28) { summonCd = 400; end(30); }
                }
                default -> end(20);
            }
        }
    }

    private void wake(LivingEntity by) {
        if (!isDormant()) return;
        entityData.set(DATA_DORMANT, false);
        waking = WAKE_TICKS;
        trigger("wake");
        playSound(SoundEvents.WOOD_BREAK, 2.0F, 0.4F);
        playSound(SoundEvents.RAVAGER_ROAR, 1.0F, 0.6F);
        if (by != null && !(by instanceof Player p && (p.isCreative() || p.isSpectator()))) setTarget(by);
        if (level() instanceof ServerLevel s) {
            s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.AZALEA_LEAVES.defaultBlockState()),
                    getX(), getY() + 3.5, getZ(), 50, 1.0, 0.6, 1.0, 0.1);
        }
    }

    private void start(int newAction, String anim) {
        action = newAction;
        actionTick = 0;
        trigger(anim);
    }

    /** Adds 0 to 9 random ticks to the cooldown. */
    private void end(int cd) {
        action = 0;
        eruptAt = null;
        cooldown = cd + random.nextInt(10);
    }

    /** Balayage : tout ce qui n'est pas hostile dans un cône devant elle est frappé et repoussé. */
    private void sweep(ServerLevel s) {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        for (LivingEntity e : s.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(SWEEP_RANGE, 1.0, SWEEP_RANGE),
                x -> x != this && x.isAlive() && !(x instanceof Enemy)
                        && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
            if (to.length() > SWEEP_RANGE + e.getBbWidth() / 2F) continue;
            // About 70 degrees to each side of her facing.
            if (to.lengthSqr() > 0.01 && to.normalize().dot(fwd) < 0.34) continue;
            doHurtTarget(e);
            e.knockback(1.4, getX() - e.getX(), getZ() - e.getZ());
        }
        s.sendParticles(ParticleTypes.SWEEP_ATTACK,
                getX() + fwd.x * 2.4, getY() + 1.4, getZ() + fwd.z * 2.4, 3, 0.8, 0.2, 0.8, 0);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
    }

    /** Éruption : les racines jaillissent au point marqué ; qui s'y trouve encore est frappé et entravé. */
    private void erupt(ServerLevel s) {
        if (eruptAt == null) return;
        s.playSound(null, eruptAt.x, eruptAt.y, eruptAt.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.6F, 0.5F);
        s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                eruptAt.x, eruptAt.y + 0.5, eruptAt.z, 40, ERUPT_RADIUS * 0.5, 0.6, ERUPT_RADIUS * 0.5, 0.15);
        // Three quarters of the attack damage.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.75F;
        for (Player p : s.players()) {
            if (p.isCreative() || p.isSpectator() || p.position().distanceTo(eruptAt) > ERUPT_RADIUS) continue;
            p.hurt(s.damageSources().mobAttack(this), dmg);
            // Entravé 3 s.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
            p.push(0, 0.6, 0);
            p.hurtMarked = true;
        }
    }

    /** Appel : des roncelings surgissent du sol autour d'elle, jusqu'à MAX_BROOD vivants. */
    private void summon(ServerLevel s) {
        // The rift tag ("faille_<id>") is passed on, so the brood goes with her.
        String failleTag = getTags().stream().filter(t -> t.startsWith("faille_") && !t.equals("faille_boss"))
                .findFirst().orElse(null);
        int lvl = getPersistentData().getInt("elvania_level");
        int n = MAX_BROOD - broodAlive(s);
        for (int i = 0; i < n; i++) {
            ThornlingEntity t = FoxEntities.THORNLING.get().create(s);
            if (t == null) continue;
            double ang = random.nextDouble() * Math.PI * 2;
            BlockPos at = BlockPos.containing(getX() + Math.cos(ang) * 3.0, getY(), getZ() + Math.sin(ang) * 3.0);
            if (!s.getBlockState(at).getCollisionShape(s, at).isEmpty()) at = blockPosition();
            t.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360, 0);
            t.setPersistenceRequired();
            if (failleTag != null) t.addTag(failleTag);
            FailleBuilder.scale(t, Math.max(1, lvl - 2));
            if (getTarget() != null) t.setTarget(getTarget());
            s.addFreshEntity(t);
            brood.add(t.getUUID());
            s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                    t.getX(), t.getY() + 0.2, t.getZ(), 12, 0.3, 0.2, 0.3, 0.05);
        }
        playSound(SoundEvents.ROOTED_DIRT_BREAK, 1.6F, 0.6F);
    }

    /** Her thornlings still alive; the others are dropped from the list. */
    private int broodAlive(ServerLevel s) {
        brood.removeIf(u -> !(s.getEntity(u) instanceof LivingEntity l) || !l.isAlive());
        return brood.size();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean ok = super.hurt(source, amount);
        // A hit wakes her, aimed at whoever struck.
        if (ok && !level().isClientSide && isDormant())
            wake(source.getEntity() instanceof LivingEntity l ? l : null);
        return ok;
    }

    @Override public boolean isPushable() { return !isDormant() && super.isPushable(); }
    @Override protected boolean shouldDespawnInPeaceful() { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean canBeLeashed() { return false; }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide) {
            playSound(SoundEvents.WOOD_BREAK, 2.0F, 0.3F);
        }
    }

    /** Retrait après 50 ticks d'animation de mort. */
    @Override
    protected void tickDeath() {
        if (++deathTime >= 50 && !level().isClientSide && !isRemoved()) {
            if (level() instanceof ServerLevel s) {
                s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.AZALEA_LEAVES.defaultBlockState()),
                        getX(), getY() + 1.0, getZ(), 80, 1.6, 1.0, 1.6, 0.1);
            }
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Dormant", isDormant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key the synced default applies, so she loads asleep.
        if (tag.contains("Dormant")) entityData.set(DATA_DORMANT, tag.getBoolean("Dormant"));
    }

    @Override protected SoundEvent getAmbientSound() { return isDormant() ? null : SoundEvents.AZALEA_LEAVES_BREAK; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.WOOD_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.WOOD_BREAK; }
    @Override public float getVoicePitch() { return 0.5F + random.nextFloat() * 0.1F; }
    @Override public int getAmbientSoundInterval() { return 240; }
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.WOOD_STEP, 1.0F, 0.5F);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 8, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DEATH);
            if (isDormant()) return state.setAndContinue(SLEEP);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Plays only while a triggered clip runs; the keys are the names trigger() sends.
        controllers.add(new AnimationController<>(this, "action", 3,
                state -> state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("wake", RawAnimation.begin().thenPlay("animation.root_queen.wake"))
                .triggerableAnim("sweep", RawAnimation.begin().thenPlay("animation.root_queen.sweep"))
                .triggerableAnim("eruption", RawAnimation.begin().thenPlay("animation.root_queen.eruption"))
                .triggerableAnim("summon", RawAnimation.begin().thenPlay("animation.root_queen.summon"))
                .receiveTriggeredAnimations());
    }

    private void trigger(String anim) {
        PacketDistributor.sendToPlayersTrackingEntity(this, new TriggerAnimPacket(getId(), "action", anim));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
