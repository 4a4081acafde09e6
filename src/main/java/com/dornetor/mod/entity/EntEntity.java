/*
 * A tree monster that stands frozen at its spawn point while its synced sleeping flag is set,
 * wakes when a survival player comes within WAKE_RANGE or when it is hurt, and fights with a
 * delayed close sweep or a ranged roots cast. After CALM_TICKS without a live target it walks back
 * home and falls asleep again. The server drives everything from aiStep: it counts down the
 * wake/sleep transition, pins the body while dormant, ticks the cooldowns and the pending attack,
 * and updates the calm counter that both inner goals read. FightGoal starts attacks,
 * ReturnHomeGoal calls fallAsleep, and trigger sends named one-shot animations to tracking
 * clients. Home and sleep state go to NBT so a reloaded tree keeps its anchor.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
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

/**
 * Энт — живое дерево.
 *
 * Спит на месте появления, неподвижно. Стоит игроку зайти в радиус
 * ~{@link #WAKE_RANGE} — просыпается и нападает. Триггеры анимаций:
 * wake, fall_asleep, sweep, roots, death.
 *
 * Подшаги тика: {@link #aiStep()}.
 */
public class EntEntity extends Monster implements GeoEntity {

    /**
     * Synced so clients can pick the sleep loop and spawn spores; the server sets it only in wake,
     * when a fall-asleep countdown ends, and on load.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLEEPING =
            SynchedEntityData.defineId(EntEntity.class, EntityDataSerializers.BOOLEAN);

    /** Радиус пробуждения. */
    public static final double WAKE_RANGE = 7.0;

    // ===== тайминги =====
    private static final int TRANSITION   = 32;   // засыпание/пробуждение
    /**
     * ReturnHomeGoal starts once calm exceeds this, and at three times this (900 ticks) it stops
     * walking and sleeps wherever it stands.
     */
    private static final int CALM_TICKS   = 300;  // без цели — вернуться на место
    /**
     * Start value of attackTicks; tickAttack decrements before testing for zero, so the sweep
     * resolves on the twelfth tickAttack call after the start.
     */
    private static final int SWEEP_HIT    = 12;   // задержка до удара
    /**
     * Set when the swing starts, so the 12-tick windup counts toward these 30 ticks.
     */
    private static final int SWEEP_CD     = 30;
    private static final int ROOTS_CAST   = 16;
    /**
     * Read through rootsCooldown(), which subclasses may override.
     */
    private static final int ROOTS_CD     = 140;
    /**
     * The hit reaches 4.2 plus half the victim's width horizontally, but FightGoal only starts a
     * sweep at 3.9 or closer, so a target stepping back during the windup is still caught.
     */
    private static final double SWEEP_RANGE =  4.2;
    /**
     * Between 3.9 and 4.5 neither attack can start, so FightGoal just walks closer.
     */
    private static final double ROOTS_MIN   =  4.5;
    private static final double ROOTS_MAX   = 16.0;

    /**
     * These loops belong to the movement controller; one-shot actions are defined on the action
     * controller.
     */
    private static final RawAnimation IDLE  = RawAnimation.begin().thenLoop("animation.ent.idle");
    private static final RawAnimation WALK  = RawAnimation.begin().thenLoop("animation.ent.walk");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop("animation.ent.sleep");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Точка «дома» — здесь он засыпает и сюда возвращается. */
    private BlockPos home;
    /**
     * Captured together with home and reapplied on every dormant tick and when the tree settles at
     * home.
     */
    private float homeYaw;

    /**
     * Ticks left in a wake or fall-asleep animation; while positive, active() is false, so
     * fighting, returning home and player search are all off.
     */
    private int transition;
    /**
     * Marks the running transition as heading into sleep; the synced flag flips only when the
     * countdown hits zero, so until then the tree counts as awake and a hit can reverse it.
     */
    private boolean fallingAsleep;
    /**
     * Ticks without a live target; reset by wake, by taking damage and on every tick with a living
     * target.
     */
    private int calm;

    /**
     * -1 means no attack is pending; startAttack sets it and tickAttack resets it.
     */
    private int attackTicks = -1;   // >=0 — активная атака
    private int attackKind;         // 0 = sweep, 1 = roots

    private int sweepCd;
    /**
     * Nonzero at creation and only decremented while awake, so a fresh tree cannot cast roots
     * during its first 40 active ticks.
     */
    private int rootsCd = 40;

    /** Цель атаки (выбирается при старте атаки). */
    private LivingEntity attackTarget;

