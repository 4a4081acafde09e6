/*
 * Defines an abstract base for beach mobs that keeps one synced integer variant index. The index
 * is picked at random in finalizeSpawn and saved under the "Variant" tag, and both the texture
 * name and the display name are looked up from it by wrapping it modulo the variant count.
 * Subclasses supply the string tables plus the model and animation names. From these the base
 * builds amphibious navigation, a default flee-and-wander goal set and one GeckoLib "move"
 * controller. The nested subclasses then specialise it: some replace the goal set, the hermit crab
 * adds a synced hiding flag, the sea lion swaps in smooth swimming controls and its own water
 * travel, and the giant crab adds melee targeting, a triggered attack animation and a server boss
 * bar kept in step with its health and viewers.
 */
package com.dornetor.mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Créatures de la plage : crabes, bernard-l'ermite, étoiles de mer,
 * otaries et le crabe géant.
 *
 * <p>Toutes partagent la peau multi-variante, choisie au hasard à
 * l'apparition et sauvegardée.
 */
public abstract class ShoreCreatureEntity extends PathfinderMob implements GeoEntity, SeaSkin {

    /**
     * Synced variant index. It starts at 0 from defineSynchedData and is replaced only by
     * finalizeSpawn or by a saved tag, so an entity that gets neither shows the first variant.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(ShoreCreatureEntity.class, EntityDataSerializers.INT);

    /**
     * Per-entity GeckoLib animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Noms de variantes, utilisés comme texture. */
    public abstract String[] variants();
    /** Noms affichés, dans l'ordre de {@link #variants()}. */
    protected abstract String[] variantNames();
    /**
     * Suffix looped by the default move controller, combined as animation.<model>.<suffix>.
     */
    protected abstract String walkAnim();
    /** Cycle joué à l'arrêt ; {@code null} : le cycle de marche continue. */
    protected String idleAnim() { return null; }

