/*
 * A tamable baby mob that follows its owner, grows into an adult DrakoninEntity after being fed
 * treats, and drives GeckoLib animations. The owner's right-click goes through mobInteract to
 * feeding, sit toggling or a progress message. feed counts treats and, on the fifth, calls grow.
 * grow builds the adult with the same type, owner and custom name, hands both entities to
 * DrakoninCompanion.link and removes the baby. The type lives in synced entity data so clients can
 * read it, while the treat count and companion generation are server fields kept by the save
 * hooks; every tick and death is also reported to DrakoninCompanion.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Bébé Drakonin : apprivoisable, suit son maître, et grandit !
 * Clic droit avec des Drakonin Treat pour le
 * nourrir. 5 friandises → il se transforme en Drakonin adulte (monture),
 * en gardant le même type et le même nom.
 */
public class DrakoninBabyEntity extends TamableAnimal implements GeoEntity, DrakoninCompanion.Linked {

    /**
     * Number of treats that triggers grow; feed compares the running count against it, so the
     * fifth treat grows the baby.
     */
    public static final int APPLES_TO_GROW = 5;
    /**
     * Type stored as the DrakoninType ordinal in synced data, so setDrakoninType on the server
     * reaches clients and getDrakoninType maps it back through byIndex.
     */
    private static final EntityDataAccessor<Integer> DATA_TYPE =
            SynchedEntityData.defineId(DrakoninBabyEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks the dead body stays before tickDeath removes it, leaving time for the death animation
     * to play.
     */
    private static final int DEATH_TICKS = 40;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Treats eaten so far; only feed changes it, on the server, and it is saved as "Apples".
     */
    private int apples;
    /**
     * Generation value exposed through DrakoninCompanion.Linked; it is stored and saved here but
     * assigned only by outside callers.
     */
    private int companionGen;

    @Override
    public int companionGen() {
        return companionGen;
    }

    @Override
    public void setCompanionGen(int gen) {
        this.companionGen = gen;
    }

    public DrakoninBabyEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // The default 0 means a freshly created baby has the type at index 0 until setDrakoninType
        // is called.
        b.define(DATA_TYPE, 0);
    }

    public DrakoninType getDrakoninType() {
        return DrakoninType.byIndex(entityData.get(DATA_TYPE));
    }

