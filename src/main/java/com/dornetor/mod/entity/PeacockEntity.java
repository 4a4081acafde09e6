/*
 * Defines a peacock built on GameAnimalEntity: a ground bird that wanders, keeps its distance from
 * players who are not sneaking, and panics when hurt. Its first death leaves a corpse that the
 * skinning knife dresses into feathers and a little poultry. The "move" animation controller
 * picks death, walk or idle from the corpse state and movement.
 */
package com.dornetor.mod.entity;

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
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/** Paon : flâne, s'écarte des joueurs qui ne sont pas accroupis. */
public class PeacockEntity extends GameAnimalEntity {

    public PeacockEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.8));
        // Keeps 6 blocks from players who are neither sneaking nor spectating.
        this.goalSelector.addGoal(2,
                new AvoidEntityGoal<Player>(this, Player.class, 6.0F, 1.1, 1.5,
                        p -> !p.isShiftKeyDown() && !p.isSpectator()));
        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    // Dépouillage
    @Override protected int dressHits(boolean baby) { return baby ? 1 : 2; }
    @Override protected ItemStack[] dressLoot() {
        // 2 to 4 feathers and one raw chicken, since nextInt(3) returns 0 to 2.
        return new ItemStack[]{
            new ItemStack(Items.FEATHER, 2 + this.random.nextInt(3)),
            new ItemStack(Items.CHICKEN, 1)
        };
    }
    @Override protected EntityDimensions corpseSize() { return EntityDimensions.scalable(0.9f, 0.4f); }

    @Override protected SoundEvent getAmbientSound() { return isCorpse() ? null : SoundEvents.PARROT_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.PARROT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PARROT_DEATH; }
    /** Cri plus grave que celui du perroquet. */
    @Override public float getVoicePitch() { return 0.7F + random.nextFloat() * 0.1F; }
    @Override public int getAmbientSoundInterval() { return 240; }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.peacock.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.peacock.walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.peacock.death");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // Corpse first, so it holds the fallen pose whatever the movement.
        c.add(new AnimationController<>(this, "move", 3, state -> {
            if (isCorpse()) return state.setAndContinue(DEATH);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
    }
}
