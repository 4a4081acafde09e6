/*
 * A deer mob that flees players and, when it would die, becomes a motionless, invulnerable corpse
 * instead of being removed. Players then interact with the corpse a fixed number of times on the
 * server; the last interaction drops beef and leather and discards the entity. Two synced values,
 * the corpse flag and the hits left, carry this state to clients and are saved to and restored
 * from NBT. A GeckoLib controller reads them, together with movement speed and a tick deadline for
 * the idle2 animation, to choose the death, idle, idle2, walk or running animation. Breeding is
 * disabled.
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

/**
 * Пассивный Олень:
 *  • бегает от игрока,
 *  • изредка проигрывает idle2,
 *  • после смерти превращается в «труп»:
 *      – анимация DEATH,
 *      – не двигается,
 *      – надо несколько раз взаимодействовать с трупом (разделка),
 *      – после последнего раза выпадает мясо + кожа.
 */
public class DeerEntity extends Animal implements GeoEntity {

    /* -------------------------------------------------- */
    /* Настройки и поля                                   */
    /* -------------------------------------------------- */

    /* Сколько взаимодействий нужно для разделки трупа. */
    public static final int MAX_DRESS_HITS = 4;

    /**
     * Multiplied by the MOVEMENT_SPEED attribute to get the horizontal speed per tick at or above
     * which running is shown instead of walk; with the base 0.25 the threshold is 0.2875.
     */
    private static final double RUN_SPEED_MULTIPLIER = 1.15;

    /**
     * Per-instance GeckoLib animation state, handed out through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /* idle2 таймер */
    private long idle2EndTick = -1L;
    /**
     * idle2EndTick starts at -1, so the tickCount check fails until a roll succeeds; after that,
     * idle2 is held for 40 ticks.
     */
    private static final int IDLE2_DURATION_TICKS = 40;
    /**
     * Bound for random.nextInt in the controller: idle2 starts only on a roll of 0, a 1 in 400
     * chance per evaluation while standing.
     */
    private static final int IDLE2_CHANCE_PER_TICK = 400;

    /* Синхронизируемые данные */
    private static final EntityDataAccessor<Boolean> DATA_DEAD =
            SynchedEntityData.defineId(DeerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Interactions remaining before the corpse is butchered; it starts at MAX_DRESS_HITS and is
     * reset to that value on death.
     */
    private static final EntityDataAccessor<Integer> DATA_DRESS_LEFT =
            SynchedEntityData.defineId(DeerEntity.class, EntityDataSerializers.INT);

    /* -------------------------------------------------- */
    /* Конструктор                                        */
    /* -------------------------------------------------- */

    public DeerEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /* -------------------------------------------------- */
    /* Attributes и AI                                    */
    /* -------------------------------------------------- */

    public static AttributeSupplier.Builder createAttributes() {
        // The MOVEMENT_SPEED set here also sets the walk/run threshold in registerControllers.
        return Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH,          10.0)
                .add(Attributes.MOVEMENT_SPEED,      0.25)
                .add(Attributes.FOLLOW_RANGE,       24.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));

