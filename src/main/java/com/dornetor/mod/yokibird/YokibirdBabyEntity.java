/*
 * Tamed baby Yokibird that follows its owner, can be told to sit, and becomes an adult after
 * enough snacks. mobInteract sends owner clicks to feeding, sitting or a progress message. feed
 * counts snacks and, on the last one, starts the growIn countdown. tick decrements that countdown
 * on the server until grow spawns a tamed adult at the same spot and discards the baby. Color is a
 * synced index read back through YokibirdColor.byIndex, and companionGen plus the
 * DrakoninCompanion calls keep the Drakonin link current through ticking, growth and death. Damage
 * is ignored except from sources that bypass invulnerability, and death holds a GeckoLib animation
 * before removal.
 */
package com.dornetor.mod.yokibird;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.drakonin.DrakoninCompanion;

import java.util.UUID;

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
import net.minecraft.tags.DamageTypeTags;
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
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Bébé Yokibird : suit son propriétaire, nourri de 3 encas à autruche
 * (table de cuisine), il s'émeut un peu puis grandit en yokibird adulte
 * (clic droit = monter, touche de sprint = ruée).
 */
public class YokibirdBabyEntity extends TamableAnimal implements GeoEntity, DrakoninCompanion.Linked {

    /**
     * feed compares snacks against this right after each increment, so the third snack is the one
     * that starts growth.
     */
    public static final int SNACKS_TO_GROW = 3;
    /**
     * At 20 ticks per second this is 1.8 seconds between the last snack and the adult appearing.
     */
    private static final int GROW_DELAY = 36;   // ticks d'émotion avant la mue
    /** Durée de l'animation de mort avant suppression. */
    private static final int DEATH_TICKS = 40;

    /**
     * Holds the color ordinal and is synced so clients name and tint the right color; the default
     * 0 is ORANGE.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(YokibirdBabyEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Snack count, saved as Snacks. It is never reset, because the baby is discarded once it
     * grows.
     */
    private int snacks;
    /** Compte à rebours de mue (&gt;=0 = en train de grandir). */
    private int growIn = -1;
    /**
     * Value owned by the Drakonin link, read and written only through the Linked interface methods
     * and saved as CompanionGen.
     */
    private int companionGen;
    /**
     * UUID of the player who gave the final snack; grow falls back to it when getOwner is not a
     * loaded Player.
     */
    private UUID grower;

    // ---- génération de compagnon (lien Drakonin) ----
    @Override
    public int companionGen() { return companionGen; }
    @Override
    public void setCompanionGen(int gen) { this.companionGen = gen; }

