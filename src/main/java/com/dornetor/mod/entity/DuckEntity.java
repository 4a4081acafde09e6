/*
 * Defines a duck critter with three coat variants, a distinct duckling texture and name, water
 * buoyancy, a paddling goal and borrowed chicken sounds. When a wild adult female variant spawns,
 * finalizeSpawn adds a brood of ducklings around it. While a living duck is in water, aiStep keeps
 * it floating and PaddleGoal steers it toward nearby open-surface water. The server-side tick
 * sometimes sends a "dive" trigger, which the "action" animation controller plays once. The "move"
 * controller picks death, swim, walk or idle from the current state on every frame.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Canard — corps unique, 3 variantes de pelage (colvert / cane / blanc).
 */
public class DuckEntity extends CritterEntity {

    /**
     * Variant indices, in the same order as the variants() and variantNames() arrays.
     */
    public static final int COLVERT = 0;
    public static final int CANE    = 1;
    public static final int BLANC   = 2;

    public DuckEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        this.getNavigation().setCanFloat(true); // il « sait nager »
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.22D)
                .add(Attributes.FOLLOW_RANGE, 12.0D);
    }

    @Override
    public String[] variants() { return new String[] { "colvert", "cane", "blanc" }; }

    @Override
    protected String[] variantNames() {
        return new String[] { "Canard colvert", "Cane", "Canard blanc" };
    }

    @Override
    protected int pickVariant(ServerLevelAccessor level) {
        // r is 0 to 9, so 0–3 gives COLVERT (40%), 4–7 gives CANE (40%) and 8–9 gives BLANC (20%).
        int r = this.random.nextInt(10);
        return r < 4 ? COLVERT : (r < 8 ? CANE : BLANC);
    }

    /** Le caneton a sa propre texture. */
    @Override
    public String texture() {
        return this.isBaby() ? "caneton" : super.texture();
    }

    /** Caneton = nom distinct. */
    @Override
    protected Component getTypeName() {
        return this.isBaby() ? Component.literal("Caneton") : super.getTypeName();
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: panic first, then fleeing players, then following a parent, then
        // paddling, before strolling and looking around.
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.6D));
        // Flees only players accepted by CritterEntity::scares, within 5 blocks.
        this.goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 5.0F, 1.2D, 1.5D,
                CritterEntity::scares));
        this.goalSelector.addGoal(3, new FollowParentGoal(this, 1.15D));
        // PaddleGoal sits above RandomStrollGoal, and both claim the MOVE flag, so in water a
        // chosen paddle target overrides wandering.
        this.goalSelector.addGoal(4, new PaddleGoal(this));
        this.goalSelector.addGoal(5, new RandomStrollGoal(this, 0.9D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Une cane adulte apparaît avec sa couvée de canetons (hors reproduction). */
    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // Only a non-baby CANE from a non-breeding spawn gets a brood, so ducklings never bring
        // their own brood.
        if (!this.isBaby() && this.getVariant() == CANE && reason != MobSpawnType.BREEDING
                && level instanceof ServerLevel server) {
            // Brood size is 2 to 4.
            int brood = 2 + this.random.nextInt(3);
            for (int i = 0; i < brood; i++) {
                DuckEntity chick = FoxEntities.DUCK.get().create(server);
                // A failed create() skips that duckling, so the brood may come out smaller.
                if (chick == null) continue;
                chick.setVariant(this.random.nextBoolean() ? COLVERT : CANE);
                // Age -24000 makes the duckling a baby for 24000 ticks before it grows up.
                chick.setAge(-24000);
                // Each offset is (0..1 - 0.5) * 1.5, so ducklings land within 0.75 blocks of the
                // mother on X and Z, at her height.
                chick.moveTo(this.getX() + (this.random.nextDouble() - 0.5D) * 1.5D,
                        this.getY(), this.getZ() + (this.random.nextDouble() - 0.5D) * 1.5D,
                        this.getYRot(), 0.0F);
                server.addFreshEntity(chick);
            }
        }
        return out;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server, so the trigger reaches clients only through the packet.
        if (!this.level().isClientSide && !this.isCorpse()) {
            // Parfois, en nageant, il plonge la tête sous l'eau (action « dive »).
            if (this.isInWater() && this.random.nextInt(500) == 0) {
                // The packet names the "action" controller and its "dive" animation registered in
                // registerControllers; at 1 in 500 per tick, that averages one dive every 25
                // seconds in water.
                PacketDistributor.sendToPlayersTrackingEntity(this,
                        new TriggerAnimPacket(this.getId(), "action", "dive"));
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Flottaison : dans l'eau, dérive au lieu de couler.
        if (this.isInWater() && !this.isCorpse()) {
            // getFluidHeight gives how high the water reaches on the duck's box.
            double depth = this.getFluidHeight(FluidTags.WATER);
            Vec3 m = this.getDeltaMovement();
            // The duck settles where the water reaches 40% of its box height. For example, with a
            // box 0.5 high, a fluid height of 0.5 gives (0.5 - 0.2) * 0.3 = 0.09, clamped to 0.06
            // upward; a fluid height of 0.1 gives -0.03 downward.
            double lift = Mth.clamp((depth - this.getBbHeight() * 0.4D) * 0.3D, -0.04D, 0.06D);
            // Keeping only 30% of the vertical speed each tick damps bobbing around that level.
            this.setDeltaMovement(m.x, m.y * 0.3D + lift, m.z);
        }
    }

    /** Nage jusqu'à un point d'eau proche dont la surface est à l'air libre. */
    static class PaddleGoal extends Goal {
        /**
         * Target coordinates and the remaining tick budget are set in canUse and then read by
         * canContinueToUse and tick.
         */
        private final DuckEntity duck;
        private double tx, ty, tz;
        private int left;

        PaddleGoal(DuckEntity duck) { this.duck = duck; setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            // Tried only in water, and only about once in 30 checks, so ducks do not constantly
            // retarget.
            if (!duck.isInWater() || duck.isCorpse() || duck.getRandom().nextInt(30) != 0) return false;
            Level level = duck.level();
            // Samples 12 random columns within ±10 blocks of the duck, scanning each from 2 above
            // to 2 below its Y, and stops at the first water block with air directly above.
            for (int i = 0; i < 12; i++) {
                int dx = Mth.floor(duck.getX()) + duck.getRandom().nextInt(21) - 10;
                int dz = Mth.floor(duck.getZ()) + duck.getRandom().nextInt(21) - 10;
                for (int dy = 2; dy >= -2; dy--) {
                    BlockPos p = BlockPos.containing(dx, duck.getY() + dy, dz);
                    if (level.getFluidState(p).is(FluidTags.WATER) && level.getBlockState(p.above()).isAir()) {
                        // The target is the block centre, 0.9 above the block's base, near the
                        // surface; the duck has 200 ticks to reach it.
                        tx = dx + 0.5D; ty = p.getY() + 0.9D; tz = dz + 0.5D;
                        left = 200; return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Stops when the budget runs out, the duck leaves water or dies, or it gets within 1
            // block (squared distance 1).
            return left > 0 && duck.isInWater() && !duck.isCorpse() && duck.distanceToSqr(tx, ty, tz) > 1.0D;
        }

        @Override
        public void tick() { left--; duck.getMoveControl().setWantedPosition(tx, ty, tz, 0.8D); }
    }

    /**
     * Always false, so the duck never drowns in any fluid.
     */
    @Override
    public boolean canDrownInFluidType(FluidType fluidType) { return false; }

    // ---------- Butin ----------
    @Override
    protected ItemStack[] dressLoot() {
        // Ducklings give one feather; adults give one raw chicken plus 1 or 2 feathers.
        return this.isBaby()
                ? new ItemStack[] { new ItemStack(Items.FEATHER) }
                : new ItemStack[] { new ItemStack(Items.CHICKEN),
                        new ItemStack(Items.FEATHER, 1 + this.random.nextInt(2)) };
    }

    // ---------- Sons détournés ----------
    @Override
    protected SoundEvent getAmbientSound() {
        // Corpses make no ambient sound; hurt and death sounds are not gated this way.
        return this.isCorpse() ? null : SoundEvents.CHICKEN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.CHICKEN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.CHICKEN_DEATH;
    }

    @Override
    public float getVoicePitch() {
        // Ducklings sound at about 1.9 and adults at about 0.75, each varied by ±0.05.
        float base = this.isBaby() ? 1.9F : 0.75F;
        return base + (this.random.nextFloat() - 0.5F) * 0.1F;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 240;
    }

    // =================================================================
    // ANIMATIONS
    // animation.duck.idle / .walk / .swim (boucle) / .death (figée) +
    // action "dive" déclenchée (tête sous l'eau).
    // =================================================================
    private static final RawAnimation IDLE  = RawAnimation.begin().thenLoop("animation.duck.idle");
    private static final RawAnimation WALK  = RawAnimation.begin().thenLoop("animation.duck.walk");
    private static final RawAnimation SWIM  = RawAnimation.begin().thenLoop("animation.duck.swim");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.duck.death");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 3-tick transition blends between states; corpse beats water, which beats walking, so
        // a dead duck in water still holds its death pose.
        controllers.add(new AnimationController<>(this, "move", 3, state -> {
            if (this.isCorpse()) return state.setAndContinue(DEATH);
            if (this.isInWater()) return state.setAndContinue(SWIM);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));

        // This controller plays nothing of its own; it continues only while a triggered animation
        // runs, so "dive" plays once and then it falls idle again.
        controllers.add(new AnimationController<>(this, "action", 3, state -> state.getController().isPlayingTriggeredAnimation()
                ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("dive", RawAnimation.begin().thenPlay("animation.duck.dive"))
                .receiveTriggeredAnimations());
    }
}