    protected ShoreCreatureEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // A zero malus on water cells lets the pathfinder route through water like dry ground
        // instead of avoiding it, matching the amphibious navigation created below.
        this.setPathfindingMalus(PathType.WATER, 0.0F);
    }

    @Override
    public String texture() {
        // floorMod keeps any stored index inside the table, including a negative or oversized
        // value read from a save: with two variants, 5 maps to 1 and -1 also maps to 1.
        return variants()[Math.floorMod(entityData.get(DATA_VARIANT), variants().length)];
    }

    /** Nom de la variante. */
    protected Component getTypeName() {
        // Uses the same wrapped index as texture(), so the name pairs with the shown skin provided
        // both tables list variants in the same order and have the same length.
        return Component.literal(variantNames()[Math.floorMod(entityData.get(DATA_VARIANT), variants().length)]);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default 0 until a spawn or a load sets it; the key has to be defined here before any get
        // or set touches it.
        builder.define(DATA_VARIANT, 0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stores the raw index; texture() and getTypeName() wrap it on read, so no range check is
        // needed here.
        tag.putInt("Variant", entityData.get(DATA_VARIANT));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Variant leaves the current value, 0 unless already set, untouched.
        if (tag.contains("Variant")) entityData.set(DATA_VARIANT, tag.getInt("Variant"));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor lvl, DifficultyInstance diff,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Picks uniformly in [0, length) before calling the superclass, so anything the superclass
        // spawn logic does already sees the chosen skin.
        entityData.set(DATA_VARIANT, random.nextInt(variants().length));
        return super.finalizeSpawn(lvl, diff, reason, data);
    }

    /** Marcheuse + nageuse : sort de l'eau sur la plage. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        // Amphibious navigation plans over both land and water, which lets these creatures walk
        // out of the sea onto the beach.
        return new AmphibiousPathNavigation(this, level);
    }

    /** Un crabe n'est pas emporté par le courant. */
    @Override
    public boolean isPushedByFluid() {
        // Returning false stops water currents from adding to this mob's motion.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // A named mob is kept when players move away; an unnamed one may be despawned by the usual
        // distance rules.
        return !hasCustomName();
    }

    // ---- IA commune ----------------------------------------------------

    @Override
    protected void registerGoals() {
        // Lower priority numbers win, so panic at 1.5x speed preempts strolling and looking
        // whenever it applies.
        goalSelector.addGoal(1, new PanicGoal(this, 1.5D));
        // Strolls at base speed; the 60 interval sets how rarely a new stroll starts while idle.
        goalSelector.addGoal(5, new RandomStrollGoal(this, 1.0D, 60));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 5.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    // ---- Animation commune ---------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Built once at registration; for a crab this gives animation.crab.walk.
        RawAnimation walk = RawAnimation.begin().thenLoop("animation." + model() + "." + walkAnim());
        // A null idle makes the controller keep looping walk even while standing still.
        RawAnimation idle = idleAnim() == null ? null
                : RawAnimation.begin().thenLoop("animation." + model() + "." + idleAnim());
        // Blends over 4 ticks. The predicate plays walk when moving or when no idle exists, and
        // idle otherwise.
        controllers.add(new AnimationController<>(this, "move", 4,
                state -> state.isMoving() || idle == null ? state.setAndContinue(walk) : state.setAndContinue(idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Shared attribute builder that starts from the mob defaults and overrides only health and
     * speed; subclasses chain further attributes onto the returned builder.
     */
    protected static AttributeSupplier.Builder base(double hp, double speed) {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, hp)
                .add(Attributes.MOVEMENT_SPEED, speed);
    }

    /** Crabe : essaim de plage, fuit simplement. */
    public static class Crab extends ShoreCreatureEntity {
        public Crab(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

        @Override public String model() { return "crab"; }
        /**
         * Index 0 is rouge, which pairs with the first display name below.
         */
        @Override public String[] variants() { return new String[]{"rouge", "bleu"}; }
        @Override protected String[] variantNames() { return new String[]{"Crabe rouge", "Crabe bleu"}; }
        @Override protected String walkAnim() { return "walk"; }
        @Override protected String idleAnim() { return "idle"; }
        public int getMaxSpawnClusterSize() { return 4; }

        public static AttributeSupplier.Builder createAttributes() {
            // 6 health and 0.22 speed make it sturdier and faster than the hermit crab and the
            // starfish.
            return base(6.0D, 0.22D);
        }
    }

    /**
     * Se réfugie dans sa coquille quand un joueur s'approche sans être
     * accroupi, et cesse alors d'errer.
     */
    public static class HermitCrab extends ShoreCreatureEntity {
        /** Réfugié dans sa coquille (synchronisé pour l'animation). */
        private static final EntityDataAccessor<Boolean> DATA_HIDING =
                SynchedEntityData.defineId(HermitCrab.class, EntityDataSerializers.BOOLEAN);

        public HermitCrab(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

        @Override public String model() { return "hermit_crab"; }
        @Override public String[] variants() { return new String[]{"blanc", "rose"}; }
        @Override protected String[] variantNames() { return new String[]{"Bernard-l'ermite", "Bernard-l'ermite rose"}; }
        @Override protected String walkAnim() { return "walk"; }
        public int getMaxSpawnClusterSize() { return 3; }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            // Starts false; the server flips it in aiStep and clients read it to choose the hide
            // animation.
            builder.define(DATA_HIDING, false);
        }

        public static AttributeSupplier.Builder createAttributes() {
            return base(4.0D, 0.18D);
        }

        @Override
        protected void registerGoals() {
            // Replaces the base goals entirely, dropping panic and player-looking. Strolling uses
            // a longer 80 interval and is vetoed while hiding.
            goalSelector.addGoal(5, new RandomStrollGoal(this, 1.0D, 80) {
                @Override public boolean canUse() {
                    return !entityData.get(DATA_HIDING) && super.canUse();
                }
            });
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        }

        @Override
        public void aiStep() {
            super.aiStep();
            // Runs only on the server and only every fifth tick (tickCount 0, 5, 10 and so on),
            // which limits how often the player search runs.
            if (level().isClientSide || tickCount % 5 != 0) return;
            Player near = level().getNearestPlayer(getX(), getY(), getZ(), 3.0D,
                    e -> !e.isShiftKeyDown() && !e.isSpectator());
            // A sneaking or spectating player within 3 blocks does not cause hiding, and having no
            // player nearby ends it.
            boolean hide = near != null;
            // Writes only on a change, so the flag is not resynced at every check. Stopping
            // navigation when hiding begins halts a stroll already under way, because canUse only
            // blocks new ones.
            if (hide != entityData.get(DATA_HIDING)) {
                entityData.set(DATA_HIDING, hide);
                if (hide) getNavigation().stop();
            }
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            RawAnimation walk = RawAnimation.begin().thenLoop("animation.hermit_crab.walk");
            // Plays once and holds its last frame for as long as the flag stays set.
            RawAnimation hide = RawAnimation.begin().thenPlayAndHold("animation.hermit_crab.hide");
            // Hiding outranks movement; standing without hiding stops the controller, since this
            // subclass defines no idle cycle.
            controllers.add(new AnimationController<>(this, "move", 3, state -> {
                if (entityData.get(DATA_HIDING)) return state.setAndContinue(hide);
                if (state.isMoving()) return state.setAndContinue(walk);
                return PlayState.STOP;
            }));
        }
    }

    /** Étoile de mer : lente, errance contemplative. */
    public static class Starfish extends ShoreCreatureEntity {
        public Starfish(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

        @Override public String model() { return "starfish"; }
        @Override public String[] variants() { return new String[]{"orange", "violette"}; }
        @Override protected String[] variantNames() { return new String[]{"Étoile de mer", "Étoile de mer violette"}; }
        @Override protected String walkAnim() { return "crawl"; }
        public int getMaxSpawnClusterSize() { return 3; }

        @Override
        protected void registerGoals() {
            // A single stroll goal with a 200 interval, so the starfish never panics and starts
            // wandering far less often than the others.
            goalSelector.addGoal(5, new RandomStrollGoal(this, 1.0D, 200));
        }

        public static AttributeSupplier.Builder createAttributes() {
            // Speed 0.04 makes it crawl far slower than the other shore creatures, which range
            // from 0.18 to 0.24.
            return base(4.0D, 0.04D);
        }
    }

    /**
     * Otarie : marche sur la plage et nage avec un contrôle de nage lissé.
     */
    public static class SeaLion extends ShoreCreatureEntity {
        {
            // This instance initializer runs right after the superclass constructor and replaces
            // the default controls. The move control turns at most 85 degrees in yaw and 10 in
            // pitch, with speed factors of 0.10 in water and 0.5 outside and no gravity applied by
            // the control.
            this.moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.10F, 0.5F, false);
            this.lookControl = new SmoothSwimmingLookControl(this, 20);
        }

        public SeaLion(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }

        @Override public String model() { return "sea_lion"; }
        @Override public String[] variants() { return new String[]{"brune", "grise"}; }
        @Override protected String[] variantNames() { return new String[]{"Otarie", "Otarie grise"}; }
        @Override protected String walkAnim() { return "walk"; }
        @Override protected String idleAnim() { return "idle"; }
        public int getMaxSpawnClusterSize() { return 3; }

        @Override
        protected void registerGoals() {
            // Panics at 1.6x. Random swimming at priority 4 outranks land strolling at 5, so
            // swimming is preferred whenever it can run.
            goalSelector.addGoal(1, new PanicGoal(this, 1.6D));
            goalSelector.addGoal(4, new RandomSwimmingGoal(this, 1.0D, 30));
            goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8D, 80));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        }

        /**
         * Nage lissée dans l'eau, avec un freinage progressif ;
         * déplacement normal ailleurs.
         */
        @Override
        public void travel(Vec3 input) {
            // Only the side that simulates this entity takes the water branch. It applies input at
            // the current speed, moves, then keeps 90% of the velocity, so without input speed
            // decays per tick as 1, 0.9, 0.81 and so on; no gravity is added here.
            if (this.isControlledByLocalInstance() && this.isInWater()) {
                this.moveRelative(this.getSpeed(), input);
                this.move(MoverType.SELF, this.getDeltaMovement());
                this.setDeltaMovement(this.getDeltaMovement().scale(0.9D));
            } else {
                super.travel(input);
            }
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            RawAnimation walk = RawAnimation.begin().thenLoop("animation.sea_lion.walk");
            RawAnimation swim = RawAnimation.begin().thenLoop("animation.sea_lion.swim");
            RawAnimation idle = RawAnimation.begin().thenLoop("animation.sea_lion.idle");
            // Being in water outranks movement, so a sea lion in water plays swim even while
            // still.
            controllers.add(new AnimationController<>(this, "move", 4,
                    state -> state.setAndContinue(isInWater() ? swim : state.isMoving() ? walk : idle)));
        }

        public static AttributeSupplier.Builder createAttributes() {
            // 20 health, the sturdiest of the non-boss shore creatures.
            return base(20.0D, 0.20D);
        }
    }

    /**
     * Crabe géant : boss agressif avec barre de vie, qui attaque les
     * joueurs proches.
     */
    public static class GiantCrab extends ShoreCreatureEntity {

        /**
         * Server-side bar with a fixed title. Viewers are added and removed as they start and stop
         * tracking the crab, and its progress follows health.
         */
        private final ServerBossEvent bar = new ServerBossEvent(
                Component.literal("Crabe géant"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

        public GiantCrab(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
            // Experience dropped on death, set after super so that it replaces the inherited
            // value.
            this.xpReward = 40;
        }

        @Override public String model() { return "giant_crab"; }
        @Override public String[] variants() { return new String[]{"rouge", "titan"}; }
        @Override protected String[] variantNames() { return new String[]{"Crabe géant", "Crabe titan"}; }
        @Override protected String walkAnim() { return "walk"; }
        @Override protected String idleAnim() { return "idle"; }
        public int getMaxSpawnClusterSize() { return 1; }

        @Override
        public boolean removeWhenFarAway(double distance) {
            // Never despawns for distance, named or not, overriding the base rule.
            return false;
        }

        @Override
        protected void registerGoals() {
            // Chases at 1.3x and keeps pursuing even when it loses sight of the target.
            goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.3D, true));
            goalSelector.addGoal(5, new RandomStrollGoal(this, 0.8D, 60));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
            // Targeting order is whoever hurt it first, then the player goal below. That goal
            // checks at random intervals of about 10 ticks and needs line of sight but not a
            // reachable path.
            targetSelector.addGoal(1, new HurtByTargetGoal(this));
            // Riposte quand on le frappe, ou cible un joueur (hors créatif
            // et spectateur) à moins de 10 blocs.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                    (p) -> !((Player) p).isCreative() && !p.isSpectator()
                            && p.distanceToSqr(this) < 100.0D));
        }

        @Override
        public boolean doHurtTarget(Entity target) {
            // Fires the one-shot pinch before damage is applied, so it plays even when the
            // superclass reports no hit.
            this.triggerAnim("attack", "pinch");
            return super.doHurtTarget(target);
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Keeps the base move controller and adds a separate attack controller, so walking and
            // pinching can play at the same time.
            super.registerControllers(controllers);
            // Zero transition. It stays stopped until triggerAnim starts pinch, continues while
            // that plays, then stops again.
            controllers.add(new AnimationController<>(this, "attack", 0,
                    state -> state.getController().isPlayingTriggeredAnimation()
                            ? PlayState.CONTINUE
                            : PlayState.STOP)
                    .triggerableAnim("pinch", RawAnimation.begin().thenPlay("animation.giant_crab.attack")));
        }

        @Override
        protected void customServerAiStep() {
            super.customServerAiStep();
            // Health divided by max health gives the bar fraction, e.g. 40 of 80 shows half. It is
            // refreshed on every server AI step.
            this.bar.setProgress(this.getHealth() / this.getMaxHealth());
        }

        @Override
        public void startSeenByPlayer(ServerPlayer player) {
            super.startSeenByPlayer(player);
            // Ties bar visibility to entity tracking, so only players receiving this entity see
            // the bar.
            this.bar.addPlayer(player);
        }

        @Override
        public void stopSeenByPlayer(ServerPlayer player) {
            super.stopSeenByPlayer(player);
            this.bar.removePlayer(player);
        }

        @Override
        public void setCustomName(@Nullable Component name) {
            super.setCustomName(name);
            // A name tag renames the bar as well; clearing the name keeps the last title.
            if (name != null) this.bar.setName(name);
        }

        public static AttributeSupplier.Builder createAttributes() {
            // Builds on 80 health and 0.24 speed, adding damage, armor, 0.8 knockback resistance
            // and a 20-block follow range that exceeds the 10-block targeting filter.
            return base(80.0D, 0.24D)
                    .add(Attributes.ATTACK_DAMAGE, 8.0D)
                    .add(Attributes.ARMOR, 8.0D)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                    .add(Attributes.FOLLOW_RANGE, 20.0D);
        }
    }
}
