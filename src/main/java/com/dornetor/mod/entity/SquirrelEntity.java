/*
 * Runs a small passive critter that flees when hurt and backs away from players that
 * CritterEntity::scares accepts. Now and then it sits still for a while. The sitting state is a
 * synced boolean: the server sets and clears it in tick, and the client animation controller and
 * the stroll goal read it through isSitting. Variant choice is left to byTier, and dressLoot
 * returns a single rabbit hide.
 */
package com.dornetor.mod.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

public class SquirrelEntity extends CritterEntity {

    /**
     * Synced so clients can choose the sit animation; it defaults to false in defineSynchedData.
     */
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(SquirrelEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Remaining sit time; counted down only on the server and not synced.
     */
    private int sitTicks;

    public SquirrelEntity(EntityType<? extends net.minecraft.world.entity.animal.Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.animal.Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 12.0);
    }

    @Override public String[] variants() { return new String[]{"roux", "gris", "sable"}; }
    @Override protected String[] variantNames() {
        return new String[]{"Écureuil roux", "Écureuil gris", "Écureuil des sables"};
    }
    @Override protected int pickVariant(ServerLevelAccessor level) { return byTier(level); }

    public boolean isSitting() { return entityData.get(DATA_SITTING); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_SITTING, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Panic outranks avoidance, so a hurt squirrel runs at double speed before any other
        // movement goal.
        this.goalSelector.addGoal(1, new PanicGoal(this, 2.0));
        // Backs away from players within 7 blocks that scares accepts, at 1.5 walking and 2.0
        // sprinting.
        this.goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.AvoidEntityGoal<>(
                this, Player.class, 7.0f, 1.5, 2.0, CritterEntity::scares));
        // While sitting, the squirrel does not start a random stroll; other goals are held back by
        // tick instead.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9) {
            @Override public boolean canUse() { return !isSitting() && super.canUse(); }
        });
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only read the synced flag, and a corpse never sits or stands.
        if (level().isClientSide || isCorpse()) return;
        if (isSitting()) {
            // Runs after the AI step in super.tick, so any path a goal starts while sitting is
            // cancelled on the same tick.
            getNavigation().stop();
            // Being hurt by anything, or a player within 5 blocks that scares accepts, ends the sit
            // at once.
            boolean scared = hurtTime > 0 || getLastHurtByMob() != null
                    || level().getNearestPlayer(getX(), getY(), getZ(), 5.0,
                            e -> e instanceof Player p && scares(p)) != null;
            // The predecrement makes a sit last sitTicks ticks unless something scares it first.
            if (--sitTicks <= 0 || scared) entityData.set(DATA_SITTING, false);
        } else if (onGround() && getNavigation().isDone() && random.nextInt(300) == 0) {
            sitTicks = 80 + random.nextInt(120);
            entityData.set(DATA_SITTING, true);
        }
    }

    @Override
    protected ItemStack[] dressLoot() {
        return new ItemStack[]{new ItemStack(Items.RABBIT_HIDE)};
    }

    /**
     * A corpse returns null, so it makes no ambient sound.
     */
    @Override protected SoundEvent getAmbientSound() { return isCorpse() ? null : SoundEvents.FOX_AMBIENT; }
    @Override protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) { return SoundEvents.RABBIT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RABBIT_DEATH; }
    /**
     * A high pitch, varied between 1.7 and 1.9.
     */
    @Override public float getVoicePitch() { return 1.8f + (random.nextFloat() - 0.5f) * 0.2f; }
    @Override public int getAmbientSoundInterval() { return 300; }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.squirrel.idle");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("animation.squirrel.sit");
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("animation.squirrel.hop");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.squirrel.death");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Priority order: a corpse plays and holds the death animation, a moving squirrel hops,
        // and otherwise it sits or idles depending on the synced flag.
        controllers.add(new AnimationController<>(this, "move", 3, state -> {
            if (isCorpse()) return state.setAndContinue(DEATH);
            if (state.isMoving()) return state.setAndContinue(HOP);
            return state.setAndContinue(isSitting() ? SIT : IDLE);
        }));
    }
}
