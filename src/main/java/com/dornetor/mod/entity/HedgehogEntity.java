/*
 * Defines a hedgehog whose server side curls it into a ball while a nearby player scares it or
 * after it is hit, and whose client side animates that state. curl() sets a synced flag and
 * restarts a 60-tick countdown; tick() keeps re-curling while such a player is within 4 blocks
 * and, once curled, freezes horizontal motion and counts down to uncurl. While curled its
 * wandering and looking goals are suspended and it cannot be pushed. A hit that lands while it is
 * already curled does half damage and pricks a bare-handed attacker. The animation controller
 * reads the synced flag and uses a per-instance memory of the last frame to play a one-shot uncurl
 * before going back to idle or walk.
 */
package com.dornetor.mod.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/** Hérisson : se roule en boule quand un joueur qui l'effraie approche ou quand il est frappé. */
public class HedgehogEntity extends CritterEntity {

    /**
     * Synced so that the client-side goals checks and the animation controller see the curl state
     * set on the server.
     */
    private static final EntityDataAccessor<Boolean> DATA_CURLED =
            SynchedEntityData.defineId(HedgehogEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Countdown in ticks until uncurling; it is only changed on the server.
     */
    private int curlTicks;

    public HedgehogEntity(EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.16)
                .add(Attributes.FOLLOW_RANGE, 10.0);
    }

    // Variante choisie selon le palier (byTier).
    @Override public String[] variants() {
        // Variant keys; index i here matches display name i in variantNames.
        return new String[]{"brun", "givre", "desert"};
    }
    @Override protected String[] variantNames() {
        return new String[]{"Hérisson", "Hérisson givré", "Hérisson du désert"};
    }
    @Override protected int pickVariant(net.minecraft.world.level.ServerLevelAccessor level) {
        return byTier(level);
    }

    public boolean isCurled() { return entityData.get(DATA_CURLED); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_CURLED, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Ces buts sont suspendus tant qu'il est roulé en boule.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override public boolean canUse() { return !isCurled() && super.canUse(); }
            @Override public boolean canContinueToUse() { return !isCurled() && super.canContinueToUse(); }
        });
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F) {
            @Override public boolean canUse() { return !isCurled() && super.canUse(); }
        });
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
            @Override public boolean canUse() { return !isCurled() && super.canUse(); }
        });
    }

    /**
     * Re-curling an already curled hedgehog plays no sound but still resets the timer to a full 60
     * ticks.
     */
    private void curl() {
        if (!isCurled()) {
            playSound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6f, 1.6f);
        }
        entityData.set(DATA_CURLED, true);
        curlTicks = 60;
        getNavigation().stop();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isCorpse()) return;

        // se roule en boule quand un joueur qui l'effraie approche
        Player near = level().getNearestPlayer(getX(), getY(), getZ(), 4.0,
                e -> e instanceof Player p && !p.isSpectator() && scares(p));
        // Re-curls on every tick while such a player stays within 4 blocks: the last such tick
        // sets 60 and the decrement below leaves 59, so it uncurls 59 ticks after the player
        // leaves.
        if (near != null) curl();

        if (isCurled()) {
            getNavigation().stop();
            // Zeroes x and z but keeps y, so it still falls while held in place.
            setDeltaMovement(getDeltaMovement().multiply(0, 1, 0)); // bloque au sol
            // Pre-decrement: the flag clears on the tick the count reaches 0.
            if (--curlTicks <= 0) entityData.set(DATA_CURLED, false);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isCorpse()) return false;
        // Read before curl() so that only hits landing while it is already curled get the halving
        // and thorns; the first hit does full damage.
        boolean wasCurled = isCurled();
        if (!level().isClientSide) curl();
        // déjà en boule : picote l'assaillant à mains nues et réduit les dégâts encaissés
        if (!level().isClientSide && wasCurled && source.getDirectEntity() instanceof LivingEntity att
                && att.getMainHandItem().isEmpty()) {
            // Deals 1 thorns damage. A projectile is the direct entity when something is shot, and
            // it is not a LivingEntity, so only melee attackers are pricked.
            att.hurt(damageSources().thorns(this), 1.0f);
        }
        // For example, 4 damage taken while curled becomes 2.
        return super.hurt(source, wasCurled ? amount * 0.5f : amount);
    }

    @Override
    public boolean isPushable() {
        return !isCurled() && super.isPushable(); // en boule, il ne se laisse pas pousser
    }

    // Dépouillage : rien à récupérer
    @Override protected net.minecraft.world.item.ItemStack[] dressLoot() {
        // A zero-length array: dressing yields no items.
        return new net.minecraft.world.item.ItemStack[0];
    }

    /**
     * Silent while curled or dead.
     */
    @Override protected SoundEvent getAmbientSound() { return (isCorpse() || isCurled()) ? null : SoundEvents.RABBIT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.RABBIT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RABBIT_DEATH; }
    // Cri aigu
    @Override public float getVoicePitch() {
        // Pitch varies between 1.35 and 1.45 around 1.4.
        return 1.4f + (this.random.nextFloat() - 0.5f) * 0.10f;
    }
    @Override public int getAmbientSoundInterval() {
        // An interval of 320 ticks.
        return 160 * 2;
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hedgehog.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.hedgehog.walk");
    private static final RawAnimation CURL = RawAnimation.begin().thenPlayAndHold("animation.hedgehog.curl");
    /**
     * Plays the uncurl once, then falls into the idle loop.
     */
    private static final RawAnimation UNCURL = RawAnimation.begin().thenPlay("animation.hedgehog.uncurl")
            .thenLoop("animation.hedgehog.idle");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.hedgehog.death");

    /**
     * Client-side memory of whether the previous animation frame was curled, used to detect the
     * moment it uncurls.
     */
    private boolean wasCurledClient;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        c.add(new AnimationController<>(this, "move", 2, state -> {
            if (isCorpse()) return state.setAndContinue(DEATH);
            if (isCurled()) { wasCurledClient = true; return state.setAndContinue(CURL); }
            if (wasCurledClient) {
                wasCurledClient = false;
                // Resets the controller so the uncurl starts from its first frame instead of
                // continuing from the held curl pose.
                state.getController().forceAnimationReset();
                return state.setAndContinue(UNCURL);
            }
            // Movement takes priority and cuts short an uncurl still playing.
            if (state.isMoving()) return state.setAndContinue(WALK);
            // laisse l'uncurl se terminer avant l'idle
            if (state.getController().getCurrentRawAnimation() == UNCURL
                    && !state.getController().hasAnimationFinished()) return software.bernie.geckolib.animation.PlayState.CONTINUE;
            return state.setAndContinue(IDLE);
        }));
    }
}
