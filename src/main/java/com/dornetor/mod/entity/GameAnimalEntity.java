/*
 * Abstract base for game animals whose first death leaves a corpse instead of removing them. The
 * corpse is invulnerable, has no AI and uses a smaller hitbox, and the knife hits it still needs
 * are kept as synced entity data. mobInteract takes knife hits from that count, and at zero the
 * subclass loot is dropped (through a bonus step) and the entity discarded. A corpse left alone is
 * removed after a timeout, and save/load restore the corpse state. Subclasses supply the hit count
 * by size, the loot and the corpse hitbox.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.item.SkinningKnifeItem;
import com.dornetor.mod.potion.HerboEffects;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Faune de gibier avec cycle de dépouillage : on abat l'animal, il devient cadavre
 * (au sol, sans IA, invulnérable), puis N coups de couteau le transforment en loot.
 */
public abstract class GameAnimalEntity extends Animal implements GeoEntity, DressableCorpse {

    /**
     * Synced so clients know about the corpse too: isCorpse and the hitbox switch read this flag
     * on both sides.
     */
    private static final EntityDataAccessor<Boolean> DATA_DEAD =
            SynchedEntityData.defineId(GameAnimalEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Starts at 1 as a placeholder; die() sets the real count for the animal's size.
     */
    private static final EntityDataAccessor<Integer> DATA_DRESS_LEFT =
            SynchedEntityData.defineId(GameAnimalEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counted in server ticks only, and not saved, so a reload restarts the 5-minute timer.
     */
    private int corpseAge;

    protected GameAnimalEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Coups de couteau nécessaires pour dépouiller (taille adulte ou baby). */
    protected abstract int dressHits(boolean baby);

    /** Loot final quand le dépouillage est terminé. */
    protected abstract ItemStack[] dressLoot();

    /** Hitbox couchée de l'animal mort. */
    protected abstract EntityDimensions corpseSize();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DEAD, false);
        builder.define(DATA_DRESS_LEFT, 1);
    }

    @Override public boolean isCorpse() { return entityData.get(DATA_DEAD); }
    @Override public int getDressHitsLeft() { return entityData.get(DATA_DRESS_LEFT); }
    @Override public int getDressHitsMax() { return dressHits(isBaby()); }

    /** Première mort = cadavre ; une mort sur un cadavre passe par la mort normale. */
    @Override
    public void die(DamageSource source) {
        // The vanilla path runs only for a corpse that dies again.
        if (isCorpse()) {
            super.die(source);
            return;
        }
        // Health stays slightly above zero, so the entity is not treated as dying, and skipping
        // super.die also skips the vanilla drops; the loot comes only from dressing.
        setHealth(0.01F);
        entityData.set(DATA_DEAD, true);
        // Needs the full hit count for the current size, e.g. a baby can need fewer hits than an
        // adult.
        entityData.set(DATA_DRESS_LEFT, dressHits(isBaby()));
        setNoAi(true);
        goalSelector.removeAllGoals(g -> true);
        targetSelector.removeAllGoals(g -> true);
        // Invulnerability together with the hurt override keeps attacks from killing the corpse by
        // mistake.
        setInvulnerable(true);
        refreshDimensions();
        if (getDeathSound() != null) playSound(getDeathSound(), 1.0F, getVoicePitch());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returns false for a corpse, so no damage, knockback or hurt effects apply.
        return !isCorpse() && super.hurt(source, amount);
    }

    /** Tuer un cadavre l'efface directement. */
    @Override
    public void kill() {
        if (isCorpse()) {
            // Removes the corpse with no loot.
            discard();
        } else {
            super.kill();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && isCorpse()) {
            // 6000 ticks is 5 minutes at 20 ticks per second.
            if (++corpseAge > 6000) discard(); // 5 min abandonné sans dépouillage
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!isCorpse()) return super.mobInteract(player, hand);
        // The client only reports success; all changes to hits and loot happen on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        int hits = SkinningKnifeItem.dressHits(player, hand);
        if (hits <= 0) return InteractionResult.SUCCESS; // pas un couteau : rien
        // Several hits can land at once, e.g. 3 left minus 2 gives 1; minus 5 gives −2, which is
        // stored as 0 and finishes the corpse.
        int left = entityData.get(DATA_DRESS_LEFT) - hits;
        entityData.set(DATA_DRESS_LEFT, Math.max(0, left));
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.2F);
        if (left <= 0 && level() instanceof ServerLevel) {
            // Empty stacks are skipped; each other stack goes through dressBonus before it drops
            // at the corpse.
            for (ItemStack s : dressLoot()) {
                if (!s.isEmpty()) {
                    ItemStack bonus = HerboEffects.dressBonus(player, s, this.random);
                    spawnAtLocation(bonus);
                }
            }
            discard();
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return isCorpse() ? corpseSize() : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients get DATA_DEAD through sync, not through die(), so the hitbox must be refreshed
        // here.
        if (DATA_DEAD.equals(key)) refreshDimensions();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Nothing extra is written for a living animal, so a missing key on load means it was
        // alive.
        if (isCorpse()) {
            tag.putBoolean("Corpse", true);
            tag.putInt("DressLeft", getDressHitsLeft());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.getBoolean("Corpse")) {
            entityData.set(DATA_DEAD, true);
            // Older saves without DressLeft start again at the full hit count.
            entityData.set(DATA_DRESS_LEFT, tag.contains("DressLeft") ? tag.getInt("DressLeft") : getDressHitsMax());
            setNoAi(true);
            setInvulnerable(true);
            refreshDimensions();
        }
    }

    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override @Nullable public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    /**
     * A corpse cannot be pushed and does not push others, so it stays where it fell.
     */
    @Override public boolean isPushable() { return !isCorpse() && super.isPushable(); }
    @Override protected void doPush(Entity entity) { if (!isCorpse()) super.doPush(entity); }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
