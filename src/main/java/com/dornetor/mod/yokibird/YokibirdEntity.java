/*
 * A tamable, rideable mob whose colour and remaining dash ticks are synced to clients. The owner
 * toggles sit/follow with shift-use or mounts with a plain use. While ridden, the player's yaw and
 * WASD input steer it and the jump key makes it leap. The server-side startDash sets a dash
 * countdown and cooldown, and tick then counts the dash down and strikes hostiles ahead. Clients
 * read the same dash value for particles and animation, and death is held for a delayed removal so
 * the death animation can play.
 */
package com.dornetor.mod.yokibird;

import com.dornetor.mod.client.drakonin.DrakoninClientInput;
import com.dornetor.mod.drakonin.DrakoninCompanion;

import java.util.HashSet;
import java.util.Set;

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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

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
 * Yokibird — compagnon apprivoisable qui se monte. Variantes de couleur via
 * données synchronisées ; suit son propriétaire ou l'attend ; conduit par le
 * joueur, ruée courte à cooldown et bond au saut. Lié à DrakoninCompanion.
 */
public class YokibirdEntity extends TamableAnimal implements GeoEntity, DrakoninCompanion.Linked {

    /**
     * Holds the YokibirdColor ordinal; it is synced so clients can render the variant, and it is
     * read back through YokibirdColor.byIndex.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(YokibirdEntity.class, EntityDataSerializers.INT);
    /**
     * Remaining dash ticks; only the server counts it down, and any value above 0 means dashing on
     * both sides.
     */
    private static final EntityDataAccessor<Integer> DATA_DASH =
            SynchedEntityData.defineId(YokibirdEntity.class, EntityDataSerializers.INT);

    /**
     * The cooldown starts with the dash, so after a 14-tick dash another one is refused for a
     * further 86 ticks.
     */
    public static final int DASH_TICKS = 14;
    public static final int DASH_COOLDOWN = 100;
    /**
     * Horizontal blocks per tick applied on every dash tick.
     */
    private static final double DASH_SPEED = 0.95;
    /**
     * Vertical velocity given by a ridden jump.
     */
    private static final double JUMP = 0.58;
    private static final float DASH_DAMAGE = 10;
    private static final int DEATH_TICKS = 50; // 2.5 s

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Ids of entities already struck in the current dash, so each target is hit at most once per
     * dash; it is cleared when a dash starts.
     */
    private final Set<Integer> dashHit = new HashSet<>();
    /**
     * Exposed through DrakoninCompanion.Linked and persisted under "CompanionGen".
     */
    private int companionGen;
    /**
     * Server-side tick countdown; it keeps decreasing during a dash.
     */
    private int dashCooldown;
    /**
     * Client-side smoothed horizontal speed in blocks per tick, used only to choose and scale the
     * movement animation.
     */
    private float groundSpeed;

    public YokibirdEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * STEP_HEIGHT above 1 lets it walk up full blocks without jumping.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override public int companionGen() { return companionGen; }
    @Override public void setCompanionGen(int gen) { this.companionGen = gen; }

    /**
     * Both values default to 0, so a fresh entity has colour index 0 and is not dashing.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_COLOR, 0);
        b.define(DATA_DASH, 0);
    }

    public YokibirdColor getColor() {
        return YokibirdColor.byIndex(entityData.get(DATA_COLOR));
    }

    public void setColor(YokibirdColor c) { entityData.set(DATA_COLOR, c.ordinal()); }
    public boolean dashing() { return entityData.get(DATA_DASH) > 0; }

    /**
     * Lower numbers win, so the sit goal at 2 overrides following at 3. The owner is followed from
     * 8 blocks away until within 3.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.1, 8, 3));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Nom complet : "Yokibird <couleur>". */
    public Component getTypeName() {
        return Component.literal("Yokibird " + getColor().fr);
    }

    /** Propriétaire seulement : shift pour attendre/suivre, sinon monter. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-owners get a message and a success result, so the interaction is consumed and they
        // cannot mount.
        if (!this.isOwnedBy(player)) {
            if (!level().isClientSide)
                player.displayClientMessage(Component.literal("Ce Yokibird n'est pas à toi."), true);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // The message is read after the toggle, so it reports the new state.
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                setOrderedToSit(!isOrderedToSit());
                player.displayClientMessage(Component.literal(
                        isOrderedToSit() ? "Il t'attend ici." : "Il te suit."), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Mounting clears the sit order so the goal does not keep it seated under a rider; riding
        // is started only on the server.
        if (!level().isClientSide) {
            setOrderedToSit(false);
            player.startRiding(this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ===================== Ridden mountable driving =====================
    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // Only a player passenger drives it; with any other passenger or none, it returns null and
        // the AI keeps control.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity e, EntityDimensions d, float pt) {
        // Seat offset of 1.36 up and 0.25 back in local space, turned by the body yaw so the rider
        // stays on its back whatever the heading.
        return new Vec3(0, 1.36, -0.25).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    /** Corps à plat + cap aligné sur le joueur : rotation Y purement contrôlée. */
    @Override
    protected void tickRidden(Player player, Vec3 travelVector) {
        // Head, body and previous yaw are all set to the rider's yaw so the body turns exactly
        // with the camera and the turn is not interpolated.
        super.tickRidden(player, travelVector);
        setRot(player.getYRot(), 0);
        float yRot = getYRot();
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
        this.yRotO = yRot;
    }