    public EntEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 20;
    }

    /**
     * Knockback resistance 1.0 cancels incoming knockback, and step height 1.1 lets it walk up
     * full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Since home is captured on the first server tick, a tree created anywhere sleeps right
        // there.
        b.define(DATA_SLEEPING, true); // спит по умолчанию — с любого /summon
    }

    /** {@code true} — спит и не двигается. */
    public boolean isDormant() { return entityData.get(DATA_SLEEPING); }

    /**
     * Awake and past the wake animation; goals use this rather than isDormant so nothing acts
     * mid-transition.
     */
    private boolean active() { return !isDormant() && transition <= 0; }

    // ================= AI =================
    @Override
    protected void registerGoals() {
        // FightGoal and ReturnHomeGoal both claim MOVE and LOOK, so the higher-priority fight
        // preempts the walk home.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new FightGoal());
        this.goalSelector.addGoal(2, new ReturnHomeGoal());
        // отвечает обидчику; сам ищет только игроков
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() { return !isDormant() && super.canUse(); }
        });
        // The true argument requires line of sight, and searching waits until the wake animation
        // has finished.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
            @Override
            public boolean canUse() { return active() && super.canUse(); }
        });
    }

    @Override
    public void aiStep() {
        // Goals run inside super.aiStep, so FightGoal sees cooldowns before this tick's decrement
        // and its new attack is counted down in the same tick.
        super.aiStep();
        // Clients only draw particles; every state change below is server-side, which is why the
        // later ServerLevel cast holds.
        if (level().isClientSide) {
            // лёгкие листопад-споры, пока спит
            if (isDormant() && random.nextFloat() < 0.03F) {
                level().addParticle(ParticleTypes.FALLING_SPORE_BLOSSOM,
                        getX() + (random.nextDouble() - 0.5) * 1.6, getY() + 3.2,
                        getZ() + (random.nextDouble() - 0.5) * 1.6, 0, 0, 0);
            }
            return;
        }
        // On load, readAdditionalSaveData sets home first, so this captures the spawn position
        // only for a tree with no saved anchor.
        if (home == null) { home = blockPosition(); homeYaw = getYRot(); }

        if (transition > 0) {
            transition--;
            // Completes a fall-asleep; a finished wake transition just leaves the tree active.
            if (transition == 0 && fallingAsleep) {
                entityData.set(DATA_SLEEPING, true);
                fallingAsleep = false;
            }
        }

        if (isDormant()) {
            // неподвижен
            getNavigation().stop();
            // Keeps any downward velocity so a sleeping tree still falls, but removes horizontal
            // and upward motion.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            setYRot(homeYaw);
            yBodyRot = yHeadRot = homeYaw;
            setTarget(null);
            // A NoAI tree never wakes by proximity, though damage still wakes it through hurt.
            if (!isNoAi()) {
                // будится по близости к игроку
                Player p = level().getNearestPlayer(getX(), getY(), getZ(), WAKE_RANGE,
                        e -> e instanceof Player pl && !pl.isCreative() && !pl.isSpectator());
                if (p != null) wake(p);
            }
            return;
        }

        if (sweepCd > 0) sweepCd--;
        if (rootsCd > 0) rootsCd--;
        tickAttack();

        // Once the target dies or is lost, calm starts rising toward CALM_TICKS.
        if (getTarget() != null && getTarget().isAlive()) calm = 0;
        else calm++;
    }

    /**
     * Returns early only when already awake and not falling asleep, so a call during a fall-asleep
     * transition reverses it and restarts the countdown.
     */
    private void wake(LivingEntity by) {
        if (!isDormant() && !fallingAsleep) return;
        entityData.set(DATA_SLEEPING, false);
        fallingAsleep = false;
        transition = TRANSITION;
        calm = 0;
        trigger("wake");
        playSound(SoundEvents.WOOD_BREAK, 1.6F, 0.4F);
        playSound(SoundEvents.RAVAGER_ROAR, 0.7F, 0.5F);
        // Creative or spectator attackers still wake the tree but are never targeted.
        if (by != null && !(by instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            setTarget(by);
        }
        if (level() instanceof ServerLevel s) {
            s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.OAK_LEAVES.defaultBlockState()),
                    getX(), getY() + 3.1, getZ(), 40, 0.9, 0.4, 0.9, 0.1);
        }
    }

    /**
     * Does not set the sleeping flag; aiStep sets it when the transition ends, and active()
     * turning false stops ReturnHomeGoal, so this runs once per sleep.
     */
    private void fallAsleep() {
        fallingAsleep = true;
        transition = TRANSITION;
        setTarget(null);
        getNavigation().stop();
        trigger("fall_asleep");
        playSound(SoundEvents.WOOD_PLACE, 1.2F, 0.5F);
    }

    // ===== огонь бьёт вдвое сильнее =====
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Doubled before super.hurt, so armour and invulnerability see the doubled value: a
        // 4-point fire hit arrives as 8.
        if (source.is(DamageTypeTags.IS_FIRE)) amount *= 2.0F;
        boolean ok = super.hurt(source, amount);
        if (ok && !level().isClientSide) {
            calm = 0;
            // Damage with no living source, such as lava or a fall, wakes the tree without a
            // target.
            if (isDormant() || fallingAsleep) wake(source.getEntity() instanceof LivingEntity l ? l : null);
        }
        return ok;
    }

    @Override
    public boolean isPushable() { return !isDormant() && super.isPushable(); }

    /**
     * Both overrides keep the tree from despawning, so it stays at its home.
     */
    @Override
    protected boolean shouldDespawnInPeaceful() { return false; }
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    /** Перезарядка корневища в тиках. */
    protected int rootsCooldown() { return ROOTS_CD; }

    /**
     * The target is stored only for roots; the sweep ignores it and hits everything in its arc.
     */
    private void startAttack(int kind, LivingEntity target) {
        attackKind = kind;
        attackTarget = target;
        attackTicks = kind == 0 ? SWEEP_HIT : ROOTS_CAST;
        trigger(kind == 0 ? "sweep" : "roots");
        if (kind == 0) {
            sweepCd = SWEEP_CD;
            playSound(SoundEvents.WOOD_HIT, 1.2F, 0.5F);
        } else {
            rootsCd = rootsCooldown();
            playSound(SoundEvents.EVOKER_PREPARE_ATTACK, 0.8F, 0.5F);
        }
    }

    private void tickAttack() {
        if (attackTicks < 0) return;
        // Until the countdown reaches zero nothing happens; the effect fires once and the slot is
        // freed.
        if (--attackTicks > 0) return;
        attackTicks = -1;
        ServerLevel level = (ServerLevel) level();
        if (attackKind == 0) {
            // Pitch 0 gives a horizontal unit vector along the body yaw.
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(SWEEP_RANGE, 1.0, SWEEP_RANGE),
                    x -> x != this && x.isAlive() && !(x instanceof Enemy)
                            && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                Vec3 to = e.position().subtract(position()).multiply(1, 0, 1);
                if (to.length() > SWEEP_RANGE + e.getBbWidth() / 2F) continue;
                // A dot of at least 0.34 is a cone of about 70 degrees to each side: a target 3
                // ahead and 2 aside gives 0.83 and is hit, one directly beside gives 0 and is
                // missed. Victims almost at the centre skip the cone test.
                if (to.lengthSqr() > 0.01 && to.normalize().dot(fwd) < 0.34) continue;
                doHurtTarget(e);
                // The vector points from the victim toward the tree, and knockback pushes opposite
                // to it, so victims fly away from the tree.
                e.knockback(1.3, getX() - e.getX(), getZ() - e.getZ());
            }
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    getX() + fwd.x * 2.2, getY() + 1.4, getZ() + fwd.z * 2.2, 3, 0.8, 0.2, 0.8, 0);
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.5F);
        } else if (attackTarget != null && attackTarget.isAlive()) {
            EntRootsEntity.spawn(level, this, attackTarget);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.ROOTED_DIRT.defaultBlockState()),
                    getX(), getY() + 0.1, getZ(), 30, 1.2, 0.1, 1.2, 0.1);
            playSound(SoundEvents.ROOTED_DIRT_BREAK, 1.4F, 0.5F);
        }
        // Cleared after every resolution so no stale target carries into the next attack.
        attackTarget = null;
    }

    // ================= поведение =================
    private class FightGoal extends Goal {
        FightGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        /**
         * No canContinueToUse override, so the goal ends the moment this turns false.
         */
        @Override public boolean canUse() {
            return active() && getTarget() != null && getTarget().isAlive();
        }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void stop() { getNavigation().stop(); }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30, 30);
            // While an attack is pending it keeps facing the target but does not chase.
            if (attackTicks >= 0) { getNavigation().stop(); return; }     // стоит на месте во время атаки
            double d = distanceTo(t);
            if (d <= SWEEP_RANGE - 0.3) {                                 // бьёт вплотную
                getNavigation().stop();
                lookAt(t, 30, 30);
                // With the sweep cooling down, the target in range and roots out of reach below
                // 4.5, the tree simply stands and waits.
                if (sweepCd <= 0) startAttack(0, t);
            } else if (d >= ROOTS_MIN && d <= ROOTS_MAX && rootsCd <= 0 && hasLineOfSight(t)) {
                getNavigation().stop();
                lookAt(t, 30, 30);
                startAttack(1, t);
            } else {
                getNavigation().moveTo(t, 1.0);
            }
        }
    }

    private class ReturnHomeGoal extends Goal {
        ReturnHomeGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() {
            // calm keeps rising while the tree walks, which is what later forces the stuck-path
            // fallback.
            return active() && calm > CALM_TICKS && home != null;
        }
        /**
         * Re-checked each tick, so a new live target, which zeroes calm, stops the walk home.
         */
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override
        public void tick() {
            // Measured to the block centre, so standing on the home block gives about 0.5.
            double d = Math.sqrt(home.distToCenterSqr(getX(), getY(), getZ()));
            // Example: a blocked path keeps calm climbing, and at 900 the tree sleeps where it is
            // while home stays unchanged.
            if (d > 1.2 && calm < CALM_TICKS * 3) {
                getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.8);
            } else {
                getNavigation().stop();
                setYRot(homeYaw);
                yBodyRot = yHeadRot = homeYaw;
                fallAsleep();
            }
        }
    }

    // ================= сохранение, смерть, звуки =================
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A tree saved mid-fall-asleep is stored as sleeping; transition is not saved, so one
        // saved mid-wake reloads fully active.
        tag.putBoolean("Sleeping", isDormant() || fallingAsleep);
        // home stays null until the first server tick, and then the keys are omitted.
        if (home != null) {
            tag.put("Home", NbtUtils.writeBlockPos(home));
            tag.putFloat("HomeYaw", homeYaw);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key the synced default applies, so the tree loads asleep.
        if (tag.contains("Sleeping")) entityData.set(DATA_SLEEPING, tag.getBoolean("Sleeping"));
        NbtUtils.readBlockPos(tag, "Home").ifPresent(p -> home = p);
        if (tag.contains("HomeYaw")) homeYaw = tag.getFloat("HomeYaw");
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide) {
            // The death clip holds its last frame, and the movement controller stops while dying,
            // so this pose remains until removal.
            trigger("death");
            playSound(SoundEvents.WOOD_BREAK, 2.0F, 0.3F);
        }
    }

    @Override
    protected void tickDeath() {
        // Replaces the default death handling: the body stays for 44 ticks, and isRemoved keeps
        // removal from repeating.
        if (++deathTime >= 44 && !level().isClientSide && !isRemoved()) {
            if (level() instanceof ServerLevel s) {
                s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.OAK_LEAVES.defaultBlockState()),
                        getX(), getY() + 0.5, getZ(), 60, 1.6, 0.4, 1.6, 0.1);
            }
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // nextInt bounds are exclusive: 2 to 4 logs, 2 to 5 sticks, and a sapling 60% of the time.
        spawnAtLocation(new ItemStack(Items.OAK_LOG, 2 + random.nextInt(3)));
        spawnAtLocation(new ItemStack(Items.STICK, 2 + random.nextInt(4)));
        if (random.nextFloat() < 0.6F) spawnAtLocation(new ItemStack(Items.OAK_SAPLING));
    }

    @Override
    protected SoundEvent getAmbientSound() { return isDormant() ? null : SoundEvents.WOOD_BREAK; }
    public float getVoicePitch() { return 0.4F + random.nextFloat() * 0.1F; }
    @Override public int getAmbientSoundInterval() { return 200; }   // раз в ~10 с
    @Override
    protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.WOOD_HIT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.WOOD_BREAK; }
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Ignores the block walked on and always plays wood steps.
        playSound(SoundEvents.WOOD_STEP, 1.0F, 0.5F);
    }

    // ================= анимации =================
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Picks sleep, walk or idle with an 8-tick blend and yields while dying.
        controllers.add(new AnimationController<>(this, "movement", 8, state -> {
            if (isDeadOrDying()) return PlayState.STOP;
            if (isDormant()) return state.setAndContinue(SLEEP);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // Plays only while a triggered clip runs; these keys are the names trigger() sends.
        controllers.add(new AnimationController<>(this, "action", 3,
                state -> state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("wake", RawAnimation.begin().then("animation.ent.wake", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("fall_asleep", RawAnimation.begin().then("animation.ent.fall_asleep", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("sweep", RawAnimation.begin().then("animation.ent.sweep", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("roots", RawAnimation.begin().then("animation.ent.roots", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin().then("animation.ent.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    /**
     * The server sends the entity id, the action controller name and the key to every tracking
     * player.
     */
    private void trigger(String anim) {
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new TriggerAnimPacket(getId(), "action", anim));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
