/*
 * Implements one configurable monster whose look, hitbox, stats, AI goals and animations all come
 * from a CustomMobType chosen at runtime, plus a level that scales range and fire rate. setMobType
 * writes the type id and level into synced entity data, resets attributes, tags and name, and
 * rebuilds every goal, so it must run whenever the type changes, including on load. Server-side
 * logic never plays animations directly; it sends TriggerAnimPacket messages that clients route to
 * the GeckoLib "action" controller by trigger name. Hits, arrows, spell marks and death loot are
 * delayed through a per-entity queue that tick() drains, which is how damage lines up with
 * animation frames.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.elite.EliteAbilities;
import com.dornetor.mod.network.TriggerAnimPacket;
import com.dornetor.mod.server.FreezeManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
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
 * Generic monster used for custom mobs.
 * Visual identity ("type") is synced via {@link #DATA_MOB_TYPE}, animations
 * are triggered client-side through GeckoLib's trigger system from the server.
 */
public class CustomMobEntity extends Monster implements GeoEntity, RangedAttackMob {

    /**
     * Per-entity GeckoLib animation state, handed back unchanged by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Holds the CustomMobType id string; getMobType resolves it and falls back to SKELETON_GRUNT
     * for an unknown id.
     */
    private static final EntityDataAccessor<String> DATA_MOB_TYPE =
            SynchedEntityData.defineId(CustomMobEntity.class, EntityDataSerializers.STRING);
    /**
     * Bitmask read and written only through getShownParts/setShownParts; defaults to 0 in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> DATA_PARTS =
            SynchedEntityData.defineId(CustomMobEntity.class, EntityDataSerializers.INT);
    /** Mob level: scales follow range, ranged attack interval and nameplate. Default 1. */
    private static final EntityDataAccessor<Integer> DATA_MOB_LEVEL =
            SynchedEntityData.defineId(CustomMobEntity.class, EntityDataSerializers.INT);

    private int abilityCooldown = 0;
    /**
     * Flips on every strike of a mob with a second attack clip, so strikes alternate attack,
     * attack2, attack, and so on.
     */
    private boolean useSecondAttackAnim = false;

    /**
     * Until setMobType runs, the mob is a level-1 SKELETON_GRUNT by synced default, with the
     * attribute values from createAttributes.
     */
    public CustomMobEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Base attribute set. */
    public static AttributeSupplier.Builder createAttributes() {
        // These values only hold until setMobType overwrites health, damage, speed and follow
        // range with the type's values.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public CustomMobType getMobType() {
        // byId may return null for an id it does not know, such as one read from old data; the
        // grunt default keeps every caller non-null.
        CustomMobType t = CustomMobType.byId(entityData.get(DATA_MOB_TYPE));
        return t != null ? t : CustomMobType.SKELETON_GRUNT;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Index 0 is used as width and index 1 as height. For example, {0.6, 2.0} gives a 0.6 by
        // 2.0 box with eyes at 1.7; a null array keeps the entity type's own size.
        float[] hb = getMobType().getHitbox();
        if (hb == null) return super.getDefaultDimensions(pose);
        return EntityDimensions.scalable(hb[0], hb[1]).withEyeHeight(hb[1] * 0.85f);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Hitbox must resize when the type arrives from the server.
        if (DATA_MOB_TYPE.equals(key)) refreshDimensions();
    }

    /** Visually changes the mob and applies its (generic) stats at level 1. */
    public void setMobType(CustomMobType type) {
        // Level 1 adds no range growth and leaves the name without a level suffix.
        setMobType(type, 1);
    }

