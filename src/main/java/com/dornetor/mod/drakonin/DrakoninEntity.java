/*
 * A tamable, rideable mount animated with GeckoLib, with a synced type variant, a timed spell or
 * dash, and walking or flying while ridden. On the server, tick runs companion ticking and then
 * tickSpell, which counts down the cooldowns, releases a pending spell and drives any active dash.
 * castSpell starts an animation and arms spellDelay, cooldown and a free-roam period. travel runs
 * on whichever side controls movement and picks between dash motion, flight, take-off and normal
 * walking. On the client, tick smooths the horizontal speed that the animation controllers use,
 * and death is held for DEATH_TICKS before the entity is removed.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.client.drakonin.DrakoninClientInput;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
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

public class DrakoninEntity extends TamableAnimal implements GeoEntity, DrakoninCompanion.Linked {
    /**
     * Holds the ordinal of the variant, read back through DrakoninType.byIndex and saved as
     * "DrakoninType".
     */
    private static final EntityDataAccessor<Integer> DATA_TYPE =
            SynchedEntityData.defineId(DrakoninEntity.class, EntityDataSerializers.INT);
    private static final double FLY_SPEED = 0.75D;
    private static final int DEATH_TICKS = 60;
    /**
     * Remaining dash ticks; it is synced so the controlling side's travel sees the dash while the
     * server counts it down in tickSpell.
     */
    private static final EntityDataAccessor<Integer> DATA_DASH =
            SynchedEntityData.defineId(DrakoninEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks between casts; at 20 ticks per second this is 8 seconds.
     */
    public static final int SPELL_COOLDOWN = 160;
    private static final int DASH_TICKS = 14;
    /**
     * Dash velocity in blocks per tick; startDash also divides the target distance by it to size
     * the dash.
     */
    private static final double DASH_SPEED = 1.5D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set only by travel when a rider jumps; it is not synced or saved, and it is cleared whenever
     * no player controls this side.
     */
    private boolean flying;

    @Override
    public int companionGen() {
        return companionGen;
    }

    @Override
    public void setCompanionGen(int g) {
        companionGen = g;
    }

    /**
     * Accessed through the Linked interface and persisted as "CompanionGen".
     */
    private int companionGen;

    /**
     * Ticks left until the armed spell is released; spellCaster is stored as a UUID and resolved
     * again at release.
     */
    private int spellDelay;
    private int spellCooldown;
    private java.util.UUID spellCaster;

    /**
     * Entity ids already struck during the current dash; startDash clears it so each enemy is hit
     * at most once per dash.
     */
    private final java.util.Set<Integer> dashHit = new java.util.HashSet<>();
    private float dashYaw;
    @Nullable private LivingEntity spellTarget;
    /**
     * While positive, following and teleporting to the owner are both suppressed; castSpell sets
     * it to FREE_AFTER_SPELL.
     */
    private int freeTicks;
    private static final int FREE_AFTER_SPELL = 200;

    public DrakoninEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_TYPE, 0);
        b.define(DATA_DASH, 0);
    }

    public DrakoninType getDrakoninType() {
        return DrakoninType.byIndex(entityData.get(DATA_TYPE));
    }

    public void setDrakoninType(DrakoninType t) {
        entityData.set(DATA_TYPE, t.ordinal());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        // The follow goal is gated on freeTicks, so after a cast the mount stays free of its owner
        // until the countdown ends.
        goalSelector.addGoal(3, new FollowOwnerGoal(this, 1.1D, 8.0F, 3.0F) {
            @Override
            public boolean canUse() {
                return freeTicks <= 0 && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return freeTicks <= 0 && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    public net.minecraft.network.chat.Component getTypeName() {
        return net.minecraft.network.chat.Component.literal("Drakonin " + getDrakoninType().suffix);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-owners only get a message, but the interaction is still reported as handled.
        if (!isOwnedBy(player)) {
            if (!level().isClientSide) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Ce Drakonin n'est pas à toi."), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Sneak-use toggles between sitting and following and does not mount.
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide) {
                setOrderedToSit(!isOrderedToSit());
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        isOrderedToSit() ? "Il t'attend ici." : "Il te suit."), true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Sitting is cleared before mounting so SitWhenOrderedToGoal does not hold the mount in
        // place under the rider.
        if (!level().isClientSide) {
            setOrderedToSit(false);
            player.startRiding(this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // Only a player in the first seat steers; any other passenger leaves it uncontrolled.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dims, float partialTick) {
        // The seat offset is rotated by the body yaw; for example, yaw 90 gives (0.3, 1.05, 0),
        // which keeps the rider slightly behind centre.
        return new Vec3(0.0D, 1.05D, -0.3D).yRot(-this.getYRot() * ((float) Math.PI / 180F));
    }

    @Override
    protected void tickRidden(Player player, Vec3 travelVector) {
        super.tickRidden(player, travelVector);
        // Yaw follows the rider and pitch is forced to 0; copying the yaw into the head, body and
        // previous rotation stops the model from lagging behind.
        this.setRot(player.getYRot(), 0.0F);
        float yRot = this.getYRot();
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
        this.yRotO = yRot;
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 travelVector) {
        // Strafing is halved and reversing is slowed, so zza -1 becomes -0.35. Vertical input is
        // dropped here because flight reads jump separately.
        float strafe = player.xxa * 0.5F;
        float fwd = player.zza;
        if (fwd < 0.0F) {
            fwd *= 0.35F;
        }
        return new Vec3(strafe, 0.0D, fwd);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        return (float) this.getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public boolean castSpell(Player caster, @Nullable LivingEntity target) {
        // A cast needs the cooldown and any pending delay to be over; otherwise it returns false
        // and nothing changes.
        if (spellCooldown <= 0 && spellDelay <= 0 && !isDeadOrDying()) {
            boolean night = getDrakoninType() == DrakoninType.NIGHT;
            boolean air = !onGround();
            // The NIGHT type always dashes. Other types choose the air or ground animation, and
            // the delays of 10, 13 or 28 ticks postpone the release until that animation reaches
            // its strike.
            DrakoninNet.trigger(this, "action", night ? "dash" : air ? "spell_air" : "spell_ground");
            spellDelay = night ? 10 : (air ? 13 : 28);
            spellCaster = caster.getUUID();
            spellTarget = target;
            spellCooldown = SPELL_COOLDOWN;
            freeTicks = FREE_AFTER_SPELL;
            level().playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                    getSoundSource(), 0.45F, 1.5F);
            return true;
        }
        return false;
    }

    public int spellCooldown() {
        return spellCooldown;
    }

    void startDash(@Nullable LivingEntity target) {
        dashHit.clear();
        // Duration covers the distance plus 1.5 blocks at DASH_SPEED. For example, a target 10.5
        // blocks away gives ceil(12 / 1.5) = 8 ticks; the result is clamped to 4..14, and with no
        // target it is 14.
        int ticks = target == null ? DASH_TICKS
                : net.minecraft.util.Mth.clamp((int) Math.ceil((Math.sqrt(distanceToSqr(target)) + 1.5D) / DASH_SPEED), 4, DASH_TICKS);
        // The heading is locked now, and navigation is stopped so pathing does not fight the dash.
        dashYaw = getYRot();
        getNavigation().stop();
        entityData.set(DATA_DASH, ticks);
    }

    private Vec3 dashDirection() {
        // unridden on the server: keep the yaw locked at launch;
        // a flying rider aims the dash with their pitch
        float pitch = flying && getControllingPassenger() instanceof Player rider ? rider.getXRot() : 0.0F;
        // A ridden mount, or the client, uses the current yaw, which follows the rider; an
        // unridden server dash keeps dashYaw.
        return Vec3.directionFromRotation(pitch, isVehicle() || level().isClientSide ? getYRot() : dashYaw);
    }

    @Override
    public void travel(Vec3 input) {
        // The dash replaces normal travel entirely, so input is ignored for its duration.
        if (entityData.get(DATA_DASH) > 0 && isControlledByLocalInstance()) {
            Vec3 d = dashDirection().scale(DASH_SPEED);
            // gravity applies on the ground; in flight the dash direction alone drives the motion
            Vec3 v = !flying && (onGround() || !isNoGravity())
                    ? new Vec3(d.x, getDeltaMovement().y - 0.08D, d.z) : d;
            setDeltaMovement(v);
            move(MoverType.SELF, v);
            return;
        }
        if (isControlledByLocalInstance() && getControllingPassenger() instanceof Player rider) {
            // Jump comes only from the client input, so take-off can only start on the rider's
            // client.
            boolean jump = level().isClientSide && DrakoninClientInput.jumpDown();
            if (flying) {
                flyTravel(rider, input, jump);
                return;
            }
            // Take-off is allowed only from the ground or from water or lava, with an initial
            // upward speed of 0.55.
            if (jump && (onGround() || isInWater() || isInLava())) {
                flying = true;
                setDeltaMovement(getDeltaMovement().x, 0.55D, getDeltaMovement().z);
                move(MoverType.SELF, getDeltaMovement());
                return;
            }
            // Walking off a ledge still falls even though the no-gravity flag is set while ridden
            // in the air.
            if (isNoGravity() && !onGround() && !isInWater() && !isInLava()) {
                setDeltaMovement(getDeltaMovement().add(0.0D, -0.08D, 0.0D));
            }
        } else {
            // Without a local controlling player, flight state is dropped so the next ride starts
            // on the ground.
            flying = false;
        }
        super.travel(input);
    }

    private void flyTravel(Player rider, Vec3 input, boolean jump) {
        // Forward motion follows the rider's pitch, so looking up climbs; strafing stays
        // horizontal at 60% of the forward speed.
        Vec3 look = Vec3.directionFromRotation(rider.getXRot(), getYRot());
        Vec3 left = Vec3.directionFromRotation(0.0F, getYRot() - 90.0F);
        Vec3 target = look.scale(input.z * FLY_SPEED).add(left.scale(input.x * FLY_SPEED * 0.6D));
        if (jump) {
            target = target.add(0.0D, 0.4D, 0.0D);
        } else if (Math.abs(input.z) < 0.01D) {
            target = target.add(0.0D, -0.04D, 0.0D);
        }
        // Velocity moves 12% of the way toward the target each tick; from rest toward 0.75
        // forward, the first tick gives 0.09.
        Vec3 v = getDeltaMovement().lerp(target, 0.12D);
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        // Landing without upward motion ends flight.
        if (onGround() && v.y <= 0.01D) {
            flying = false;
        }
    }

    @Override
    public void tick() {
        super.tick();
        DrakoninCompanion.tickEntity(this);
        if (level().isClientSide) {
            // Horizontal distance moved this tick, eased in at 35% per tick into groundSpeed.
            float hs = (float) Math.hypot(getX() - xo, getZ() - zo);
            groundSpeed += (hs - groundSpeed) * 0.35F;
            // While airborne and out of water, a flap sound plays every 14 ticks on the client
            // only.
            if (!onGround() && !isInWater() && tickCount % 14 == 0) {
                level().playLocalSound(getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP,
                        getSoundSource(), 0.6F, 1.3F, false);
            }
            return;
        }
        tickSpell((ServerLevel) level());
        // no gravity flag while ridden in the air (walking travel adds its own fall); unridden
        // falls are capped to a slow glide
        boolean airRidden = isVehicle() && !onGround();
        // setNoGravity is called only on a change, which avoids writing the flag every tick.
        if (isNoGravity() != airRidden) {
            setNoGravity(airRidden);
        }
        // Unridden falls are clamped to -0.12 per tick; fall damage is disabled below as well.
        if (!isVehicle() && !onGround() && getDeltaMovement().y < -0.12D) {
            setDeltaMovement(getDeltaMovement().x, -0.12D, getDeltaMovement().z);
        }
    }

    @Override
    public boolean shouldTryTeleportToOwner() {
        // Teleporting to the owner obeys the same free period as the follow goal.
        return freeTicks <= 0 && super.shouldTryTeleportToOwner();
    }

    private void tickSpell(ServerLevel level) {
        if (spellCooldown > 0) {
            spellCooldown--;
        }
        if (freeTicks > 0) {
            freeTicks--;
        }
        // The pre-decrement fires the release on exactly the tick the delay reaches zero; a delay
        // of 10 releases on the tenth server tick.
        if (spellDelay > 0 && --spellDelay == 0) {
            Player caster = spellCaster == null ? null : level.getPlayerByUUID(spellCaster);
            // If the caster is offline or the mount is dying, the spell is dropped silently.
            if (caster != null && !isDeadOrDying()) {
                DrakoninSpells.release(this, caster, spellTarget);
            }
            // The target is cleared even when nothing was released, so a stale target never
            // carries over.
            spellTarget = null;
        }
        int dash = entityData.get(DATA_DASH);
        if (dash > 0) {
            entityData.set(DATA_DASH, dash - 1);
            // dash == 1 is the final tick.
            if (dash == 1 && !isVehicle()) {
                // end of the dash: stop horizontal motion and never keep moving upward
                setDeltaMovement(0.0D, Math.min(0.0D, getDeltaMovement().y), 0.0D);
            }
            // While unridden, the yaw and navigation are reset every dash tick so AI goals cannot
            // steer mid-dash.
            if (!isVehicle()) {
                setYRot(dashYaw);
                yBodyRot = yHeadRot = dashYaw;
                getNavigation().stop();
            }
            // The caster may be null here; it is passed as is to the enemy filter.
            Player caster = spellCaster == null ? null : level.getPlayerByUUID(spellCaster);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                    getX(), getY() + 1.0D, getZ(), 12, 0.8D, 0.6D, 0.8D, 0.05D);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    getX(), getY() + 1.0D, getZ(), 4, 0.6D, 0.4D, 0.6D, 0.01D);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(1.5D), x -> DrakoninSpellEntity.isEnemy(x, caster))) {
                // A failed add means this entity was already hit in this dash.
                if (!dashHit.add(e.getId())) {
                    continue;
                }
                // Deals 12 damage and knocks the target along the dash heading with a fixed upward
                // push of 0.6.
                e.hurt(damageSources().mobAttack(this), 12.0F);
                Vec3 push = dashDirection().scale(1.2D);
                e.setDeltaMovement(e.getDeltaMovement().add(push.x, 0.6D, push.z));
                // Marks the target's velocity change so the server sends it to clients.
                e.hurtMarked = true;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                        e.getX(), e.getY() + e.getBbHeight() / 2.0F, e.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    @Override
    public boolean causeFallDamage(float dist, float mult, DamageSource src) {
        // Falls never hurt this mount.
        return false;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // With no food and no offspring, the mount cannot be bred or fed.
        return false;
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DrakoninType", entityData.get(DATA_TYPE));
        tag.putInt("CompanionGen", companionGen);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, so older saves load as the index-0 type and companion
        // generation 0.
        entityData.set(DATA_TYPE, tag.getInt("DrakoninType"));
        companionGen = tag.getInt("CompanionGen");
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.RAVAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource s) {
        return SoundEvents.RAVAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.RAVAGER_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // Pitch is randomised within 1.25 to 1.40.
        return 1.25F + this.random.nextFloat() * 0.15F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    @Override
    public void die(DamageSource source) {
        // Companion cleanup runs before the vanilla death handling, and the death animation is
        // triggered afterwards.
        DrakoninCompanion.onDeath(this);
        super.die(source);
        DrakoninNet.trigger(this, "action", "death");
    }

    @Override
    protected void tickDeath() {
        // Replaces vanilla death timing so the mount lingers for 60 ticks while the death
        // animation holds, then broadcasts event 60 and is removed on the server only.
        if (++deathTime >= DEATH_TICKS && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller uses a 6-tick transition and stops entirely once the mount is
        // dying so the death pose is not overridden.
        controllers.add(new AnimationController<>(this, "movement", 6, state -> {
            if (isDeadOrDying()) {
                return PlayState.STOP;
            }
            // Any airborne state, ridden or falling, plays the flight loop at normal speed.
            if (!onGround() && !isInWater()) {
                state.getController().setAnimationSpeed(1.0D);
                return state.setAndContinue(RawAnimation.begin()
                        .thenLoop("animation.drakonin.fly_loop"));
            }
            // Playback scales with speed relative to WALK_REF. For example, a groundSpeed of 0.36
            // plays the walk at 2.0x, and the result is clamped to 0.75..2.8.
            boolean walking = state.isMoving() || groundSpeed > WALK_MIN;
            state.getController().setAnimationSpeed(walking
                    ? net.minecraft.util.Mth.clamp(groundSpeed / WALK_REF, 0.75F, 2.8F) : 1.0D);
            return state.setAndContinue(RawAnimation.begin().thenLoop(walking
                    ? "animation.drakonin.walk" : "animation.drakonin.idle"));
        }));

        // The action controller plays only triggered animations and otherwise stops; its triggers
        // arrive through DrakoninNet.
        controllers.add(new AnimationController<>(this, "action", 3,
                state -> state.getController().isPlayingTriggeredAnimation()
                        ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("death", RawAnimation.begin().then(
                        "animation.drakonin.death_animation", Animation.LoopType.HOLD_ON_LAST_FRAME))
                .triggerableAnim("spell_ground", RawAnimation.begin().thenPlay("animation.drakonin.spell_ground"))
                .triggerableAnim("spell_air", RawAnimation.begin().thenPlay("animation.drakonin.spell_air"))
                .triggerableAnim("dash", RawAnimation.begin()
                        .thenPlay("animation.drakonin.dash_start")
                        .thenPlay("animation.drakonin.dash_end"))
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // only damage that bypasses invulnerability (e.g. /kill, the void) gets through
        return !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // client-side smoothed horizontal speed, drives the walk animation and its playback speed
    private float groundSpeed;

    /**
     * The smoothed speed above which the mount counts as walking, even when GeckoLib reports no
     * movement.
     */
    private static final float WALK_MIN = 0.02F;

    /**
     * The speed at which the walk animation plays at 1.0x.
     */
    private static final float WALK_REF = 0.18F;
}
