/*
 * Defines a family of underwater mobs built on one base. The base syncs a variant index to
 * clients, saves it under the "Variant" key and rolls it uniformly at spawn. It uses that index to
 * pick both a texture and a display label from per-species parallel arrays. Movement uses
 * water-only path navigation, smooth swim controls built from each species' turn speed and water
 * speed, and a damped travel step. Each nested class sets its model name, variants, group size and
 * attributes, and adds its own goals or per-tick behaviour where it needs them. Hunters target
 * swimming players inside a per-species radius and trigger a bite animation on each outgoing hit,
 * which the eel extends with slowness and sparks.
 */
package com.dornetor.mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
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
 * Vie marine (poissons, raie, méduse, requin, baleine, tortue…).
 * Base = <b>navigation 3D</b> ({@link WaterBoundPathNavigation} + contrôles de nage) pour
 * les déplacements sous l'eau. Modèle et texture : cf. {@link #model()} / {@link #texture()}.
 *
 * <p>Le comportement dépend du <b>type</b> (sous-classes statiques ci-dessous) :
 * bancs de poissons (sardine, thon), grande raie (manta), méduse qui pique, baleine, et
 * chasseurs (requin, barracuda, murène, anguille électrique) qui poursuivent les nageurs
 * proches avec une aire d'affût (flair) propre.
 */
public abstract class SeaCreatureEntity extends WaterAnimal implements GeoEntity, SeaSkin {

    /** Index de la sous-espèce/variante. */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(SeaCreatureEntity.class, EntityDataSerializers.INT);

    /**
     * One GeckoLib cache per instance, handed back by getAnimatableInstanceCache so the library
     * can keep this entity's controller state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The two species values feed straight into the move control. turnSpeed is its yaw turn rate
     * and waterSpeed its speed multiplier in water, so a Sardine (20, 0.06) turns and swims far
     * faster than a Jellyfish (2, 0.01).
     */
    protected SeaCreatureEntity(EntityType<? extends WaterAnimal> type, Level level,
                                int turnSpeed, float waterSpeed) {
        super(type, level);
        // Contrôles de nage : pitch max 85, vitesse de rotation et vitesse dans l'eau propres à l'espèce.
        this.moveControl = new SmoothSwimmingMoveControl(this, 85, turnSpeed, waterSpeed, 0.1F, true);
        // The look control's 10 is the maximum head-turn step per tick passed to
        // SmoothSwimmingLookControl.
        this.lookControl = new SmoothSwimmingLookControl(this, 10);
    }

    /** Modèle GeckoLib propre à cette espèce. */
    public abstract String model();

    /** Textures par sous-espèce (indexées par la variante). */
    public abstract String[] variants();

    /** Libellés FR des sous-espèces, parallèles à {@link #variants()}. */
    protected abstract String[] variantNames();

    /**
     * floorMod keeps any stored index in range even if it is negative or larger than the array,
     * for example 5 with two textures gives 1, and -1 gives 1. variants() builds a new array on
     * every call, and it must never be empty or floorMod divides by zero.
     */
    @Override
    public String texture() {
        // Variante normalisée dans la plage.
        return variants()[Math.floorMod(entityData.get(DATA_VARIANT), variants().length)];
    }

    /** Nom de la sous-espèce, pour que l'étiquette de nom ne mente pas (requin gris ≠ tigre). */
    protected net.minecraft.network.chat.Component getTypeName() {
        // The index is reduced modulo variants().length, not variantNames().length. The two arrays
        // must therefore have the same length, or the label can point past the end of
        // variantNames().
        return net.minecraft.network.chat.Component.literal(
                variantNames()[Math.floorMod(entityData.get(DATA_VARIANT), variants().length)]);
    }

