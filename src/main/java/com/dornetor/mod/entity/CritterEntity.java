/*
 * Serves as the shared base for small creatures, storing one synced, saved variant index that
 * chooses both the texture and the displayed name. Subclasses give the parallel variants and
 * variantNames arrays and may override pickVariant, using byTier to tie the variant to the
 * dimension tier. At spawn a variant is drawn only if none was set before, and loading a save sets
 * it, so saved or preset creatures keep theirs. Reads wrap the stored index into range. The class
 * also supplies a shared scare test, a one-hit dressing count, a small corpse and quieter sounds.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.world.WorldTravel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Socle des petites créatures : une entité par espèce, avec une donnée de variante synchronisée
 * et sauvegardée (texture et nom affiché suivent la variante).
 */
public abstract class CritterEntity extends GameAnimalEntity {
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(CritterEntity.class, EntityDataSerializers.INT);
    /**
     * Goes true on any setVariant call, including one from loading, and tells finalizeSpawn not to
     * draw a new variant.
     */
    private boolean variantSet;

    protected CritterEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Textures des variantes. */
    public abstract String[] variants();

    /** Noms affichés des variantes (même index que variants()). */
    protected abstract String[] variantNames();

    /** Tirage par défaut : une variante au hasard. */
    protected int pickVariant(ServerLevelAccessor level) {
        // Assumes variants() is not empty; an empty array makes nextInt throw.
        return random.nextInt(variants().length);
    }

    /** Variante selon le palier de la dimension (palier 1 = première variante) ; au hasard si
     *  le palier n'a pas de variante. */
    protected int byTier(ServerLevelAccessor level) {
        int tier = WorldTravel.tierOf(level.getLevel().dimension());
        // With 3 variants, tier 2 gives index 1, while tier 0 or tier 4 falls back to a random
        // pick.
        return tier >= 1 && tier <= variants().length ? tier - 1 : random.nextInt(variants().length);
    }

    public int getVariant() {
        // floorMod keeps any stored value in range: with 3 variants, 5 reads as 2 and -1 also
        // reads as 2.
        return Math.floorMod(entityData.get(DATA_VARIANT), variants().length);
    }

    public void setVariant(int variant) {
        entityData.set(DATA_VARIANT, variant);
        variantSet = true;
    }

    public String texture() {
        return variants()[getVariant()];
    }

    @Override
    protected Component getTypeName() {
        // variantNames() must be at least as long as variants(), since the same index reads both.
        return Component.literal(variantNames()[getVariant()]);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VARIANT, 0);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Une variante déjà fixée prime sur le tirage.
        if (!variantSet) {
            setVariant(pickVariant(level));
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The wrapped index is saved, not the raw synced value.
        tag.putInt("Variant", getVariant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Variant leaves the default 0 and variantSet false, so finalizeSpawn can
        // still draw one.
        if (tag.contains("Variant")) setVariant(tag.getInt("Variant"));
    }

    /** Un joueur effraie la créature, sauf s'il est accroupi ou spectateur. */
    protected static boolean scares(LivingEntity entity) {
        // Only players scare: crouching or spectating players, and all other living entities, do
        // not.
        return entity instanceof Player player && !player.isShiftKeyDown() && !player.isSpectator();
    }

    /** Un seul coup suffit pour dépecer. */
    @Override
    protected int dressHits(boolean baby) {
        return 1;
    }

    /** Taille du cadavre : petite et plate. */
    @Override
    protected EntityDimensions corpseSize() {
        return EntityDimensions.scalable(0.5F, 0.25F);
    }

    /** Sons plus discrets. */
    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }
}
