/*
 * Defines a hare that runs from nearby players who are neither crouching nor spectating, panics
 * when hurt, and wanders otherwise. On the server, each tick adds a sideways hop while it runs
 * fast on the ground. Once it is a corpse, the hops and ambient sound stop, and dressing it yields
 * meat, hide and sometimes a rabbit foot. An animation controller picks death, hop or idle from
 * the corpse state and movement.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/** Lièvre : fuit les joueurs proches qui ne sont pas accroupis. */
public class HareEntity extends GameAnimalEntity {

    public HareEntity(EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        // Fuit les joueurs proches qui ne sont ni accroupis ni spectateurs,
        // et panique quand il est blessé.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Panic outranks fleeing from players, so a hurt hare bolts at speed 2.2 whether or not
        // the player is crouching.
        this.goalSelector.addGoal(1, new PanicGoal(this, 2.2));
        // Flees players within 8 blocks: 1.6 is the walk speed away and 2.1 the faster speed once
        // the player is close; the predicate spares sneaking players and spectators.
        this.goalSelector.addGoal(2,
                new AvoidEntityGoal<Player>(this, Player.class, 8.0F, 1.6, 2.1,
                        p -> !p.isShiftKeyDown() && !p.isSpectator()));
        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // Hops are decided only on the server and never for a corpse.
        if (level().isClientSide || isCorpse()) return;

        maybeHop();
    }

    /** Petit bond latéral périodique quand il court. */
    private void maybeHop() {
        // Fires every 12 ticks, only on the ground and only above a horizontal speed of 0.15
        // blocks per tick (0.15² = 0.0225), so the vector normalized next is never zero.
        if (onGround() && tickCount % 12 == 0 && getDeltaMovement().horizontalDistanceSqr() > 0.0225) {
            // (-z, 0, x) is the motion turned 90° about the vertical: moving +x at 0.2 gives (0,
            // 0, 0.2), normalized to (0, 0, 1) and scaled to a kick of ±0.35 on z, with the side
            // chosen at random.
            Vec3 d = new Vec3(-getDeltaMovement().z, 0, getDeltaMovement().x)
                    .normalize().scale(random.nextBoolean() ? 0.35 : -0.35);
            // Adds the sideways kick plus 0.25 upward to the current motion instead of replacing
            // it, so the run continues through the hop.
            setDeltaMovement(getDeltaMovement().add(d.x, 0.25, d.z));
        }
    }

    // Dépouillage
    @Override protected int dressHits(boolean baby) { return 1; }
    @Override protected ItemStack[] dressLoot() {
        return new ItemStack[]{
            new ItemStack(Items.RABBIT, 1 + this.random.nextInt(2)),
            new ItemStack(FoxItems.RAW_HIDE_T1.get(), 1),
            this.random.nextFloat() < 0.10f ? new ItemStack(Items.RABBIT_FOOT) : ItemStack.EMPTY
        };
    }
    @Override protected EntityDimensions corpseSize() { return EntityDimensions.scalable(0.6f, 0.3f); }

    /**
     * Returning null silences the ambient sound for a corpse.
     */
    @Override protected SoundEvent getAmbientSound() { return isCorpse() ? null : SoundEvents.RABBIT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.RABBIT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RABBIT_DEATH; }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hare.idle");
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("animation.hare.hop");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.hare.death");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // The 3 is the transition length in ticks between animations.
        c.add(new AnimationController<>(this, "move", 3, state -> {
            if (isCorpse()) return state.setAndContinue(DEATH);
            return state.setAndContinue(state.isMoving() ? HOP : IDLE);
        }));
    }
}