    /**
     * The variant key has to be registered here with default 0 before any get or set on
     * entityData, since texture and getTypeName read it during rendering.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VARIANT, 0);
    }

    /**
     * Persists the raw index as stored, so a world reloads the same sub-species without rolling it
     * again.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", entityData.get(DATA_VARIANT));
    }

    /**
     * When the tag has no "Variant" key, the current synced value is kept, which for a freshly
     * built entity is the default 0.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Variant")) {
            entityData.set(DATA_VARIANT, tag.getInt("Variant"));
        }
    }

    /**
     * Runs only for natural or command spawns, not when an entity is loaded from disk, so a saved
     * variant is never overwritten. The roll happens before the parent call so the value is
     * already set when the spawn data is finished.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance diff,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Sous-espèce tirée au hasard, de façon uniforme.
        entityData.set(DATA_VARIANT, this.random.nextInt(variants().length));
        return super.finalizeSpawn(level, diff, reason, data);
    }

    /*
     * IA de base de tout ce qui nage : un seul comportement de nage 3D, dont le rythme est
     * redéfini par certaines espèces.
     */
    protected void registerGoals() {
        // Priority 4 leaves room for more urgent goals that subclasses register at lower numbers.
        // Speed 1.0 is relative to the movement-speed attribute, and 30 is the random-swim
        // interval, where a larger value means rarer new wander targets.
        this.goalSelector.addGoal(4, new RandomSwimmingGoal(this, 1.0D, 30));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Navigation 3D dédiée à l'eau.
        return new WaterBoundPathNavigation(this, level);
    }

