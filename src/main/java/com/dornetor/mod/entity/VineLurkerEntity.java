/*
 * A GeckoLib-animated hostile mob that can hang frozen beneath a ceiling and ambush players below
 * it. hang() sets a synced HANGING flag and turns off gravity and AI. While it hangs, tick scans
 * for players every fourth tick, and drop() restores gravity and AI, marks it as falling and
 * targets the player it spotted. Taking damage also triggers drop(). On its first grounded tick
 * after a drop it lands hard on nearby players. HANGING is saved to NBT, restored through hang()
 * on load, and controls pushing, ambient sound and the chosen animation, while ceilingSpot finds a
 * position where a lurker can hang.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.network.TriggerAnimPacket;
import com.dornetor.mod.potion.FoxEffects;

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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Le Rôdeur des vignes : « se pend » au plafond puis se laisse tomber
 * sur le joueur qui passe dessous : un ennemi d'embuscade.
 */
public class VineLurkerEntity extends Monster implements GeoEntity {

    /**
     * Synced entity data, so the client's animation controller sees the hanging state the server
     * sets.
     */
    private static final EntityDataAccessor<Boolean> HANGING =
            SynchedEntityData.defineId(VineLurkerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Looping states picked each frame by the main controller; the attack animation is a one-shot
     * trigger registered separately.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.vine_lurker.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.vine_lurker.walk");
    private static final RawAnimation HANG = RawAnimation.begin().thenLoop("animation.vine_lurker.hang");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Server-only and not saved: set by drop(), cleared on the first grounded tick, so a lurker
     * reloaded mid-fall lands without the landing hit.
     */
    private boolean falling;

    public VineLurkerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Its attack damage of 6 also sets the landing hit below, at 1.5 times that.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                // Monte les marches d'un bloc.
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HANGING, false);
    }

    public boolean hanging() {
        return this.entityData.get(HANGING);
    }

    /** Se « pend » au plafond. */
    public void hang() {
        // No ceiling check here; callers choose the position, for example with ceilingSpot.
        this.entityData.set(HANGING, true);
        this.setNoGravity(true);
        this.setNoAi(true);
        this.setDeltaMovement(0, 0, 0);
    }

    private void drop() {
        // Guard makes a repeat call harmless, since both tick and hurt can call drop().
        if (!this.hanging()) {
            return;
        }
        this.entityData.set(HANGING, false);
        this.setNoGravity(false);
        this.setNoAi(false);
        this.falling = true;
        this.playSound(SoundEvents.CAVE_VINES_BREAK, 1.4F, 0.6F);
        this.playSound(SoundEvents.SPIDER_AMBIENT, 1.0F, 0.5F);
        // Particles are sent only from the server level.
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.VINE.defaultBlockState()),
                    this.getX(), this.getY() + 1.5D, this.getZ(), 25, 0.4D, 0.3D, 0.4D, 0.1D);
        }
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Same cooldown and reach test as the base goal, but every player is told to play the
        // "attack" trigger just before the hit lands.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3D, true) {
            @Override
            protected void checkAndPerformAttack(LivingEntity target) {
                if (this.canPerformAttack(target) && this.getTicksUntilNextAttack() <= 0) {
                    this.resetAttackCooldown();
                    PacketDistributor.sendToAllPlayers(
                            new TriggerAnimPacket(VineLurkerEntity.this.getId(), "main", "attack"));
                    VineLurkerEntity.this.doHurtTarget(target);
                }
            }
        });
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true flag makes it target only players it can see.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void tick() {
        // Runs first so position and ground contact are current before the checks below.
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        if (this.hanging()) {
            // Immobile au plafond, il scrute le sol : s'il aperçoit un joueur juste
            // en dessous, il se laisse tomber pour l'agresser.
            this.setDeltaMovement(0, 0, 0);
            // The scan runs every fourth tick.
            if (this.tickCount % 4 != 0) {
                return;
            }
            for (Player player : this.level().players()) {
                // Skips creative and spectator players, and anyone above the lurker.
                if (player.isCreative() || player.isSpectator() || player.getY() > this.getY()) {
                    continue;
                }
                double dx = player.getX() - this.getX();
                double dz = player.getZ() - this.getZ();
                // Horizontal distance squared against 6.25: dx 2 and dz 1.5 give exactly 6.25,
                // which does not trigger. The player must also be less than 9 blocks below and
                // have line of sight to the lurker.
                if (dx * dx + dz * dz < 6.25D // 2,5 blocs
                        && this.getY() - player.getY() < 9.0D
                        && player.hasLineOfSight(this)) {
                    this.drop();
                    this.setTarget(player);
                    // Only the first matching player is targeted.
                    break;
                }
            }
            // The landing check below only runs once it is no longer hanging.
            return;
        }
        // falling is set only by drop(), so an ordinary fall or jump never causes a landing hit.
        if (this.falling && this.onGround()) {
            this.falling = false;
            this.playSound(SoundEvents.MUD_BREAK, 1.5F, 0.6F);
            // Atterrissage brutal : dégâts + immobilisation des proches.
            for (Player player : this.level().players()) {
                if (player.isCreative() || player.isSpectator()) {
                    continue;
                }
                // distanceTo is a 3D distance, so players within 1.8 blocks in any direction are
                // hit.
                if (player.distanceTo(this) <= 1.8D) {
                    // With the base attack damage of 6 the landing deals 9.
                    player.hurt(this.level().damageSources().mobAttack(this), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5F);
                    // Holds the player in place for 20 ticks, one second, and the rooting that
                    // blocks the jump lasts just as long without showing particles or an icon.
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 9, false, true, true));
                    player.addEffect(new MobEffectInstance(FoxEffects.ROOTED, 20, 0, false, false, false));
                    if (this.level() instanceof ServerLevel level) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.VINE.defaultBlockState()),
                                player.getX(), player.getY() + 0.8D, player.getZ(), 30, 0.4D, 0.6D, 0.4D, 0.1D);
                    }
                }
            }
        }
    }

    // ======================= Dégâts =======================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any incoming damage on the server drops it, even if the hit itself does nothing.
        if (!this.level().isClientSide && this.hanging()) {
            this.drop(); // se fait surprendre
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            // Fire damage is increased by half: 4 becomes 6.
            amount *= 1.5F; // feuillage : craint le feu
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // The ambush fall never hurts the lurker itself.
        return false; // aucun dégât de chute
    }

    @Override
    public boolean isPushable() {
        // Collisions cannot shove a hanging lurker off its spot.
        return !this.hanging();
    }

    // ======================= Sons =======================

    @Override
    protected SoundEvent getAmbientSound() {
        // A hanging lurker makes no ambient sound, so it gives no warning.
        return this.hanging() ? null : SoundEvents.CAVE_VINES_STEP;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.CAVE_VINES_BREAK;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.AZALEA_LEAVES_BREAK;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns for being far from players, so a placed lurker stays.
        return false;
    }

    // ======================= Sauvegarde =======================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the hanging state is saved; falling is not.
        tag.putBoolean("Hanging", this.hanging());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Calls hang() so gravity, AI and velocity are restored along with the flag.
        if (tag.getBoolean("Hanging")) {
            this.hang();
        }
    }

    // ======================= Animations =======================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "main" name and "attack" trigger must match the TriggerAnimPacket arguments sent in
        // registerGoals; 4 is the transition length in ticks.
        controllers.add(new AnimationController<>(this, "main", 4, state ->
                state.setAndContinue(this.hanging() ? HANG : state.isMoving() ? WALK : IDLE))
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.vine_lurker.attack")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    // ======================= Placement =======================

    /** Cherche le premier bloc solide de 2 à maxUp au-dessus du sol ; s'il est à
     *  au moins 4 blocs, renvoie la position deux blocs en dessous, sinon null. */
    public static BlockPos ceilingSpot(Level level, BlockPos floor, int maxUp) {
        // Starts at dy 2, so the block just above the floor is never taken as the ceiling.
        for (int dy = 2; dy <= maxUp; dy++) {
            BlockPos q = floor.above(dy);
            if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()) {
                // Floor y 64 with the first solid block at y 69 (dy 5) returns y 67; a ceiling at
                // dy 3 returns null because it is too low.
                return dy >= 4 ? q.below(2) : null;
            }
        }
        // Also null when nothing solid lies within maxUp, or whenever maxUp is below 2.
        return null;
    }
}
