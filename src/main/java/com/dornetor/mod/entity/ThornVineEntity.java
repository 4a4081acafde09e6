/*
 * A stationary monster that whips the nearest survival player below it, after a windup, and
 * withers once a fixed number of hits have landed. All server logic runs in aiStep, one branch per
 * tick. A lash in progress counts lashTicks down to the impact; otherwise the cooldown counts
 * down; otherwise a target is searched for. Clients get the stem length through synced data, in
 * tenths of a block, and animations through the "main" controller. Only charges is saved; a reload
 * resets the cooldown to its initial value and drops any lash in progress.
 */
package com.dornetor.mod.entity;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Vrille épineuse immobile : fouette le joueur le plus proche situé en dessous d'elle,
 *  puis se flétrit une fois ses charges épuisées. */
public class ThornVineEntity extends Monster implements GeoEntity {

    /**
     * Horizontal radius for picking a target; the strike still lands if the target is within REACH
     * + 1.5 = 6.5 blocks horizontally at impact.
     */
    public static final double REACH = 5.0;
    /**
     * Largest allowed drop from the top of the vine down to a player's feet.
     */
    public static final double DROP = 16.0;
    /**
     * Number of lashes that must land before the vine withers; a lash whose target escaped or died
     * does not use one up.
     */
    public static final int CHARGES = 8;
    /**
     * Set when a lash starts, but only counted down after the lash resolves, because aiStep
     * returns early while lashTicks >= 0; the real gap is 16 + 50 ticks.
     */
    public static final int COOLDOWN = 50;
    /**
     * lashTicks starts at HIT_AT + 6 = 16, so damage is checked 16 ticks after the lash begins.
     */
    public static final int HIT_AT = 10;

    /**
     * Stem length as an int in tenths of a block; 0 means not stretched.
     */
    private static final EntityDataAccessor<Integer> DATA_STRETCH =
            SynchedEntityData.defineId(ThornVineEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.thorn_vine.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int charges = CHARGES;
    /**
     * Initial delay before the first lash; it is not saved, so every load starts again from 30.
     */
    private int cooldown = 30;
    /**
     * -1 means no lash in progress; 0 is reached only on the impact tick.
     */
    private int lashTicks = -1;
    /**
     * Chosen when the lash starts and checked again at impact; it is not cleared afterwards and
     * not saved.
     */
    private LivingEntity lashTarget;

    public ThornVineEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 8;
        // Together with zeroing the velocity in aiStep, this keeps the vine fixed in the air.
        this.setNoGravity(true);
    }

    /**
     * Zero movement speed and full knockback resistance back up the manual immobility.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 8.0);
    }

    @Override
    protected void registerGoals() {
        // IA gérée à la main dans aiStep
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_STRETCH, 0);
    }

    /** Longueur de la tige en blocs (synchronisée, stockée en dixièmes). */
    public float stretch() {
        // Converts the synced tenths back to blocks, e.g. 45 gives 4.5.
        return entityData.get(DATA_STRETCH) / 10.0F;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity e) {
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Runs on both sides before the client return, so neither side keeps any velocity.
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide) return;

        // A withered vine stays alive but never attacks again; every 20 ticks it drops two spore
        // particles 1.5 blocks below its position.
        if (charges <= 0) {
            if (tickCount % 20 == 0 && level() instanceof ServerLevel s) {
                s.sendParticles(ParticleTypes.FALLING_SPORE_BLOSSOM, getX(), getY() - 1.5,
                        getZ(), 2, 0.3, 0.8, 0.3, 0.0);
            }
            return;
        }

