/*
 * Implements a small ground bird on top of CritterEntity that hops while walking and takes short
 * scripted flights. takeOff sets a horizontal heading and a countdown of 40 to 79 ticks. The
 * server tick then decrements that countdown while pushing the bird along its heading with lift,
 * and sets a synced flying flag that clients use to pick the wing animation. Flights start from
 * damage, from landing in water, from a nearby player that scares() accepts, or from a 1-in-900
 * chance on grounded ticks. aiStep damps every downward velocity and fall damage is disabled, so
 * the bird glides down after a flight ends.
 */
package com.dornetor.mod.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Les oiseaux chanteurs — rouge-gorge, mésange, merle, chardonneret.
 *
 * <p>Ils sautillent au sol et s'envolent brièvement quand on les
 * effraie, qu'on les frappe, qu'ils tombent à l'eau ou parfois au
 * hasard ; l'anim de vol joue dès que l'oiseau est en l'air.
 */
public class SongbirdEntity extends CritterEntity {

    /** Ticks de vol restants. */
    private int flightTicks;
    /**
     * Unit horizontal heading of the current flight; it is only read while flightTicks is
     * positive.
     */
    private Vec3 flightDir = Vec3.ZERO;

    public SongbirdEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Standard mob defaults with 3 health, 0.20 speed and a 10-block follow range.
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 3.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.20D)
                .add(Attributes.FOLLOW_RANGE, 10.0D);
    }

    // ---- identité : 4 variantes ----------------------------------------

    @Override
    public String[] variants() {
        // Four skins, listed in the same order as variantNames.
        return new String[]{"rouge_gorge", "mesange", "merle", "chardonneret"};
    }

    @Override
    protected String[] variantNames() {
        return new String[]{"Rouge-gorge", "Mésange bleue", "Merle", "Chardonneret"};
    }

    // ---- IA : errance à pied, jamais pendant le vol --------------------

    @Override
    protected void registerGoals() {
        // Floating at top priority keeps the bird swimming upward while in water.
        goalSelector.addGoal(0, new FloatGoal(this));
        // Walking is refused while a flight counts down, so navigation cannot fight the flight
        // push.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D) {
            @Override public boolean canUse() {
                return flightTicks <= 0 && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /**
     * Synced because clients never run the flight logic but still need to know when to play FLY.
     */
    private static final EntityDataAccessor<Boolean> DATA_FLYING =
            SynchedEntityData.defineId(SongbirdEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLYING, false);
    }

    public boolean isFlying() {
        return entityData.get(DATA_FLYING);
    }

    /** Décolle l'oiseau, s'éloignant de {@code from} (ou au hasard s'il est nul). */
    private void takeOff(@Nullable Vec3 from) {
        // With a source, the heading is this position minus theirs with y zeroed, i.e. straight
        // away from them horizontally. Without one, x and z are random values in [-0.5, 0.5).
        Vec3 away = from == null
                ? new Vec3(this.random.nextDouble() - 0.5D, 0.0D, this.random.nextDouble() - 0.5D)
                : this.position().subtract(from).multiply(1.0D, 0.0D, 1.0D);
        // A source at the same x and z gives zero length; falling back to +x ensures the bird
        // still gets a real heading.
        if (away.lengthSqr() < 0.0001D) away = new Vec3(1.0D, 0.0D, 0.0D);
        this.flightDir = away.normalize();
        this.flightTicks = 40 + this.random.nextInt(40);
        // Stopping the current path keeps navigation from steering against the flight.
        this.getNavigation().stop();
        this.playSound(SoundEvents.PARROT_FLY, 0.5F, 1.6F);
    }

    /** Un coup reçu fait s'envoler l'oiseau, à l'opposé de l'attaquant. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Takes off only when damage was applied, the bird is not a corpse, and the code runs on
        // the server. It flees from the causing entity, such as a shooter rather than its arrow.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !isCorpse() && !level().isClientSide) {
            takeOff(source.getEntity() != null ? source.getEntity().position() : null);
        }
        return hurt;
    }

    // ---- locomotion : marcher au sol, battre des ailes en l'air --------

    @Override
    public void tick() {
        super.tick();
        // All flight logic runs on the server after the normal tick; corpses and no-AI birds skip
        // it entirely.
        if (level().isClientSide || isCorpse() || isNoAi()) return;

        // Tombé à l'eau hors vol : l'oiseau s'envole.
        if (isInWater() && flightTicks <= 0) takeOff(null);
        // En vol volontaire ou simplement en l'air hors de l'eau.
        boolean airborne = flightTicks > 0 || (!onGround() && !isInWater());
        // Also true while merely falling, so clients keep showing wings during the glide after a
        // flight.
        entityData.set(DATA_FLYING, airborne);

        // Au sol : s'envole si un joueur proche l'effraie, sinon rarement
        // au hasard.
        if (flightTicks <= 0 && onGround()) {
            // Checked on every grounded tick. A player within 5 blocks that scares() accepts sends
            // the bird away from them; otherwise the bird takes off at random about once in 900
            // ticks.
            Player threat = level().getNearestPlayer(getX(), getY(), getZ(), 5.0D,
                    e -> e instanceof Player p && scares(p));
            if (threat != null) takeOff(threat.position());
            else if (random.nextInt(900) == 0) takeOff(null);
        }

        if (flightTicks > 0) {
            flightTicks--;
            // L'essor puis une descente douce ; balancement latéral en vol,
            // et montée franche contre un obstacle.
            double lift = flightTicks > 25 ? 0.12D : 0.02D;
            // Lift is 0.12 while more than 25 ticks remain, then 0.02, and hitting a wall raises
            // it to 0.30 to climb over. For example, a 60-tick flight climbs for 34 ticks, then
            // drifts.
            if (horizontalCollision) lift = 0.30D;
            // The sideways vector is the heading rotated 90 degrees in the horizontal plane,
            // scaled by a sine of tickCount with amplitude 0.05 to make a gentle sway.
            Vec3 side = new Vec3(
                    -flightDir.z, 0.0D, flightDir.x).scale(Math.sin(tickCount * 0.4D) * 0.05D);
            Vec3 push = flightDir.scale(0.32D).add(side);
            // Keeps 60% of the old velocity and adds 0.4 of the push. The horizontal speed
            // therefore settles where v = 0.6v + 0.128, i.e. 0.32 along the heading.
            setDeltaMovement(getDeltaMovement().scale(0.6D).add(push.x * 0.4D, lift, push.z * 0.4D));
            // Converts radians to degrees; subtracting 90 aligns Minecraft yaw, where 0 faces +z,
            // with atan2 measured from +x.
            float yaw = (float) (Mth.atan2(flightDir.z, flightDir.x) * 57.2957763671875D) - 90.0F;
            setYRot(yaw);
            // Body and head are set to the same yaw so the model faces the flight heading.
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        } else if (onGround() && getDeltaMovement().horizontalDistanceSqr() > 0.002D && tickCount % 6 == 0) {
            // Petits sauts en marchant au sol.
            setDeltaMovement(getDeltaMovement().add(0.0D, 0.22D, 0.0D));
        }
    }

    // ---- chute planée ---------------------------------------------------

    @Override
    public void aiStep() {
        super.aiStep();
        // Les oiseaux ne tombent pas — ils descendent planant (chute freinée).
        Vec3 v = getDeltaMovement();
        // Runs after the vanilla AI step and cuts any downward speed to 60% each tick, turning
        // falls into a glide; upward motion is untouched.
        if (!onGround() && v.y < 0) setDeltaMovement(v.multiply(1.0D, 0.6D, 1.0D));
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // No fall damage at any height.
        return false;
    }

    @Override
    protected ItemStack[] dressLoot() {
        return new ItemStack[]{new ItemStack(Items.FEATHER)};
    }

    // ---- sons ----------------------------------------------------------

    @Override protected SoundEvent getAmbientSound() { return isCorpse() ? null : SoundEvents.PARROT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.PARROT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PARROT_DEATH; }
    /**
     * Random pitch between 1.7 and 2.1 for a high chirp; corpses return no ambient sound.
     */
    @Override public float getVoicePitch() { return 1.7F + random.nextFloat() * 0.4F; }
    @Override public int getAmbientSoundInterval() { return 160; }

    // ---- animation : posé, sautillant, ailé ou mort --------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.songbird.idle");
    /**
     * Built once and shared by all birds; death plays once and holds its final frame.
     */
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("animation.songbird.hop");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.songbird.fly");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.songbird.death");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Corpse outranks flying, which outranks movement, with a 2-tick blend between them.
        controllers.add(new AnimationController<>(this, "move", 2, state -> {
            if (isCorpse()) return state.setAndContinue(DEATH);
            if (isFlying()) return state.setAndContinue(FLY);
            return state.setAndContinue(state.isMoving() ? HOP : IDLE);
        }));
    }
}
