/*
 * A small deer mob that flees players and panics when hurt, and on its first death stays in place
 * as a corpse instead of disappearing. die switches it into corpse state with a dress counter,
 * mobInteract counts that counter down on the server and drops meat and leather when it reaches
 * zero, and the save methods persist both values. The GeckoLib controller reads the same synced
 * corpse flag and the current movement to choose between the death, idle, idle2, walk and running
 * animations.
 */
package com.dornetor.mod.entity;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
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

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BabyDeerEntity extends Animal implements GeoEntity {

    /**
     * Interactions needed to dress a corpse: the counter starts at 4, so the fourth interaction
     * drops the loot.
     */
    public static final int MAX_DRESS_HITS = 4;
    private static final double RUN_SPEED_MULTIPLIER = 1.15;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Tick count until which idle2 keeps playing; -1 means none has started. It is not saved.
     */
    private long idle2EndTick = -1;
    private static final int IDLE2_DURATION_TICKS = 40;
    /**
     * Used as a 1-in-400 roll each time the controller is evaluated while the deer stands still.
     */
    private static final int IDLE2_CHANCE_PER_TICK = 400;

    /**
     * Synced to clients so the animation controller can show the corpse pose there.
     */
    private static final EntityDataAccessor<Boolean> DATA_DEAD =
            SynchedEntityData.defineId(BabyDeerEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_DRESS_LEFT =
            SynchedEntityData.defineId(BabyDeerEntity.class, EntityDataSerializers.INT);

    public BabyDeerEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence: floating beats panic at 1.5× speed after damage, which
        // beats fleeing players within 8 blocks at 1.3× (1.5× when close), then wandering and
        // looking.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.5));
        this.goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 8.0f, 1.3, 1.5));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DEAD, false);
        builder.define(DATA_DRESS_LEFT, MAX_DRESS_HITS);
    }

    public boolean isCorpse() { return this.entityData.get(DATA_DEAD); }
    public int getDressHitsLeft() { return this.entityData.get(DATA_DRESS_LEFT); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Corpse", isCorpse());
        tag.putInt("DressHitsLeft", getDressHitsLeft());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only corpses restore the counter and lose their goals; a saved living deer keeps the
        // defaults set in defineSynchedData.
        if (tag.getBoolean("Corpse")) {
            this.entityData.set(DATA_DEAD, true);
            this.entityData.set(DATA_DRESS_LEFT, tag.getInt("DressHitsLeft"));
            this.goalSelector.removeAllGoals(goal -> true);
        }
    }

    @Override
    public void die(DamageSource source) {
        // Once already a corpse, a further death runs the normal death.
        if (isCorpse()) { super.die(source); return; }

        // Première mort : l'entité reste en place comme carcasse à dépecer.
        setHealth(0.01f);
        this.entityData.set(DATA_DEAD, true);
        this.entityData.set(DATA_DRESS_LEFT, dressHitsFor(null));

        this.setNoAi(true);
        this.goalSelector.removeAllGoals(goal -> true);
        this.setInvulnerable(true);

        this.playSound(SoundEvents.GENERIC_HURT, 1.0f, 0.6f);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Living deer keep the default interaction.
        if (!isCorpse()) return super.mobInteract(player, hand);
        // The client reports success without touching state; the counter changes only on the
        // server and reaches clients through synced data.
        if (this.level().isClientSide) return InteractionResult.SUCCESS;

        // With 1 hit left, left becomes 0, 0 is stored and the loot drops; the clamp keeps the
        // stored value from going negative.
        int left = getDressHitsLeft() - 1;
        this.entityData.set(DATA_DRESS_LEFT, Math.max(0, left));

        this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.2f);

        if (left <= 0 && this.level() instanceof ServerLevel serverLevel) {
            for (ItemStack stack : lootFor(player)) {
                this.spawnAtLocation(stack);
            }
            this.discard();
        }

        return InteractionResult.SUCCESS;
    }

    private static int dressHitsFor(@Nullable Player player) {
        return MAX_DRESS_HITS;
    }

    private static List<ItemStack> lootFor(Player player) {
        // nextInt(2) returns 0 or 1, giving 2 to 3 beef and 1 to 2 leather.
        return List.of(
                new ItemStack(Items.BEEF, 2 + player.level().random.nextInt(2)),
                new ItemStack(Items.LEATHER, 1 + player.level().random.nextInt(2))
        );
    }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5 is the transition time in ticks when switching between animations.
        controllers.add(new AnimationController<>(this, "controller", 5, state -> {
            if (isCorpse()) {
                // thenPlayAndHold keeps the final death pose instead of looping.
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("death"));
            }
            if (!state.isMoving()) {
                // Once started, idle2 keeps being returned until its 40-tick window ends, after
                // which the roll resumes.
                if (this.tickCount < idle2EndTick) {
                    return state.setAndContinue(RawAnimation.begin().thenPlay("idle2"));
                }
                if (this.random.nextInt(IDLE2_CHANCE_PER_TICK) == 0) {
                    idle2EndTick = this.tickCount + IDLE2_DURATION_TICKS;
                    return state.setAndContinue(RawAnimation.begin().thenPlay("idle2"));
                }
                return state.setAndContinue(RawAnimation.begin().thenLoop("idle"));
            }
            // Squared values are compared to avoid a square root: with movement speed 0.25 the
            // threshold is 0.25 × 1.15 = 0.2875, squared about 0.0827, so a horizontal movement of
            // 0.3 per tick (0.09) shows running and 0.2 (0.04) shows walk.
            double speedSq = this.getDeltaMovement().horizontalDistanceSqr();
            double runThreshold = this.getAttributeValue(Attributes.MOVEMENT_SPEED) * RUN_SPEED_MULTIPLIER;
            String anim = speedSq >= (runThreshold * runThreshold) ? "running" : "walk";
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