        // Frappe en cours : la cible peut encore sortir de portée avant l'impact
        if (lashTicks >= 0) {
            lashTicks--;
            if (lashTicks == 0) {
                // Only horizontal distance is checked at impact, so a target that moved far
                // vertically can still be hit. If the check fails, no damage is dealt and no
                // charge is used, but the stem is still reset below.
                if (lashTarget != null && lashTarget.isAlive() && horizontal(lashTarget) < REACH + 1.5
                        && lashTarget.hurt(damageSources().mobAttack(this),
                                (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
                    // Repousse la cible à l'horizontale, loin de la vrille
                    Vec3 push = lashTarget.position().subtract(position())
                            .multiply(1.0, 0.0, 1.0).normalize().scale(1.1);
                    // The horizontal push of length 1.1 is applied with a fixed upward component
                    // of 0.45, away from the vine's position.
                    lashTarget.push(push.x, 0.45, push.z);
                    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.7f);
                    if (level() instanceof ServerLevel s) {
                        s.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                        Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()),
                                lashTarget.getX(), lashTarget.getY() + 1.0, lashTarget.getZ(),
                                12, 0.4, 0.4, 0.4, 0.05);
                    }
                    // A charge is used only when a hit lands; on the last one the death animation
                    // starts, and from the next tick the withered branch takes over.
                    charges--;
                    if (charges <= 0) {
                        playSound(SoundEvents.AZALEA_LEAVES_BREAK, 1.4f, 0.5f);
                        triggerAnim("main", "death");
                    }
                }
                // Runs whether or not the hit landed, so the vine always returns to idle after a
                // lash.
                lashTicks = -1;
                entityData.set(DATA_STRETCH, 0);
            }
            return;
        }

        // Reached only when no lash is in progress.
        if (cooldown > 0) {
            cooldown--;
            return;
        }

        // Cherche le joueur le plus proche à portée, ni au-dessus de la vrille ni trop bas
        Player target = null;
        // Starting at REACH with a strict comparison excludes players at exactly REACH or farther.
        double best = REACH;
        for (Player p : level().players()) {
            if (p.isCreative() || p.isSpectator()) continue;
            // Skips players whose feet are more than one block above the vine's base.
            if (p.getY() > getY() + 1.0) continue;
            // Measured from the top of the hitbox, e.g. a top at y 71 and a player at y 54 gives
            // 17 > 16, so that player is skipped.
            if (getY() + getBbHeight() - p.getY() > DROP) continue;
            double d = horizontal(p);
            if (d < best) {
                best = d;
                target = p;
            }
        }
        // Without a target the cooldown stays at 0, so the search repeats every tick.
        if (target == null) return;

        lashTarget = target;
        // Entering the lash state makes the next ticks skip both the cooldown and the search.
        lashTicks = HIT_AT + 6;
        // Tige d'au moins 3 blocs, stockée en dixièmes
        entityData.set(DATA_STRETCH, (int) Math.round(
                Math.max(3.0, getY() + getBbHeight() - target.getY()) * 10.0));
        cooldown = COOLDOWN;
        triggerAnim("main", "lash");
        playSound(SoundEvents.AZALEA_PLACE, 1.0f, 0.5f);
    }

    /** Plus de charges : la vrille est flétrie. */
    public boolean withered() {
        return charges <= 0;
    }

    private double horizontal(LivingEntity e) {
        // Distance in the X/Z plane only; height is handled separately by the search filters.
        return Math.hypot(e.getX() - getX(), e.getZ() - getZ());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Végétal : dégâts de feu doublés
        if (source.is(DamageTypeTags.IS_FIRE)) amount *= 2.0f;
        return super.hurt(source, amount);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Charges", charges);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Keeps the default of CHARGES when the tag lacks the key; a saved 0 reloads as withered.
        if (tag.contains("Charges")) charges = tag.getInt("Charges");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller loops the idle animation with a 4-tick transition; "lash" plays once
        // when triggered, and "death" holds its last frame.
        controllers.add(new AnimationController<>(this, "main", 4, state -> state.setAndContinue(IDLE))
                .triggerableAnim("lash", RawAnimation.begin().thenPlay("animation.thorn_vine.lash"))
                .triggerableAnim("death", RawAnimation.begin().thenPlayAndHold("animation.thorn_vine.death")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** La tige s'étire en hauteur sans bouger le hitbox : l'élargir pour le culling. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Grows the box 3 blocks both up and down, and 1 block sideways.
        return getBoundingBox().inflate(1.0, 3, 1.0);
    }
}