    /** WASD via input joueur : strafe ×0.5, recul ×0.35. */
    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // Full forward plus right gives (0.5, 0, 1); full backward gives a z of -0.35.
        float strafe = player.xxa * 0.5f;
        float fwd = player.zza;
        if (fwd < 0) fwd *= 0.35f;
        return new Vec3(strafe, 0, fwd);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // With the base 0.34 this gives about 0.357.
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.05f;
    }

    /** Sprint en ruée (vitesse dédiée) + bond au saut quand monté. */
    @Override
    public void travel(Vec3 input) {
        // The dash replaces normal travel: velocity is fixed at 0.95 along the facing yaw, 0.08 of
        // gravity is taken from the vertical speed each tick, and rider input is ignored. Only the
        // side simulating the movement applies it.
        if (dashing() && isControlledByLocalInstance()) {
            Vec3 d = Vec3.directionFromRotation(0, getYRot()).scale(DASH_SPEED);
            Vec3 v = new Vec3(d.x, getDeltaMovement().y - 0.08, d.z);
            setDeltaMovement(v);
            move(MoverType.SELF, v);
            return;
        }
        // The jump key state is read on the client only. The onGround check prevents mid-air
        // jumps, and hasImpulse marks the changed velocity before normal travel runs.
        if (isControlledByLocalInstance() && getControllingPassenger() instanceof Player
                && onGround() && level().isClientSide
                && DrakoninClientInput.jumpDown()) {
            setDeltaMovement(getDeltaMovement().x, JUMP, getDeltaMovement().z);
            this.hasImpulse = true;
        }
        super.travel(input);
    }

    // ===================== Sprint / ruée =====================
    /** Serveur : lance la ruée si le passager qui conduit la demande. */
    public void startDash(ServerPlayer rider) {
        // Only the server starts a dash, never during one, and only for the player currently
        // driving.
        if (level().isClientSide || dashing()) return;
        if (getControllingPassenger() != rider) return;
        // The remaining seconds are integer division plus one: 100 ticks shows 6 s and 19 ticks
        // shows 1 s.
        if (dashCooldown > 0) {
            // feedback cooldown
            rider.displayClientMessage(Component.literal(
                    "Ruée : encore " + (dashCooldown / 20 + 1) + " s")
                    .withStyle(s -> s.withColor(0xB8BFCC)), true);
            return;
        }
        // Resets the hit set, starts the cooldown and sets the synced countdown, then has tracking
        // clients play the one-shot sprint on the "action" controller.
        dashHit.clear();
        dashCooldown = DASH_COOLDOWN;
        entityData.set(DATA_DASH, DASH_TICKS);
        YokibirdNet.trigger(this, "action", "sprint");
        playSound(SoundEvents.PARROT_AMBIENT, 1f, 0.5f);
        playSound(SoundEvents.RAVAGER_STEP, 0.8f, 1.4f);
    }

    @Override
    public void tick() {
        super.tick();
        int dash = entityData.get(DATA_DASH);

        // Exponential smoothing with factor 0.35: from 0 toward a speed of 0.3 it reads 0.105,
        // then about 0.173. The return keeps server logic off the client.
        if (level().isClientSide) {
            // vitesse horizontale lissée → pilote l'échelle d'animation marche/sprint
            float hs = (float) Math.hypot(getX() - xo, getZ() - zo);
            groundSpeed += (hs - groundSpeed) * 0.35f;
            // Puff particles appear on every other tick while dashing.
            if (dash > 0 && tickCount % 2 == 0)
                level().addParticle(ParticleTypes.POOF,
                        getX(), getY() + 0.1, getZ(), 0, 0.02, 0);
            return;
        }

        if (dashCooldown > 0) dashCooldown--;

        // Each tick the hit box is grown by 1.2 horizontally and 0.5 vertically, then shifted 1.2
        // blocks forward. Passing the negated facing to knockback pushes targets along the dash
        // direction, plus a 0.35 upward kick.
        if (dash > 0) {
            entityData.set(DATA_DASH, dash - 1);
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
            AABB box = getBoundingBox().inflate(1.2, 0.5, 1.2).move(fwd.scale(1.2));
            for (LivingEntity t : level().getEntitiesOfClass(LivingEntity.class, box, this::dashTarget)) {
                // add returns false for an id already hit, so later overlaps in the same dash are
                // skipped.
                if (!dashHit.add(t.getId())) continue;
                t.hurt(damageSources().mobAttack(this), DASH_DAMAGE);
                t.knockback(1.4, -fwd.x, -fwd.z);
                t.setDeltaMovement(t.getDeltaMovement().add(0, 0.35, 0));
                ((ServerLevel) level()).sendParticles(ParticleTypes.CRIT,
                        t.getX(), t.getY() + 1, t.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
            }
        }

        // This runs every server tick, after the dash logic.
        DrakoninCompanion.tickEntity(this);
    }

    /** Ennemis ou mobs visant un joueur ; jamais joueurs, alliés, passager ni animaux apprivoisés. */
    private boolean dashTarget(LivingEntity t) {
        // A player, an ally, the rider or a tamed animal is excluded before the hostility test.
        if (t == this || t instanceof Player || t.isAlliedTo(this)) return false;
        if (t == getControllingPassenger()) return false;
        if (t instanceof TamableAnimal ta && ta.isTame()) return false;
        // Any Enemy qualifies, as does any mob whose current target is a player.
        return t instanceof Enemy
                || (t instanceof Mob m && m.getTarget() instanceof Player);
    }

    // ===================== Verrouillages =====================
    @Override public boolean isFood(ItemStack stack) { return false; } // pas de menu breeding
    @Override public @Nullable AgeableMob getBreedOffspring(ServerLevel l, AgeableMob o) { return null; }
    /**
     * Ignoring fall damage means ridden leaps and dashes off ledges never hurt it.
     */
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A missing key reads back as 0, so the colour falls back to index 0.
        tag.putInt("YokiColor", entityData.get(DATA_COLOR));
        tag.putInt("CompanionGen", companionGen);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The raw int is stored as is; getColor maps it through byIndex.
        entityData.set(DATA_COLOR, tag.getInt("YokiColor"));
        companionGen = tag.getInt("CompanionGen");
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.PARROT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.PARROT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PARROT_DEATH; }
    /**
     * Gives a pitch between 0.6 and 0.7.
     */
    @Override public float getVoicePitch() { return 0.6f + random.nextFloat() * 0.1f; }

    @Override
    public void die(DamageSource source) {
        // DrakoninCompanion is notified before the vanilla death handling runs.
        DrakoninCompanion.onDeath(this);
        super.die(source); // → tickDeath long (2.5 s) puis retrait
        // The death clip holds on its last frame until tickDeath removes the entity.
        YokibirdNet.trigger(this, "action", "death");
    }

    @Override
    protected void tickDeath() {
        // deathTime advances on both sides, but only the server removes the entity once 50 ticks
        // have passed. The isRemoved check keeps it from being removed twice.
        if (++this.deathTime >= DEATH_TICKS && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    // ===================== GeckoLib =====================
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Rules are checked in order: death stops the loop, a dash forces sprint, and near
        // stillness (groundSpeed ≤ 0.02) plays idle. Otherwise the speed scale is clamped to
        // 0.75–2.6: ridden at 0.35 plays sprint at about 0.83×, and unridden at 0.10 plays walk
        // clamped to 0.75×.
        controllers.add(new AnimationController<>(this, "movement", 4, state -> {
            if (isDeadOrDying()) return PlayState.STOP;
            if (dashing()) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(RawAnimation.begin().thenLoop("animation.yokibird.sprint"));
            }
            if (!state.isMoving() && groundSpeed <= 0.02f) {
                state.getController().setAnimationSpeed(1.0);
                return state.setAndContinue(RawAnimation.begin().thenLoop("animation.yokibird.idle"));
            }
            // sprint seulement monté et rapide (> 0.28), sinon marche — vitesse clampée
            boolean fast = isVehicle() && groundSpeed > 0.28f;
            state.getController().setAnimationSpeed(
                    Mth.clamp(groundSpeed / (fast ? 0.42f : 0.15f), 0.75f, 2.6f));
            return state.setAndContinue(RawAnimation.begin()
                    .thenLoop(fast ? "animation.yokibird.sprint" : "animation.yokibird.walk"));
        }));
        // Plays only what is triggered by name ("sprint", "death", as sent through YokibirdNet).
        // It continues while a triggered clip runs and stops otherwise.
        controllers.add(new AnimationController<>(this, "action", 3, state ->
                state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("sprint", RawAnimation.begin()
                        .then("animation.yokibird.sprint", Animation.LoopType.PLAY_ONCE))
                .triggerableAnim("death", RawAnimation.begin()
                        .then("animation.yokibird.death", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Invulnérable sauf aux dégâts qui contournent l'invulnérabilité. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Every damage source is refused unless it carries the bypass-invulnerability tag.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
}