    /**
     * Scaling the motion by 0.9 on every tick acts as water drag: with no fresh input, a speed of
     * 1.0 falls to 0.9, then 0.81, and so on. Without it the creature would keep its momentum
     * forever. The local-instance check means the motion is only computed where this side owns the
     * movement.
     */
    @Override
    public void travel(Vec3 input) {
        // Dans l'eau : avance selon l'entrée de moveControl, avec amortissement de la vitesse.
        // Hors de l'eau, comportement inchangé.
        if (this.isControlledByLocalInstance() && this.isInWater()) {
            this.moveRelative(this.getSpeed(), input);
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().scale(0.9D));
        } else {
            super.travel(input);
        }
    }

    /**
     * Returning true for any distance lets the game drop unnamed creatures under its usual despawn
     * rules, while a name tag keeps one for good.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        // Peut disparaître au loin tant qu'il n'est pas nommé.
        return !this.hasCustomName();
    }

    /**
     * Contrôleur de nage en boucle (4 ticks de transition) et, si l'espèce a une anim
     * d'attaque, un contrôleur « attack » dont l'anim « bite » est déclenchée dans
     * {@link #doHurtTarget} côté chasseurs.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The swim animation name is built from model(), so a model "shark" expects
        // "animation.shark.swim" in its animation file, and it always loops.
        RawAnimation swim = RawAnimation.begin().thenLoop("animation." + model() + ".swim");
        controllers.add(new AnimationController<>(this, "swim", 4, state -> state.setAndContinue(swim)));
        // attackAnim() is read once, at registration, so only subclasses that override it to a
        // non-null name get the "attack" controller. That controller plays only while a triggered
        // animation runs and otherwise stops. Hunter uses "bite", giving "animation.<model>.bite",
        // and triggers it by the name "bite" from doHurtTarget.
        if (attackAnim() != null) {
            controllers.add(new AnimationController<>(this, "attack", 0, state ->
                    state.getController().isPlayingTriggeredAnimation()
                            ? PlayState.CONTINUE : PlayState.STOP)
                    .triggerableAnim("bite", RawAnimation.begin().thenPlay(
                            "animation." + model() + "." + attackAnim())));
        }
    }

    /** Nom de l'anim de morsure/coup (déclenchée à chaque hit sortant) ; null = pas d'attaque
     *  animée. */
    protected String attackAnim() { return null; }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Must return the same cache every time; it is created once per instance in the field
        // above.
        return cache;
    }

    // ─── Bancs de petits poissons (sardine → dorade) ──────────────────────────────────────────

    public static class Sardine extends SeaCreatureEntity {
        public Sardine(EntityType<? extends WaterAnimal> type, Level level) {
            // Fast turning (20) and the highest water speed (0.06) for small schooling fish.
            super(type, level, 20, 0.06F);
        }
        @Override public String model() { return "sardine"; }
        @Override public String[] variants() {
            return new String[]{"sardine", "dorade"};
        }
        @Override protected String[] variantNames() { return new String[]{"Sardine", "Dorade"}; }
        /**
         * Up to 10 may spawn together, the largest group of any species here.
         */
        @Override public int getMaxSpawnClusterSize() { return 10; }
        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0D)
                    .add(Attributes.MOVEMENT_SPEED, 1.4D);
        }
    }

    // ─── Raie manta (grande, lente) ───────────────────────────────────────────────────────────

    public static class Manta extends SeaCreatureEntity {
        public Manta(EntityType<? extends WaterAnimal> type, Level level) {
            // Low turn rate (4) and water speed (0.025) give the ray its wide, slow turns.
            super(type, level, 4, 0.025F);
        }
        @Override public String model() { return "manta"; }
        @Override public String[] variants() {
            return new String[]{"manta", "tachetee"};
        }
        @Override protected String[] variantNames() { return new String[]{"Raie manta", "Raie tachetée"}; }
        @Override public int getMaxSpawnClusterSize() { return 2; }
        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 30.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.9D);
        }
    }

    // ─── Méduse ───────────────────────────────────────────────────────────────────────────────

    /**
     * Méduse : dérive lentement et pique les joueurs à son contact (dégâts légers + poison).
     */
    public static class Jellyfish extends SeaCreatureEntity {
        /**
         * Counts down ticks until the next sting, kept on the server only. It is not saved, so it
         * restarts at 0 after a reload.
         */
        private int stingCooldown;

        public Jellyfish(EntityType<? extends WaterAnimal> type, Level level) {
            // The slowest swim setup here (2, 0.01), which matches drifting.
            super(type, level, 2, 0.01F);
        }
        @Override public String model() { return "jellyfish"; }
        @Override public String[] variants() {
            return new String[]{"rose", "bleue"};
        }
        @Override protected String[] variantNames() { return new String[]{"Méduse rose", "Méduse bleue"}; }
        @Override public int getMaxSpawnClusterSize() { return 5; }

        @Override
        protected void registerGoals() {
            // Half speed and an interval of 80 make wander targets rarer than the base 30, so the
            // jellyfish mostly drifts.
            this.goalSelector.addGoal(4, new RandomSwimmingGoal(this, 0.5D, 80));
        }

        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 6.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.4D);
        }

        /** Piqûre : à portée, un mini-poison — dissuasion, pas mort-garantie. */
        @Override
        public void aiStep() {
            super.aiStep();
            // Stinging runs on the server only, so damage and poison are never applied twice.
            if (level().isClientSide) return;
            // While on cooldown the tick only decrements. After a sting, the next 30 ticks skip
            // the check, and players can be stung again on the tick after that.
            if (stingCooldown > 0) { stingCooldown--; return; }
            // The bounding box is grown by 0.15 blocks per side, so a player must almost touch the
            // jellyfish. Every eligible player in range is stung on the same tick before the
            // cooldown takes effect.
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(0.15D))) {
                if (p.isCreative() || p.isSpectator()) continue;
                p.hurt(damageSources().mobAttack(this), 2.0F);
                // Poison at amplifier 0 (level I) for 80 ticks, on top of the 2 damage.
                p.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.POISON, 80, 0));
                // The cooldown is set inside the loop, so it is only armed when at least one
                // player was actually stung.
                stingCooldown = 30;
            }
        }
    }

    // ─── Chasseurs (requin / barracuda / murène / anguille électrique) ────────────────────────

    /** Base des poissons prédateurs : poursuivent les nageurs proches avec une aire d'affût. */
    public abstract static class Hunter extends SeaCreatureEntity {
        /**
         * Passes the per-species turn and speed through unchanged; Hunter itself adds no extra
         * state.
         */
        protected Hunter(EntityType<? extends WaterAnimal> type, Level level, int turn, float speed) {
            super(type, level, turn, speed);
        }

        /**
         * Turns on the "attack" animation controller for every hunter.
         */
        @Override protected String attackAnim() { return "bite"; }

        /** Aire d'affût (blocs) : à l'intérieur, la bête vous a flairé. */
        protected double flair() { return 16.0D; }

        /** Les sédentaires (murène, anguille) restent sur place au lieu de nager au hasard. */
        protected boolean roams() { return true; }

        @Override
        protected void registerGoals() {
            // Melee at priority 1 beats random swimming at priority 4. It charges at 1.6 times
            // base speed, and the true flag makes it keep chasing a target it cannot see.
            this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(
                    this, 1.6D, true));
            // Sedentary species get no wander goal at all, so without a target they stay where
            // they spawned.
            if (roams()) {
                this.goalSelector.addGoal(4,
                        new RandomSwimmingGoal(this, 1.0D, 40));
            }
            // Cible : joueurs dans l'eau, hors créatif/spectateur, dans l'aire d'affût.
            this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                    p -> p.isInWater() && !((Player) p).isCreative() && !p.isSpectator()
                            && p.distanceToSqr(this) < flair() * flair()));
        }

        @Override
        public void aiStep() {
            super.aiStep();
            // Target dropping runs only on the server, where goals and targets are handled.
            if (level().isClientSide) return;
            // Décrocher si la proie sort de l'eau ou s'éloigne au-delà du double de l'aire d'affût.
            if (getTarget() != null
                    && (!getTarget().isInWater()
                            || getTarget().distanceToSqr(this) > flair() * flair() * 4.0D)) {
                setTarget(null);
            }
        }

        @Override
        public boolean doHurtTarget(Entity target) {
            // The animation is triggered before the damage roll, so it plays even when the hit
            // fails.
            triggerAnim("attack", "bite");
            return super.doHurtTarget(target);
        }
    }

    /** Requin (gris/tigre). Solitaire. */
    public static class Shark extends Hunter {
        /**
         * Turn 6 and speed 0.04: slower to turn than a barracuda but faster than the sedentary
         * hunters.
         */
        public Shark(EntityType<? extends WaterAnimal> type, Level level) { super(type, level, 6, 0.04F); }
        @Override public String model() { return "shark"; }
        @Override public String[] variants() {
            return new String[]{"gris", "tigre"};
        }
        @Override protected String[] variantNames() { return new String[]{"Requin gris", "Requin-tigre"}; }
        /**
         * A single shark per spawn attempt.
         */
        @Override public int getMaxSpawnClusterSize() { return 1; }
        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 30.0D)
                    .add(Attributes.MOVEMENT_SPEED, 1.2D)
                    .add(Attributes.ATTACK_DAMAGE, 6.0D)
                    .add(Attributes.FOLLOW_RANGE, 24.0D);
        }
    }

    /** Barracuda : rapide, en banc de trois au plus. */
    public static class Barracuda extends Hunter {
        public Barracuda(EntityType<? extends WaterAnimal> type, Level level) { super(type, level, 12, 0.05F); }
        @Override public String model() { return "barracuda"; }
        @Override public String[] variants() {
            return new String[]{"argent", "raye"};
        }
        @Override protected String[] variantNames() { return new String[]{"Barracuda", "Barracuda rayé"}; }
        /**
         * Narrower detection (10 blocks) than the shark's default 16, so it lets go beyond 20.
         */
        @Override protected double flair() { return 10.0D; }
        @Override public int getMaxSpawnClusterSize() { return 3; }
        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 12.0D)
                    .add(Attributes.MOVEMENT_SPEED, 1.4D)
                    .add(Attributes.ATTACK_DAMAGE, 3.0D)
                    .add(Attributes.FOLLOW_RANGE, 16.0D);
        }
    }

    /** Murène : sédentaire, mord si on s'approche trop (aire d'affût minuscule). */
    public static class Moray extends Hunter {
        public Moray(EntityType<? extends WaterAnimal> type, Level level) { super(type, level, 8, 0.03F); }
        @Override public String model() { return "moray"; }
        @Override public String[] variants() {
            return new String[]{"verte", "tachetee"};
        }
        @Override protected String[] variantNames() { return new String[]{"Murène verte", "Murène tachetée"}; }
        @Override protected double flair() { return 3.5D; }
        /**
         * Together with the 3.5-block radius, it waits and bites only players who come right up to
         * it.
         */
        @Override protected boolean roams() { return false; }
        @Override public int getMaxSpawnClusterSize() { return 1; }
        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 14.0D)
                    .add(Attributes.MOVEMENT_SPEED, 1.0D)
                    .add(Attributes.ATTACK_DAMAGE, 4.0D)
                    .add(Attributes.FOLLOW_RANGE, 6.0D);
        }
    }

    /** Anguille électrique : chaque morsure réussie ralentit la victime dans une gerbe d'étincelles. */
    public static class ElectricEel extends Hunter {
        public ElectricEel(EntityType<? extends WaterAnimal> type, Level level) { super(type, level, 8, 0.03F); }
        @Override public String model() { return "electric_eel"; }
        @Override public String[] variants() {
            return new String[]{"anguille", "doree"};
        }
        @Override protected String[] variantNames() { return new String[]{"Anguille électrique", "Anguille électrique dorée"}; }
        /**
         * Detection 5 blocks, lets go beyond 10; it stays in place like the moray.
         */
        @Override protected double flair() { return 5.0D; }
        @Override protected boolean roams() { return false; }
        @Override public int getMaxSpawnClusterSize() { return 1; }

        /** Décharge : lenteur III pendant 50 ticks, étincelles et son de piqûre. */
        @Override
        public boolean doHurtTarget(Entity target) {
            // The parent call first triggers the bite animation and deals the melee damage. The
            // extra effects follow only if that hit landed and the target is a living entity.
            boolean hit = super.doHurtTarget(target);
            if (hit && target instanceof net.minecraft.world.entity.LivingEntity living) {
                // Amplifier 2 means Slowness III, for 50 ticks, which is 2.5 seconds.
                living.addEffect(new MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 50, 2));
                // Particles are sent from the server so nearby clients see them: 24 sparks about a
                // block above the target's feet, spread 0.5/0.6/0.5, with speed 0.2.
                if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                            target.getX(), target.getY() + 1.0D, target.getZ(),
                            24, 0.5D, 0.6D, 0.5D, 0.2D);
                }
                // Pitch 0.5 plays the sound an octave lower than normal.
                playSound(net.minecraft.sounds.SoundEvents.BEE_STING, 1.0F, 0.5F);
            }
            return hit;
        }

        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 12.0D)
                    .add(Attributes.MOVEMENT_SPEED, 1.0D)
                    .add(Attributes.ATTACK_DAMAGE, 3.0D)
                    .add(Attributes.FOLLOW_RANGE, 8.0D);
        }
    }

    // ─── Baleine (vaste, lente, souffle) ──────────────────────────────────────────────────────

    public static class Whale extends SeaCreatureEntity {
        public Whale(EntityType<? extends WaterAnimal> type, Level level) {
            // Very slow turning and swimming (2, 0.015) for its size.
            super(type, level, 2, 0.015F);
        }
        @Override public String model() { return "whale"; }
        @Override public String[] variants() {
            return new String[]{"bleue", "bosse"};
        }
        @Override protected String[] variantNames() { return new String[]{"Baleine bleue", "Baleine à bosse"}; }
        @Override public int getMaxSpawnClusterSize() { return 1; }
        @Override
        protected void registerGoals() {
            // Speed 0.6 with an interval of 20 picks new wander targets more often than the base
            // goal, but reaches them slowly.
            this.goalSelector.addGoal(4, new RandomSwimmingGoal(this, 0.6D, 20));
        }
        /**
         * It cannot be pushed by other entities; 1.0 knockback resistance also cancels knockback
         * from hits.
         */
        @Override public boolean isPushable() { return false; }

        /** Souffle (côté client, toutes les 160 ticks) : jet de vapeur, éclaboussures et bruit
         *  d'eau, seulement près de la surface. */
        @Override
        public void tick() {
            super.tick();
            // Runs only on the client, and only on ticks where tickCount mod 160 equals 37, which
            // is once every 160 ticks, or 8 seconds.
            if (!level().isClientSide || tickCount % 160 != 37) return;
            double sea = level().getSeaLevel();
            // The top of the hitbox must be no more than 4 blocks below sea level. With sea level
            // 63, getY() + height has to reach at least 59.
            if (getY() + getBbHeight() < sea - 4.0D) return; // trop bas pour souffler
            // The spout point is 2.4 blocks ahead along the look direction, at the top of the
            // body.
            net.minecraft.world.phys.Vec3 at = position()
                    .add(getLookAngle().scale(2.4D)).add(0, getBbHeight(), 0);
            // Forty cloud particles rise from at least sea level, since Math.max lifts the point
            // if the body is deeper, with upward speed between 0.35 and 0.6 and small sideways
            // drift.
            for (int i = 0; i < 40; i++) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        at.x + (random.nextDouble() - 0.5D) * 0.6D, Math.max(at.y, sea),
                        at.z + (random.nextDouble() - 0.5D) * 0.6D,
                        (random.nextDouble() - 0.5D) * 0.08D, 0.35D + random.nextDouble() * 0.25D,
                        (random.nextDouble() - 0.5D) * 0.08D);
            }
            // Thirty splash particles half a block higher, spread up to ±0.5 blocks sideways.
            for (int i = 0; i < 30; i++) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.SPLASH,
                        at.x + (random.nextDouble() - 0.5D), Math.max(at.y, sea) + 0.5D,
                        at.z + (random.nextDouble() - 0.5D), 0, 0.6D, 0);
            }
            // A local sound on this client at the surface above the spout: volume 2 and pitch 0.4,
            // which makes it low and loud.
            level().playLocalSound(at.x, sea, at.z, net.minecraft.sounds.SoundEvents.GENERIC_SPLASH,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 2.0F, 0.4F, false);
        }

        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.5D)
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        }
    }

    // ─── Thon / bonite (rapide, banc) ─────────────────────────────────────────────────────────

    public static class Tuna extends SeaCreatureEntity {
        public Tuna(EntityType<? extends WaterAnimal> type, Level level) {
            // Same swim setup as the barracuda (12, 0.05), with no hunting.
            super(type, level, 12, 0.05F);
        }
        @Override public String model() { return "tuna"; }
        @Override public String[] variants() {
            return new String[]{"thon", "bonite"};
        }
        @Override protected String[] variantNames() { return new String[]{"Thon rouge", "Bonite"}; }
        /**
         * Schools of up to 6.
         */
        @Override public int getMaxSpawnClusterSize() { return 6; }
        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 6.0D)
                    .add(Attributes.MOVEMENT_SPEED, 1.3D);
        }
    }

    // ─── Poisson-lanterne (profondeurs) ───────────────────────────────────────────────────────

    /**
     * Poisson-lanterne : ne naît que dans les profondeurs (cf. {@link #checkDeep}).
     */
    public static class Anglerfish extends SeaCreatureEntity {
        public Anglerfish(EntityType<? extends WaterAnimal> type, Level level) {
            super(type, level, 4, 0.02F);
        }
        @Override public String model() { return "anglerfish"; }
        @Override public String[] variants() {
            return new String[]{"abysses", "pale"};
        }
        @Override protected String[] variantNames() { return new String[]{"Poisson-lanterne", "Poisson-lanterne pâle"}; }
        @Override public int getMaxSpawnClusterSize() { return 2; }

        @Override
        protected void registerGoals() {
            // Slow (0.6) and rarely picks new wander targets (interval 60).
            this.goalSelector.addGoal(4, new RandomSwimmingGoal(this, 0.6D, 60));
        }

        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.6D);
        }

        /** Naît UNIQUEMENT dans l'eau, plus de 18 blocs sous le niveau de la mer. */
        public static boolean checkDeep(
                net.minecraft.world.entity.EntityType<? extends WaterAnimal> type,
                net.minecraft.world.level.ServerLevelAccessor level,
                net.minecraft.world.entity.MobSpawnType reason,
                net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
            // Accepts only positions more than 18 blocks below sea level whose fluid is water.
            // With sea level 63, y must be 44 or lower, so y 45 fails. The type, reason and random
            // arguments are ignored.
            return pos.getY() < level.getSeaLevel() - 18
                    && level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
        }
    }

    // ─── Tortue marine (trapue, lente) ────────────────────────────────────────────────────────

    public static class SeaTurtle extends SeaCreatureEntity {
        public SeaTurtle(EntityType<? extends WaterAnimal> type, Level level) {
            // Turn 3 and speed 0.02, close to the anglerfish.
            super(type, level, 3, 0.02F);
        }
        @Override public String model() { return "sea_turtle"; }
        @Override public String[] variants() {
            return new String[]{"verte", "caouanne"};
        }
        @Override protected String[] variantNames() { return new String[]{"Tortue verte géante", "Caouanne géante"}; }
        @Override public int getMaxSpawnClusterSize() { return 1; }

        @Override
        protected void registerGoals() {
            // Speed 0.7, with new wander targets rarely picked (interval 60).
            this.goalSelector.addGoal(4, new RandomSwimmingGoal(this, 0.7D, 60));
        }

        public static AttributeSupplier.Builder createAttributes() {
            return WaterAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 40.0D)
                    .add(Attributes.MOVEMENT_SPEED, 0.7D);
        }
    }
}