    /** Visually changes the mob and applies its stats for {@code level}. */
    public void setMobType(CustomMobType type, int level) {
        // Levels of 0 or below become 1, so every level formula below starts from (level - 1) >=
        // 0.
        int clampedLevel = Math.max(1, level);
        this.entityData.set(DATA_MOB_TYPE, type.id());
        // Resizes on the side that calls this; clients resize in onSyncedDataUpdated when the new
        // id arrives.
        this.refreshDimensions();
        // Tag the entity with its mob type.
        this.getTags().removeIf(t -> t.startsWith("fd_mob:"));
        this.addTag("fd_mob:" + type.id());
        // Must be written before configureGoalsForType at the end, which reads getMobLevel to size
        // the ranged goal.
        this.entityData.set(DATA_MOB_LEVEL, clampedLevel);
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        // Each base value is replaced outright by the type's value, so nothing from a previous
        // type carries over.
        if (maxHealth != null) maxHealth.setBaseValue(type.getHealth());
        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) attackDamage.setBaseValue(type.getDamage());
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(type.getSpeed());
        AttributeInstance followRange = getAttribute(Attributes.FOLLOW_RANGE);
        // For example, a type with follow range 16 at level 3 gets 16 + 2 * 2 = 20 blocks.
        if (followRange != null) followRange.setBaseValue(effectiveFollowRange(type, clampedLevel));
        // Set after max health is raised, so the mob starts at full health for its type.
        setHealth((float) type.getHealth());
        // A level 3 mob shows its display name followed by " Nv.3"; at level 1 the suffix is left
        // off.
        setCustomName(Component.literal(clampedLevel > 1
                ? type.getDisplayName() + " Nv." + clampedLevel
                : type.getDisplayName()));
        // The name is kept but not always drawn; vanilla shows such a name only when a player aims
        // at the mob.
        setCustomNameVisible(false);
        // Runs after the base values are set, so elite stats can override them.
        if (type.getAbility() == CustomMobType.Ability.ELITE) {
            EliteAbilities.applyStats(this, type);
        }
        // Runs last and replaces all goals, so calling setMobType again never stacks duplicate
        // goals.
        configureGoalsForType(type);
    }

    public int getMobLevel() {
        // Reads the synced copy, so clients get the same value as the server.
        return this.entityData.get(DATA_MOB_LEVEL);
    }

    // --- Body-part bitmask ------------------------------------------------

    /** Bitmask of shown model parts. */
    public int getShownParts() {
        return this.entityData.get(DATA_PARTS);
    }

    public void setShownParts(int bits) {
        this.entityData.set(DATA_PARTS, bits);
    }

    // --- Elite combat system -------------------------------------------
    public final EliteAbilities.State elite = new EliteAbilities.State();

    /** +2 block per level added on top of the base follow range. */
    private static final double RANGED_RANGE_PER_LEVEL = 2.0;
    /** -1 tick per level between shots for ranged mobs. */
    private static final int RANGED_INTERVAL_PER_LEVEL_TICKS = 1;
    /** Lower bound on the ranged attack interval (1.7 s). */
    private static final int RANGED_ATTACK_INTERVAL_MIN_TICKS = 34;
    /** 0.75 s delay so the hit lands with the strike of the attack anim. */
    private static final int MELEE_HIT_DELAY_TICKS = 15;
    /** Ticks between melee swings (1.2 s). */
    private static final int MELEE_ATTACK_INTERVAL_TICKS = 24;
    /** After the mob dies, keep it on the ground this many ticks (2 s) so
     *  the holdOnLastFrame death clip plays before it disappears. */
    private static final int DEATH_ANIMATION_TICKS = 40;

    /**
     * Routes melee, ranged, damage and tick handling to EliteAbilities for elite types.
     */
    private boolean isElite() {
        return getMobType().getAbility() == CustomMobType.Ability.ELITE;
    }

    /** Behavior-driving follow range with the per-level growth applied.
     *  Uses the level passed in (not the synced field) so it is correct even
     *  while {@link #setMobType} is still running. */
    private static double effectiveFollowRange(CustomMobType type, int level) {
        // Level 1 returns the type's range unchanged; each further level adds
        // RANGED_RANGE_PER_LEVEL blocks.
        return type.getFollowRange() + (level - 1) * RANGED_RANGE_PER_LEVEL;
    }

    /** Ranged interval in ticks for the given level, floored at a max rate so a
     *  very high level can't spam attacks. */
    private static int effectiveRangedIntervalTicks(int level) {
        // Level 1 gives 40 ticks and level 4 gives 37; from level 7 upward the result stays at the
        // 34-tick floor, since 40 - 9 = 31 at level 10 is raised back to 34.
        return Math.max(RANGED_ATTACK_INTERVAL_MIN_TICKS,
                RANGED_ATTACK_INTERVAL_TICKS - (level - 1) * RANGED_INTERVAL_PER_LEVEL_TICKS);
    }

    /**
     * Rebuilds the AI goals for the type.
     * <ul>
     *   <li>Ranged-positioning types use the ranged attack goal (spell casters
     *       attack only through their ability goal).</li>
     *   <li>Other types chase the target and attack in melee.</li>
     *   <li>Rooted types don't move.</li>
     * </ul>
     */
    private void configureGoalsForType(CustomMobType type) {
        // Both selectors are emptied first because this runs on every setMobType, including the
        // second call made while loading saved data.
        this.goalSelector.removeAllGoals(g -> true);
        this.targetSelector.removeAllGoals(g -> true);

        // Priority 0 keeps the mob swimming even while an ability goal holds movement.
        this.goalSelector.addGoal(0, new FloatGoal(this));

        // Rooted mobs get no attack or wander goal, so they attack only through AbilityGoal and
        // never walk.
        boolean stationary = type.getAbility() == CustomMobType.Ability.ROOTED_ATTACK;
        if (!stationary) {
            if (type.usesRangedPositioning()) {
                boolean isSpellCaster = type.getAbility() == CustomMobType.Ability.SPELL_CAST;
                if (!isSpellCaster) {
                    // The same value is passed as both minimum and maximum interval, so shots come
                    // at a fixed pace; the attack radius is the level-scaled follow range.
                    this.goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0,
                            effectiveRangedIntervalTicks(getMobLevel()),
                            (float) effectiveFollowRange(type, getMobLevel())));
                }
            } else {
                // longMemory is false, so the chase gives up once the path to the target is lost.
                this.goalSelector.addGoal(2, new TimedMeleeAttackGoal(this, 1.0, false,
                        MELEE_ATTACK_INTERVAL_TICKS));
            }
        }

        // Priorities (lower = runs first): 0 = float, 1 = ability,
        // 2 = attack, 5 = wander, 6-7 = look.
        if (type.getAbility() != CustomMobType.Ability.MELEE
                && type.getAbility() != CustomMobType.Ability.RANGED_ARROW) {
            // Special ability → first tier so the attack goal doesn't hijack it.
            if (type.getAbility() == CustomMobType.Ability.ELITE) {
                // Elites run their own combat goal.
                this.goalSelector.addGoal(1, EliteAbilities.EliteGoal.of(this));
            } else {
                // Priority 1 plus the MOVE and LOOK flags let AbilityGoal pre-empt the priority-2
                // attack goal while its ability plays.
                this.goalSelector.addGoal(1, new AbilityGoal(this, type));
            }
        }

        if (!stationary) {
            // Rooted mobs skip wandering so they stay where they spawned.
            this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        }
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliates against whoever hurt it first, then falls back to the nearest visible player.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Expanded melee detection: the stock AABB is widened horizontally by the
     * type's reach bonus. Vertical is untouched.
     */
    @Override
    protected AABB getAttackBoundingBox() {
        // With a reach bonus of 0.5, the box grows 0.5 on each horizontal side, 1 block wider
        // overall; a bonus of 0 or below keeps the vanilla box.
        AABB base = super.getAttackBoundingBox();
        double bonus = getMobType().getMeleeReachBonus();
        return bonus > 0 ? base.inflate(bonus, 0, bonus) : base;
    }

    /**
     * Elites handle melee themselves. Other mobs play the attack animation and
     * deal the vanilla hit {@link #MELEE_HIT_DELAY_TICKS} later, if the target
     * is still alive and within reach.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        // The elite branch runs only on the server and only for living targets; anything else
        // takes the delayed vanilla path below.
        if (isElite() && !level().isClientSide
                && target instanceof LivingEntity le) {
            return EliteAbilities.melee(this, le);
        }
        triggerAttackAnim();
        // Target state is checked when the hit fires, not now, so a target that died or stepped
        // out of reach during the swing takes no damage.
        scheduleDelayed(MELEE_HIT_DELAY_TICKS, () -> {
            if (isAlive() && target.isAlive()
                    && target instanceof LivingEntity living
                    && isWithinMeleeAttackRange(living)) {
                super.doHurtTarget(target);
            }
        });
        // Reports success at once even though damage comes later or not at all.
        return true;
    }

    /** Hurt and death sounds are muted; the animations still play. */
    @Override
    protected SoundEvent getDeathSound() { return null; }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) { return null; }

    @Override
    public void die(DamageSource source) {
        // super.die runs first; the loot it tries to drop is deferred by the dropAllDeathLoot
        // override below.
        super.die(source);
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
        this.setDeltaMovement(Vec3.ZERO);
        // Clients only freeze rotation and motion; the death trigger is sent from the server
        // alone, so no one receives it twice.
        if (this.level().isClientSide()) return;
        // Death animation without sound (getDeathSound() is null). We keep the
        // entity alive [DEATH_ANIMATION_TICKS] ticks so it plays,
        // and remove it in tickDeath().
        broadcastTriggerAnim("action", "death");
    }

    @Override
    protected void tickDeath() {
        // Takes the place of the inherited death countdown, so the body stays until
        // DEATH_ANIMATION_TICKS instead of vanishing early.
        this.deathTime++;
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
        this.setDeltaMovement(Vec3.ZERO);
        // deathTime also counts on clients, but only the server removes the entity, once it
        // reaches 40, and only if it has not already been removed.
        if (this.deathTime >= DEATH_ANIMATION_TICKS
                && !this.level().isClientSide && !this.isRemoved()) {
            // The POOF entity event makes clients show the death puff as the body disappears.
            this.level().broadcastEntityEvent(this, EntityEvent.POOF);
            this.remove(RemovalReason.KILLED);
        }
    }

    /**
     * Postpones the death loot until the end of the death animation — the last
     * tick, just before the entity is removed.
     */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource damageSource) {
        // The queued action is run by tick(), which keeps running for the dead mob until tickDeath
        // removes it.
        scheduleDelayed(DEATH_ANIMATION_TICKS - 1,
                () -> super.dropAllDeathLoot(level, damageSource));
    }

    // --- Generic delayed actions -----------------------------------------
    // Server-side scheduler for hits and effects timed to animation frames.

    private record DelayedAction(int ticksLeft, Runnable action) {}
    /**
     * FIFO queue drained only in the server branch of tick(); entries are in-memory only and are
     * never written to save data.
     */
    private final Deque<DelayedAction> delayedActions = new ArrayDeque<>();

    /** Ticks between drawing and releasing (~0.75 s). */
    private static final int RANGED_RELEASE_DELAY_TICKS = 15;
    /** Ticks between starting an attack animation and the actual hit frame. */
    private static final int ROOTED_ATTACK_HIT_DELAY_TICKS = 25;
    /**
     * Level-1 interval between ranged shots, reduced by effectiveRangedIntervalTicks as the level
     * rises.
     */
    private static final int RANGED_ATTACK_INTERVAL_TICKS = 40;

    public void scheduleDelayed(int ticks, Runnable action) {
        // A negative delay is clamped to 0, so the action runs on the next drain. A delay of 15
        // queued during this tick's AI step counts down to 0 across the next 14 drains and runs on
        // the 15th tick after scheduling.
        delayedActions.addLast(new DelayedAction(Math.max(0, ticks), action));
    }

    @Override
    public void tick() {
        super.tick();
        // Elite logic and the delayed queue run only on the server.
        if (level().isClientSide) return;

        // Elite abilities pause while the mob is pinned.
        if (isElite() && !pinned()) EliteAbilities.tick(this);

        if (delayedActions.isEmpty()) return; // hot path: most ticks
        // Only entries present at the start are processed, so actions queued by a running action,
        // such as the spell's second stage, wait until the next tick and the loop always ends.
        int originalSize = delayedActions.size();
        for (int i = 0; i < originalSize; i++) {
            DelayedAction a = delayedActions.pollFirst();
            // Entries not yet due go to the back with one tick less; the relative order of
            // still-waiting actions is kept.
            if (a.ticksLeft() > 0) {
                delayedActions.addLast(new DelayedAction(a.ticksLeft() - 1, a.action()));
            } else {
                a.action().run();
            }
        }
    }

    /**
     * True while a control effect pins the mob in place (root/snare/stun/freeze).
     * Detected by effect-id substring so trap, stun and root effects all count
     * without coupling this class to them.
     */
    public boolean pinned() {
        // Matches by substring of the effect's registry path, so any effect from any namespace
        // whose path contains "root" counts, for example.
        for (MobEffectInstance inst : getActiveEffects()) {
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
            // Effects not found in the registry are skipped rather than treated as pinning.
            if (key == null) continue;
            String p = key.getPath();
            if (p.contains("net_trap") || p.contains("stun") || p.contains("root")
                    || p.contains("entangle") || p.contains("frozen")
                    || p.contains("freeze") || p.contains("immobil")
                    || p.contains("snare")) {
                return true;
            }
        }
        return false;
    }

    /** Server-side anti-slide: never let knockback/momentum carry a trapped mob. */
    @Override
    public void travel(Vec3 in) {
        if (!level().isClientSide && pinned()) {
            // Stopping the path keeps the navigator from pushing the mob again on the next tick.
            getNavigation().stop();
            // Horizontal motion and any upward motion are cleared; a falling speed is kept so a
            // pinned mob in the air still drops.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0); // keep gravity
            // Travelling with zero input still lets the base movement code apply gravity and
            // collision.
            super.travel(Vec3.ZERO);
            return;
        }
        super.travel(in);
    }

    /** Makes ranged and rooted mobs constantly face their target. */
    @Override
    protected void customServerAiStep() {
        // Runs after the base AI step, so this facing overrides any rotation the goals set this
        // tick.
        super.customServerAiStep();
        LivingEntity target = getTarget();
        if (target != null && (getMobType().usesRangedPositioning()
                || getMobType().getAbility() == CustomMobType.Ability.ROOTED_ATTACK)) {
            double dx = target.getX() - getX();
            double dz = target.getZ() - getZ();
            // Converts the horizontal direction into a Minecraft yaw, where 0 faces +Z. A target
            // straight along +Z gives dx = 0, dz = 1, atan2 = 90 degrees, and yaw 0.
            float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        // Elites always delegate; for other types only RANGED_ARROW shoots, and other ability
        // types ignore the ranged goal's call.
        if (isElite()) { EliteAbilities.ranged(this, target); return; }
        if (getMobType().getAbility() != CustomMobType.Ability.RANGED_ARROW) return;
        triggerAttackAnim();
        // Gives the animation its "beat" before the projectile comes out.
        scheduleDelayed(RANGED_RELEASE_DELAY_TICKS, () -> {
            // Rechecked at release, so a mob killed mid-draw fires nothing.
            if (isAlive() && target.isAlive()) shootArrow(target);
        });
    }

    /** Fires an arrow at the target. */
    private void shootArrow(LivingEntity target) {
        // The mob is set as the arrow's owner, so hits are credited to it.
        Arrow arrow = new Arrow(level(), this, new ItemStack(Items.ARROW), null);
        double dx = target.getX() - getX();
        // Aims at one third of the target's height, measured from the arrow's spawn height.
        double dy = target.getY(1.0 / 3.0) - arrow.getY();
        double dz = target.getZ() - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Lifts the aim by 20% of the horizontal distance to counter the drop, so a target 10
        // blocks away is aimed 2 blocks higher; speed is 1.6 with spread 6.
        arrow.shoot(dx, dy + dist * 0.2, dz, 1.6F, 6.0F);
        AttributeInstance atk = getAttribute(Attributes.ATTACK_DAMAGE);
        // Attack damage is divided by the shot speed: 4 attack gives 2.5 base damage, and anything
        // under 1 is raised to 1; without the attribute, the type's raw damage is used.
        arrow.setBaseDamage(atk != null ? Math.max(1.0, atk.getValue() / 1.6) : getMobType().getDamage());
        // The pitch is 1 over a random value from 0.8 to 1.2, so it varies roughly between 0.83
        // and 1.25.
        playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        level().addFreshEntity(arrow);
    }

    /**
     * Server-side: triggers the attack animation. When the mob has a second
     * attack animation it ALTERNATES each strike. The alternation is
     * server-authoritative (a per-entity field) so all watchers see the same
     * clip. A single-clip mob keeps using the only attack anim.
     */
    private void triggerAttackAnim() {
        // A type with no attack clip sends nothing, and the alternation flag stays unchanged.
        if (getMobType().getAttackAnim() == null) return;
        if (getMobType().getAttackAnim2() != null) {
            broadcastTriggerAnim("action", useSecondAttackAnim ? "attack2" : "attack");
            useSecondAttackAnim = !useSecondAttackAnim;
        } else {
            broadcastTriggerAnim("action", "attack");
        }
    }

    /** Plays one of the special "elite_N" clips. */
    public void triggerEliteClip(int i) {
        // Only indices 0 to 7 are registered in registerControllers, so other indices have no
        // matching trigger.
        broadcastTriggerAnim("action", "elite_" + i);
    }

    /** Elites may adjust or cancel incoming damage here; normal mobs take damage as usual. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability, and all client-side calls, skip the elite hook and
        // go straight to the base handling.
        if (isElite() && !level().isClientSide
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            Float adjusted = EliteAbilities.onHurt(this, source, amount);
            // A null from onHurt cancels the hit completely and reports that no damage was taken.
            if (adjusted == null) return false;
            amount = adjusted;
        }
        return super.hurt(source, amount);
    }

    /** Plays the special-ability animation if the type defines one. */
    public void triggerAbilityAnim() {
        // The trigger name "ability" matches the triggerable registered in registerControllers,
        // which falls back to idle on the client if the clip is missing.
        if (getMobType().getAbilityAnim() != null) {
            broadcastTriggerAnim("action", "ability");
        }
    }

    /** Plays the spawn/intro animation if the type defines one. */
    public void triggerSpawnAnim() {
        if (getMobType().getSpawnAnim() != null) {
            broadcastTriggerAnim("action", "spawn");
        }
    }

    private void broadcastTriggerAnim(String controllerName, String animName) {
        TriggerAnimPacket packet = new TriggerAnimPacket(this.getId(), controllerName, animName);
        // Sent to every connected player, not only those near the mob; the receiver finds the
        // entity by its network id.
        PacketDistributor.sendToAllPlayers(packet);
    }

    /**
     * Copies the spawner's owner/quest/team tags onto an entity it spawned.
     *
     * @param from the entity that spawned it
     * @param to   the new entity
     */
    private static void inheritOwnerTags(CustomMobEntity from, Entity to) {
        // spawnAt's result is passed straight in, so a failed summon is skipped here without
        // error.
        if (from == null || to == null) return;
        for (String tag : from.getTags()) {
            // Only ownership, quest and team tags pass on; the spawner's fd_mob tag is not copied,
            // since the summon gets its own from setMobType.
            if (tag.startsWith("fd_owner:") || tag.startsWith("fd_quest:") || tag.startsWith("fd_team:")) {
                to.addTag(tag);
            }
        }
    }

    /** Open spot in front of the mob for the summon circle and its adds. */
    private static Vec3 summonLocation(CustomMobEntity mob) {
        Vec3 look = mob.getLookAngle();
        // Pitch is dropped so looking up or down still places the circle on the same horizontal
        // line.
        Vec3 horiz = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves no horizontal direction, so +Z is used
        // instead.
        if (horiz.lengthSqr() < 1.0E-4) horiz = new Vec3(0.0, 0.0, 1.0);
        horiz = horiz.normalize();
        double dist = 1.5;
        double x = mob.getX() + horiz.x * dist;
        double z = mob.getZ() + horiz.z * dist;
        // Snap to the ground in front of the mob.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans from one block above the mob's feet down to three below. A mob at y 64 with solid
        // ground at y 63 returns y 64, the top face of that block.
        for (int dy = 1; dy >= -3; dy--) {
            pos.set(Mth.floor(x), Mth.floor(mob.getY()) + dy, Mth.floor(z));
            if (mob.level().getBlockState(pos).isSolid()) {
                return new Vec3(x, pos.getY() + 1, z);
            }
        }
        // With no solid block in that column, the summon lands on the mob's own position.
        return mob.position();
    }

    /** Goal that runs the type's special ability with an internal cooldown. */
    private static final class AbilityGoal extends Goal {

        private final CustomMobEntity mob;
        /**
         * Fixed at construction; a retyped mob gets a new goal from configureGoalsForType.
         */
        private final CustomMobType type;
        /**
         * Set in start and counted down only inside canUse, so it starts running down once the
         * active phase ends.
         */
        private int cooldown = 0;

        /** Time the current ability remains active (mob stopped facing the target). */
        private int activeTicks = 0;

        AbilityGoal(CustomMobEntity mob, CustomMobType type) {
            this.mob = mob;
            this.type = type;
            // Holding MOVE and LOOK stops lower-priority goals with those flags, such as the
            // attack and look goals, from running at the same time.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Each poll while cooling down uses one tick of cooldown and refuses to start.
            if (cooldown > 0) {
                cooldown--;
                return false;
            }
            LivingEntity target = mob.getTarget();
            if (target == null) return false;
            if (type.getAbility() == CustomMobType.Ability.SPELL_CAST) {
                // Only cast when the target is within range.
                double range = effectiveFollowRange(type, mob.getMobLevel());
                // Compared squared to avoid a square root: a 20-block range allows a squared
                // distance up to 400.
                return mob.distanceToSqr(target) <= range * range;
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal always runs for its full activeTicks, even if the target is lost.
            return activeTicks > 0;
        }

        @Override
        public void tick() {
            // Decremented before anything else, so a 10-tick ability ends after 10 calls.
            activeTicks--;
            // Stopped on every tick so chasing goals cannot restart a path while the ability
            // plays.
            mob.getNavigation().stop();
            LivingEntity target = mob.getTarget();
            if (target != null) {
                double dx = target.getX() - mob.getX();
                double dz = target.getZ() - mob.getZ();
                float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
                mob.setYRot(yaw);
                mob.yBodyRot = yaw;
                mob.yHeadRot = yaw;
            }
        }

        @Override
        public void start() {
            // The goal stays active for activeTicks, keeping the mob still and
            // facing its target while the ability plays out.
            int ticks;
            // How long the mob stays still: summon 40, poison 55, spell 108, and 10 ticks for
            // every other ability.
            switch (type.getAbility()) {
                case SUMMON -> ticks = 40;        // ~2 s
                case POISON_ON_HIT -> ticks = 55;
                case SPELL_CAST -> ticks = 108;
                default -> ticks = 10;
            }
            this.activeTicks = ticks;

            // Rooted mobs attack only through this goal, so they cycle fastest.
            cooldown = type.getAbility() == CustomMobType.Ability.ROOTED_ATTACK ? 40
                    : type.getAbility() == CustomMobType.Ability.SUMMON ? 80
                    : 160;

            LivingEntity target = mob.getTarget();
            switch (type.getAbility()) {
                case SUMMON -> {
                    // Spawns a grunt of the same level with a summon circle
                    // in front of the mob.
                    Vec3 loc = summonLocation(mob);
                    // The grunt gets the summoner's level, so its stats match the summoner's
                    // level.
                    CustomMobEntity summoned = CustomMobSpawnManager.spawnAt(
                            (ServerLevel) mob.level(), loc.x, loc.y, loc.z,
                            CustomMobType.SKELETON_GRUNT, mob.getMobLevel());
                    inheritOwnerTags(mob, summoned);
                    ServerLevel circleLevel = (ServerLevel) mob.level();
                    SummonCircleEntity circle =
                            new SummonCircleEntity(FoxEntities.SUMMON_CIRCLE.get(), circleLevel);
                    circle.moveTo(loc.x, loc.y, loc.z, 0, 0);
                    circleLevel.addFreshEntity(circle);
                }
                case POISON_ON_HIT -> {
                    // 64 is 8 blocks squared; out of range, the cast is skipped, but the cooldown
                    // set above still applies.
                    if (target == null || mob.distanceToSqr(target) > 64) return;
                    mob.triggerAbilityAnim();
                    // After the throw, a smoke cloud appears at the mob and a
                    // target still within 8 blocks is hurt and poisoned.
                    mob.scheduleDelayed(48, () -> {
                        if (!mob.isAlive()) return;
                        mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                                SoundEvents.WITCH_THROW, mob.getSoundSource(), 1.0F, 1.0F);
                        SmokeCloudEntity smoke =
                                new SmokeCloudEntity(FoxEntities.SMOKE_CLOUD.get(),
                                        (ServerLevel) mob.level());
                        smoke.moveTo(mob.getX(), mob.getY(), mob.getZ(), 0, 0);
                        ((ServerLevel) mob.level()).addFreshEntity(smoke);
                        // Checked again when the cloud appears, measured from the mob, so a target
                        // that moved away beyond 8 blocks escapes.
                        if (target.isAlive() && mob.distanceToSqr(target) <= 64) {
                            target.hurt(mob.damageSources().mobAttack(mob),
                                    (float) type.getDamage());
                            target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
                        }
                    });
                    // Returns so the ability animation played above is not triggered a second time
                    // at the end of start.
                    return;
                }
                case SPELL_CAST -> {
                    // Marks the ground under the target; a target still near
                    // the mark when it triggers is hurt and frozen.
                    double range = effectiveFollowRange(type, mob.getMobLevel());
                    double rangeSqr = range * range;
                    // Out of range, nothing is scheduled, but the animation at the end of start
                    // still plays.
                    boolean inRange = target != null && mob.distanceToSqr(target) <= rangeSqr;
                    if (inRange) {
                        // ~3.5 s of preparation before the mark appears.
                        mob.scheduleDelayed(70, () -> {
                            // Checked again when the mark would appear; if the target has moved
                            // beyond range or died, the whole cast is dropped.
                            if (!mob.isAlive() || !target.isAlive()
                                    || mob.distanceToSqr(target) > rangeSqr) return;
                            // Ice mark on the ground at the target.
                            SpellVfxEntity vfx =
                                    new SpellVfxEntity(FoxEntities.SPELL_VFX.get(),
                                            (ServerLevel) mob.level());
                            vfx.setVfxId("ice");
                            // The mark's position is captured now, so the later check measures
                            // from where the target stood, not from where it moves.
                            double vfxX = target.getX();
                            double vfxY = target.getY();
                            double vfxZ = target.getZ();
                            vfx.moveTo(vfxX, vfxY, vfxZ, 0, 0);
                            ((ServerLevel) mob.level()).addFreshEntity(vfx);
                            // ~1.65 s dodge window.
                            mob.scheduleDelayed(33, () -> {
                                // Runs one drain after the mark, as a nested action, then waits
                                // its 33 ticks.
                                if (!target.isAlive()) return;
                                double distSqr = target.distanceToSqr(vfxX, vfxY, vfxZ);
                                // 6.25 is 2.5 squared: a target more than 2.5 blocks from the mark
                                // takes nothing.
                                if (distSqr > 6.25) return; // 2.5 blocks: escaped
                                mob.level().playSound(null, vfxX, vfxY, vfxZ,
                                        SoundEvents.GLASS_BREAK, mob.getSoundSource(),
                                        1.0F, 1.4F);
                                target.hurt(mob.damageSources().mobAttack(mob),
                                        (float) type.getDamage());
                                // Only players are passed to FreezeManager; other targets are only
                                // hurt.
                                if (target instanceof ServerPlayer sp) {
                                    FreezeManager.freeze(sp, 97);
                                }
                            });
                        });
                    }
                }
                // The self-buffs last 100 ticks at amplifier 0, and after the switch they also
                // play the ability animation.
                case SELF_BUFF_RESISTANCE -> mob.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, 100, 0));
                case SELF_BUFF_SPEED -> mob.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SPEED, 100, 0));
                case ROOTED_ATTACK -> {
                    // Uses the type's base follow range without level growth, unlike the spell's
                    // range.
                    double range = type.getFollowRange();
                    if (target == null || mob.distanceToSqr(target) > range * range) return;
                    // Rooted mobs play their attack clip, not the ability clip, and return before
                    // the end-of-method trigger.
                    mob.triggerAttackAnim();
                    // The hit comes 25 ticks later and only if the target is still within the same
                    // range then.
                    mob.scheduleDelayed(ROOTED_ATTACK_HIT_DELAY_TICKS, () -> {
                        if (mob.isAlive() && target.isAlive()
                                && mob.distanceToSqr(target) <= range * range) {
                            target.hurt(mob.damageSources().mobAttack(mob),
                                    (float) type.getDamage());
                        }
                    });
                    return;
                }
                // Abilities without a case here still play the ability animation below.
                default -> { }
            }
            // Ability animation for the remaining abilities.
            mob.triggerAbilityAnim();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick makes activeTicks and the facing updates count real ticks.
            return true;
        }
    }

    /**
     * Melee attacker with its own cadence: one hit every N ticks instead of
     * vanilla's pace. Damage is delayed by
     * {@link CustomMobEntity#MELEE_HIT_DELAY_TICKS} in {@link CustomMobEntity#doHurtTarget}.
     */
    private static final class TimedMeleeAttackGoal extends MeleeAttackGoal {

        /**
         * Extra ticks to wait after each swing, on top of the vanilla attack cooldown.
         */
        private final int intervalTicks;
        private int extraCooldown = 0;

        TimedMeleeAttackGoal(PathfinderMob mob, double speed,
                             boolean longMemory, int intervalTicks) {
            super(mob, speed, longMemory);
            this.intervalTicks = intervalTicks;
        }

        @Override
        protected void checkAndPerformAttack(LivingEntity target) {
            // After a swing sets 24, the next 24 calls only count down, so the next swing can come
            // no earlier than the 25th tick.
            if (extraCooldown > 0) { extraCooldown--; return; }
            // The vanilla check still applies, so the target must be in reach and the vanilla
            // cooldown must have elapsed.
            if (!canPerformAttack(target)) return;
            // The vanilla cooldown is also reset, so a swing needs both timers to have run out.
            resetAttackCooldown();
            extraCooldown = intervalTicks;
            mob.swing(InteractionHand.MAIN_HAND);
            // Damage is not dealt here; doHurtTarget plays the animation and queues the real hit.
            mob.doHurtTarget(target);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // "movement": loops walk or idle depending on whether the mob moves.
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            // Picks the walk or idle clip from the current type each time the controller is
            // evaluated, so a type change shows up at once.
            String key = state.isMoving() ? getMobType().getWalkAnim() : getMobType().getIdleAnim();
            // VINDICATOR elite: target variants while aggressive.
            if (getMobType().elite() == CustomMobType.ELITE_VINDICATOR && isAggressive()) {
                // Only the vindicator elite swaps in target variants, and only while it is
                // aggressive.
                key = state.isMoving() ? "walk_target" : "idle_target";
            }
            // Loops the chosen clip; the 5-tick transition blends walk and idle changes.
            return state.setAndContinue(RawAnimation.begin().thenLoop(key));
        }));

        // "action": plays clips triggered from the server and stops otherwise.
        // Clips the type doesn't define fall back to the idle animation.
        AnimationController<CustomMobEntity> action = new AnimationController<>(this, "action", 4, state ->
                state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE
                        : PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().then(
                        getMobType().getAttackAnim() != null ? getMobType().getAttackAnim() : getMobType().getIdleAnim(),
                        Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("attack2", RawAnimation.begin().then(
                        getMobType().getAttackAnim2() != null ? getMobType().getAttackAnim2()
                                : (getMobType().getAttackAnim() != null ? getMobType().getAttackAnim() : getMobType().getIdleAnim()),
                        Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("ability", RawAnimation.begin().then(
                        getMobType().getAbilityAnim() != null ? getMobType().getAbilityAnim() : getMobType().getIdleAnim(),
                        Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("spawn", RawAnimation.begin().then(
                        getMobType().getSpawnAnim() != null ? getMobType().getSpawnAnim() : getMobType().getIdleAnim(),
                        Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin().then("death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations();
        // Special elite clips: one triggerable per mapped elite animation.
        for (int i = 0; i < 8; i++) {
            // Registers elite_0 to elite_7, matching triggerEliteClip; slots with no mapped clip
            // play idle instead.
            String clipName = EliteAbilities.clipAt(getMobType(), i);
            action.triggerableAnim("elite_" + i, RawAnimation.begin().then(
                    clipName != null ? clipName : getMobType().getIdleAnim(),
                    Animation.LoopType.PLAY_ONCE));
        }
        // The action controller sits beside movement, so triggered clips play over the walk or
        // idle loop until they finish.
        controllers.add(action);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Always the same cache instance created with the entity.
        return this.cache;
    }

    // --- Synced data and persistence ------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The defaults match what getMobType and getMobLevel return before setMobType is first
        // called.
        builder.define(DATA_MOB_TYPE, CustomMobType.SKELETON_GRUNT.id());
        builder.define(DATA_MOB_LEVEL, 1);
        builder.define(DATA_PARTS, 0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only type id and level are written; stats and goals are rebuilt from them on load.
        tag.putString("CustomMobType", getMobType().id());
        tag.putInt("CustomMobLevel", getMobLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CustomMobType")) {
            // An unknown id leaves the mob as the default grunt with its stats from
            // createAttributes.
            CustomMobType t = CustomMobType.byId(tag.getString("CustomMobType"));
            // Data without a level loads at level 1.
            int lvl = tag.contains("CustomMobLevel") ? tag.getInt("CustomMobLevel") : 1;
            if (t != null) {
                // super has already loaded the saved attributes and health;
                // setMobType() resets them to the type's values, so remember
                // them and restore them if the tag held saved attributes.
                boolean saved = tag.contains("attributes");
                // Follow range is not captured, so it always comes back as the type's value for
                // the loaded level.
                AttributeInstance mh = getAttribute(Attributes.MAX_HEALTH);
                AttributeInstance ad = getAttribute(Attributes.ATTACK_DAMAGE);
                AttributeInstance sp = getAttribute(Attributes.MOVEMENT_SPEED);
                // A missing attribute stores 0, which skips the max-health restore below.
                double mh0 = mh != null ? mh.getBaseValue() : 0;
                double ad0 = ad != null ? ad.getBaseValue() : 0;
                double sp0 = sp != null ? sp.getBaseValue() : 0;
                float health = getHealth();
                // This rebuilds goals and tags, but also resets health and the three attributes to
                // the type's defaults.
                setMobType(t, lvl); // type, level and type stats
                if (saved) {        // restore the saved attributes and health
                    // A saved max health of 0 or below is ignored, so the type value stays.
                    if (mh != null && mh0 > 0) mh.setBaseValue(mh0);
                    if (ad != null) ad.setBaseValue(ad0);
                    if (sp != null) sp.setBaseValue(sp0);
                    // Only a positive saved health is restored, so loading never sets a live mob
                    // to 0.
                    if (tag.contains("Health") && health > 0) setHealth(health);
                }
            }
        }
    }
}