        // A lower number means a higher priority, so panicking after damage at 1.5x speed
        // overrides fleeing from players.
        goalSelector.addGoal(1, new PanicGoal(this, 1.5));
        // Flees players within 8 blocks, using the 1.3 modifier while they are farther away and
        // 1.5 when they are close.
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 8.0F, 1.3, 1.5));

        // Wanders at base speed when no higher-priority goal is active.
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    /* -------------------------------------------------- */
    /* SynchedEntityData                                   */
    /* -------------------------------------------------- */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both accessors must be defined here before entityData.get can read them; a new deer is
        // alive with the full hit count.
        builder.define(DATA_DEAD,       false);
        builder.define(DATA_DRESS_LEFT, MAX_DRESS_HITS);
    }

    /* -------------------------------------------------- */
    /* Геттеры                                              */
    /* -------------------------------------------------- */

    public boolean isCorpse()        { return entityData.get(DATA_DEAD); }
    public int getDressHitsLeft()    { return entityData.get(DATA_DRESS_LEFT); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Stores corpse state under these NBT keys so a butchered-in-progress corpse survives a
        // reload.
        tag.putBoolean("Corpse", isCorpse());
        tag.putInt("DressHitsLeft", getDressHitsLeft());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_DEAD, tag.getBoolean("Corpse"));
        // If the key is missing, the default from defineSynchedData stays in place.
        if (tag.contains("DressHitsLeft")) entityData.set(DATA_DRESS_LEFT, tag.getInt("DressHitsLeft"));
        // registerGoals runs again for a reloaded entity, so a corpse must have its goals stripped
        // again here.
        if (isCorpse()) goalSelector.removeAllGoals(g -> true);
    }

    /* -------------------------------------------------- */
    /* Смерть                                               */
    /* -------------------------------------------------- */

    @Override
    public void die(DamageSource cause) {
        // An existing corpse takes the normal death path, so only the first lethal call turns the
        // deer into a corpse.
        if (isCorpse()) {
            super.die(cause);
            return;
        }

        /* Включаем режим трупа */
        setHealth(0.01F);
        // Health was just set slightly above zero so the entity is not treated as dead by the
        // normal dying logic.
        entityData.set(DATA_DEAD, true);
        entityData.set(DATA_DRESS_LEFT, dressHitsFor(null));
        // No AI and no goals keep the corpse still; invulnerability blocks further damage.
        setNoAi(true);
        goalSelector.removeAllGoals(g -> true);
        setInvulnerable(true);
        playSound(SoundEvents.GENERIC_HURT, 1f, 0.6f);
    }

    /* -------------------------------------------------- */
    /* Взаимодействие – разделка                         */
    /* -------------------------------------------------- */

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A live deer uses the normal Animal behaviour; because isFood is false, no item starts
        // breeding.
        if (!isCorpse()) return super.mobInteract(player, hand);     // живой олень не даёт еду

        // The client only reports success; counting and loot happen on the server, and the new
        // count reaches clients through synced data.
        if (level().isClientSide) return InteractionResult.SUCCESS;

        // Example: starting from 4, each interaction stores 3, 2, 1 and then 0; the fourth gives
        // left = 0 and triggers loot. The max keeps the stored value from going negative.
        int left = getDressHitsLeft() - 1;
        entityData.set(DATA_DRESS_LEFT, Math.max(0, left));

        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.2f);

        if (left <= 0 && level() instanceof ServerLevel) {
            // Drops each stack at the corpse position, then removes the corpse.
            for (ItemStack s : lootFor(player)) spawnAtLocation(s);
            discard();
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Always returns MAX_DRESS_HITS, whatever player is passed; die passes null.
     */
    private static int dressHitsFor(@Nullable Player ignored) {
        return MAX_DRESS_HITS;
    }

    /**
     * nextInt(2) yields 0 or 1, giving 2–3 beef and 1–2 leather, rolled with the player's level
     * random.
     */
    private static List<ItemStack> lootFor(Player p) {
        return List.of(
                new ItemStack(Items.BEEF, 2 + p.level().random.nextInt(2)),
                new ItemStack(Items.LEATHER, 1 + p.level().random.nextInt(2))
        );
    }

    /* -------------------------------------------------- */
    /* Репродукция                                                 */
    /* -------------------------------------------------- */

    @Override public boolean isFood(ItemStack s)                          { return false; }
    /**
     * No food item and no offspring, so this deer cannot breed.
     */
    @Nullable @Override public AgeableMob getBreedOffspring(ServerLevel l, AgeableMob o) { return null; }

    /* -------------------------------------------------- */
    /* GeckoLib                                           */
    /* -------------------------------------------------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Five ticks of blending between animations; the lambda re-selects the animation each time
        // GeckoLib evaluates this controller.
        controllers.add(new AnimationController<>(this, "controller", 5, state -> {

            /* ---------- труп ---------- */
            if (isCorpse()) {
                // PlayAndHold freezes the last frame of the death animation, so the corpse stays
                // in its death pose.
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold("death"));
            }

            /* ---------- живой олень ---------- */
            if (!state.isMoving()) {                         // стоит
                // Keeps idle2 running until the deadline set when it was rolled.
                if (this.tickCount < idle2EndTick) {
                    return state.setAndContinue(RawAnimation.begin().thenPlay("idle2"));
                }
                if (this.random.nextInt(IDLE2_CHANCE_PER_TICK) == 0) {
                    // Records the deadline before returning, so the following evaluations keep
                    // idle2 for its full duration.
                    idle2EndTick = this.tickCount + IDLE2_DURATION_TICKS;
                    return state.setAndContinue(RawAnimation.begin().thenPlay("idle2"));
                }
                return state.setAndContinue(RawAnimation.begin().thenLoop("idle"));
            }

            // Squared speeds are compared to avoid a square root. Example: threshold 0.2875
            // squares to about 0.0827, and a horizontal speed of 0.3 squares to 0.09, so running
            // is chosen.
            double velSq = getDeltaMovement().horizontalDistanceSqr();
            double runT  = getAttributeValue(Attributes.MOVEMENT_SPEED) * RUN_SPEED_MULTIPLIER;
            String anim = (velSq >= runT * runT) ? "running" : "walk";
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