    public void setDrakoninType(DrakoninType t) {
        entityData.set(DATA_TYPE, t.ordinal());
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: floating outranks sitting, and sitting outranks following the owner,
        // so a seated baby stays put.
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.1, 5.0F, 2.0F));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    // ---- interaction : nourrissage -> grandissement ----
    public Component getTypeName() {
        return Component.literal("Bébé Drakonin " + getDrakoninType().suffix);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // An untamed baby has no owner, so this refuses every player, yet the click is still
        // reported as handled so nothing else reacts to it.
        if (!isOwnedBy(player)) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component.literal("Ce bébé Drakonin n'est pas à toi."), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Checked before sneaking, so an owner who sneaks while holding a treat feeds rather than
        // toggling sit.
        if (held.is(FoxItems.DRAKONIN_TREAT.get())) {
            if (!level().isClientSide) {
                feed(player, held);
            }
            // sidedSuccess returns SUCCESS on the client and CONSUME on the server, so the hand
            // swings once and the interaction ends on both sides.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // A sneak-click with any other item flips the sit order that SitWhenOrderedToGoal obeys.
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                setOrderedToSit(!isOrderedToSit());
                player.displayClientMessage(Component.literal(
                        isOrderedToSit() ? "Il t'attend ici." : "Il te suit."), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // A plain click by the owner only shows progress, e.g. "Friandises : 3 / 5" after three
        // treats.
        if (!level().isClientSide) {
            player.displayClientMessage(Component.literal("Friandises : " + apples + " / " + APPLES_TO_GROW
                    + " (une tous les 10 niveaux)").withStyle(s -> s.withColor(0xF5BF7A)), true);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private void feed(Player player, ItemStack held) {
        // Players with instant build (creative mode) keep their treat.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }
        apples++;
        playSound(SoundEvents.FOX_EAT, 1.0F, 1.2F);
        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART,
                getX(), getY() + 0.8, getZ(), 4, 0.3, 0.2, 0.3, 0.0);
        // With four treats eaten, this call raises apples to 5, the check fails and grow runs;
        // below that the owner only sees the count.
        if (apples < APPLES_TO_GROW) {
            player.displayClientMessage(Component.literal("Miam ! (" + apples + " / " + APPLES_TO_GROW + ")")
                    .withStyle(s -> s.withColor(0xF5BF7A)), true);
            return;
        }
        // grow discards the baby, so nothing may use this entity after it.
        grow(player);
    }

    /** Remplace le bébé par un Drakonin adulte du même type et du même nom. */
    private void grow(Player owner) {
        ServerLevel level = (ServerLevel) level();
        DrakoninEntity adult = FoxEntities.DRAKONIN.get().create(level);
        // If no instance can be created the baby simply stays; apples is already at least 5, so
        // the next treat tries to grow again.
        if (adult == null) return;
        // The adult takes the baby's position and yaw, with zero pitch.
        adult.moveTo(getX(), getY(), getZ(), getYRot(), 0.0F);
        // Type, owner and custom name are copied before the baby is discarded, since they are read
        // from this entity.
        adult.setDrakoninType(getDrakoninType());
        adult.tame(owner);
        if (hasCustomName()) {
            adult.setCustomName(getCustomName());
        }
        level.sendParticles(ParticleTypes.FIREWORK,
                getX(), getY() + 1.0, getZ(), 60, 0.8, 0.8, 0.8, 0.15);
        level.sendParticles(ParticleTypes.WITCH,
                getX(), getY() + 1.0, getZ(), 40, 0.8, 0.8, 0.8, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL,
                getSoundSource(), 1.0F, 1.0F);
        level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                getSoundSource(), 0.5F, 1.4F);
        owner.displayClientMessage(Component.literal("Ton Drakonin " + getDrakoninType().suffix
                        + " a grandi ! Clic droit pour le monter, saut pour s'envoler.")
                .withStyle(s -> s.withColor(getDrakoninType().color)), true);
        // The link call receives both the new adult and this baby while both still exist, before
        // the adult joins the world and the baby is discarded.
        if (owner instanceof ServerPlayer sp) DrakoninCompanion.link(sp, adult, this);
        level.addFreshEntity(adult);
        // Removes the baby without a death, so die and its DrakoninCompanion.onDeath call do not
        // run for it.
        discard();
    }

    // ---- bébé : ne se reproduit pas ----
    @Override
    public boolean isFood(ItemStack stack) {
        // No item counts as breeding food and getBreedOffspring returns null, so the baby never
        // breeds.
        return false;
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    public boolean causeFallDamage(float dist, float mult, DamageSource src) {
        // Returning false skips fall damage whatever the distance.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The raw index is saved rather than a name, matching the synced value.
        tag.putInt("DrakoninType", entityData.get(DATA_TYPE));
        tag.putInt("Apples", apples);
        tag.putInt("CompanionGen", companionGen);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // CompoundTag.getInt yields 0 for a missing key, so incomplete saves load with type index
        // 0, no treats and generation 0.
        entityData.set(DATA_TYPE, tag.getInt("DrakoninType"));
        apples = tag.getInt("Apples");
        companionGen = tag.getInt("CompanionGen");
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both client and server, after the vanilla update.
        com.dornetor.mod.drakonin.DrakoninCompanion.tickEntity(this);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SILVERFISH_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource s) {
        return SoundEvents.SILVERFISH_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SILVERFISH_DEATH;
    }

    public float getVoicePitch() {
        // Yields a pitch between 1.3 and 1.5, raising the silverfish sounds above.
        return 1.3F + this.random.nextFloat() * 0.2F;
    }

    @Override
    public void die(DamageSource source) {
        // The companion is told before the vanilla death handling runs.
        com.dornetor.mod.drakonin.DrakoninCompanion.onDeath(this);
        super.die(source);
        // Names the "action" controller and its "death" triggerable animation registered in
        // registerControllers.
        DrakoninNet.trigger(this, "action", "death");
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla death countdown: deathTime rises on both sides, but only the server
        // removes the entity, once, when it reaches 40 ticks.
        if (++this.deathTime >= DEATH_TICKS && !level().isClientSide && !isRemoved()) {
            // Entity event 60 is sent to clients just before removal.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            // Movement stops while dying so only the triggered death animation plays.
            if (isDeadOrDying()) return PlayState.STOP;
            // Airborne and not swimming counts as flying, so a jump or fall also shows the flight
            // loop.
            if (!onGround() && !isInWater()) {
                return state.setAndContinue(RawAnimation.begin().thenLoop("animation.drakonin_baby.fly_loop"));
            }
            return state.setAndContinue(RawAnimation.begin().thenLoop(
                    state.isMoving() ? "animation.drakonin_baby.walk" : "animation.drakonin_baby.idle"));
        }));
        // Plays nothing on its own; it continues only while a triggered animation such as "death"
        // runs, and the death clip holds its last frame until removal.
        controllers.add(new AnimationController<>(this, "action", 3,
                state -> state.getController().isPlayingTriggeredAnimation()
                        ? software.bernie.geckolib.animation.PlayState.CONTINUE
                        : software.bernie.geckolib.animation.PlayState.STOP)
                .triggerableAnim("death", RawAnimation.begin()
                        .then("animation.drakonin_baby.death_animation", software.bernie.geckolib.animation.Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