    public YokibirdBabyEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Light and fragile compared with the adult: 10 health, walking speed 0.28, and a 24-block
        // follow range for the owner-following goal.
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_COLOR, 0);
    }

    public YokibirdColor getColor() { return YokibirdColor.byIndex(entityData.get(DATA_COLOR)); }
    public void setColor(YokibirdColor c) { entityData.set(DATA_COLOR, c.ordinal()); }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority, so floating beats sitting and sitting beats following; a
        // baby ordered to sit stays put. Following starts beyond 5 blocks and stops within 2.
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.15, 5.0F, 2.0F));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public Component getTypeName() {
        // The name follows the synced color, e.g. BLUE gives "Bébé Yokibird bleu".
        return Component.literal("Bébé Yokibird " + getColor().fr);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Ownership is checked before everything else, so other players can neither feed it nor
        // make it sit; a baby with no owner rejects every player.
        if (!isOwnedBy(player)) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component.literal("Ce bébé Yokibird n'est pas à toi."), true);
            }
            // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the
            // server, so every branch claims the click.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // The snack test comes before the sneak test, so sneaking with a snack still feeds. While
        // growIn counts down, the click is taken but no snack is used.
        if (held.is(FoxItems.OSTRICH_SNACK.get())) {
            if (!level().isClientSide && growIn < 0) feed(player, held);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                // Each sneak-click flips sitting, and the message reads the new state after the
                // flip.
                setOrderedToSit(!isOrderedToSit());
                player.displayClientMessage(Component.literal(
                        isOrderedToSit() ? "Il t'attend ici." : "Il te suit."), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Any other owner click only reports progress, e.g. "Encas à autruche : 2 / 3 (table de
        // cuisine)".
        if (!level().isClientSide) {
            player.displayClientMessage(Component.literal(
                    "Encas à autruche : " + snacks + " / " + SNACKS_TO_GROW + " (table de cuisine)")
                    .withStyle(s -> s.withColor(0xF5BF7A)), true);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    private void feed(Player player, ItemStack held) {
        // Players in creative mode keep their stack.
        if (!player.getAbilities().instabuild) held.shrink(1);
        snacks++;
        playSound(SoundEvents.PARROT_EAT, 1.0F, 1.4F);
        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART,
                getX(), getY() + 0.8, getZ(), 4, 0.3, 0.2, 0.3, 0.0);
        // Example: the first two snacks take snacks to 1 and 2 and play "feed"; the third takes it
        // to 3 and goes to the else branch.
        if (snacks < SNACKS_TO_GROW) {
            YokibirdNet.trigger(this, "action", "feed");
            player.displayClientMessage(Component.literal(
                    "Miam ! (" + snacks + " / " + SNACKS_TO_GROW + ")").withStyle(s -> s.withColor(0xF5BF7A)), true);
        } else {
            // le 3e encas déclenche la mue : courte attente puis il grandit
            YokibirdNet.trigger(this, "action", "happy");
            // Once growIn is set, mobInteract stops feeding, because it feeds only while growIn <
            // 0.
            growIn = GROW_DELAY;
            grower = player.getUUID();
        }
    }

    private void grow() {
        ServerLevel level = (ServerLevel) level();
        // The feeder is found by UUID among players in this level and is null if they are not
        // there.
        Player owner = grower == null ? null : level.getPlayerByUUID(grower);
        YokibirdEntity adult = FoxEntities.YOKIBIRD.get().create(level);
        // If creation fails, the baby stays and growIn remains 0, so tick never calls grow again.
        if (adult == null) return;
        adult.moveTo(getX(), getY(), getZ(), getYRot(), 0.0F);
        adult.setColor(getColor());
        // Ownership is taken from the baby's owner when that owner is a loaded Player, otherwise
        // from the feeder.
        if (getOwner() instanceof Player o) adult.tame(o);
        else if (owner != null) adult.tame(owner);
        if (hasCustomName()) adult.setCustomName(getCustomName());

        level.sendParticles(ParticleTypes.EXPLOSION,
                getX(), getY() + 1.0, getZ(), 2, 0.1, 0.1, 0.1, 0.0);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                getX(), getY() + 1.0, getZ(), 30, 0.8, 0.8, 0.8, 0.1);
        level.playSound(null, blockPosition(), SoundEvents.PARROT_AMBIENT, getSoundSource(), 1.0F, 0.6F);

        // The message and link go to the adult's owner, falling back to the feeder; with neither,
        // the adult is still spawned, just unlinked.
        Player o = adult.getOwner() instanceof Player op ? op : owner;
        if (o != null) {
            o.displayClientMessage(Component.literal("Ton Yokibird " + getColor().fr
                    + " a grandi ! Clic droit pour le monter, touche de sprint pour la ruée.")
                    .withStyle(s -> s.withColor(getColor().color)), true);
            // The baby itself is passed as the third argument, where hatching and the command pass
            // null.
            if (o instanceof ServerPlayer sp) DrakoninCompanion.link(sp, adult, this);
        }
        // The adult is added before the baby is discarded, so exactly one bird is left when the
        // tick ends.
        level.addFreshEntity(adult);
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        // The counter is decremented only while positive, so -1 (idle) is left alone. Starting at
        // 36, grow runs on the 36th server tick after the last snack.
        if (!level().isClientSide && growIn > 0 && --growIn == 0) grow();
        // Called on both sides every tick, whether or not the baby is growing.
        DrakoninCompanion.tickEntity(this);
    }

    /**
     * isFood is always false and no offspring is ever made, which keeps the baby out of breeding.
     */
    @Override public boolean isFood(ItemStack stack) { return false; }
    @Nullable @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
    /** Invulnérable sauf aux dégâts qui ignorent l'invulnérabilité (/kill). */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Every other source, including mobs, fire and drowning, is ignored, so health drops only
        // through invulnerability-bypassing damage.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The raw ordinal is stored; reading goes back through byIndex.
        tag.putInt("YokiColor", entityData.get(DATA_COLOR));
        tag.putInt("Snacks", snacks);
        tag.putInt("CompanionGen", companionGen);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Any stored int is accepted, because getColor wraps it through byIndex; a missing key
        // reads as 0, which is ORANGE.
        entityData.set(DATA_COLOR, tag.getInt("YokiColor"));
        snacks = tag.getInt("Snacks");
        companionGen = tag.getInt("CompanionGen");
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.PARROT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.PARROT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PARROT_DEATH; }
    /**
     * Pitch falls between 1.6 and 1.8.
     */
    @Override public float getVoicePitch() { return 1.6F + this.random.nextFloat() * 0.2F; }

    /** Joue l'animation de mort ; la suppression se fait dans tickDeath. */
    @Override
    public void die(DamageSource source) {
        // The Drakonin link is told before vanilla death handling runs, and the death animation is
        // triggered after it.
        DrakoninCompanion.onDeath(this);
        super.die(source);
        YokibirdNet.trigger(this, "action", "death");
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // Removal happens only on the server after DEATH_TICKS (2 seconds). isRemoved stops it
        // from firing again while deathTime keeps rising.
        if (deathTime >= DEATH_TICKS && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60); // particules poof
            remove(RemovalReason.KILLED);
        }
    }

    // ------------------------------------------------------------------ animation
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "movement", 5, state -> {
            // The movement loop stops while dying so the death animation plays alone; switching
            // between walk and idle blends over 5 ticks.
            if (isDeadOrDying()) return PlayState.STOP;
            return state.setAndContinue(RawAnimation.begin().thenLoop(
                    state.isMoving() ? "animation.yokibird_baby.walk" : "animation.yokibird_baby.idle"));
        }));
        // Plays only triggered animations: "feed" and "happy" once, "death" held on its last frame
        // until removal. receiveTriggeredAnimations lets the "action" triggers named in feed and
        // die reach this controller.
        controllers.add(new AnimationController<>(this, "action", 3,
                state -> state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("feed", RawAnimation.begin().then(
                        "animation.yokibird_baby.feed", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("happy", RawAnimation.begin().then(
                        "animation.yokibird_baby.happy", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin().then(
                        "animation.yokibird_baby.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
