/*
 * Keeps up to three flasks, each boiling on its own arm of a triangular stand, and turns each into
 * its boiled form once its tick counter reaches its target. Slot contents, progress and target are
 * parallel per-slot state. The server advances this state in serverTick and writes it out, and
 * changed() resyncs it to clients through the update tag. The client also advances progress
 * locally between syncs, so the smooth progress bar and the bubbling particles keep moving.
 * Interaction goes through nearestSlot to pick an arm, then insert, takeDone, takeBoiling or
 * takeAll.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.dornetor.mod.potion.FoxEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Réchaud d'ébullition : 3 bras (triangle, rendu client), 3 emplacements
 * indépendants. La fiole brute bout → elle devient une potion filtrée
 * (ElvaniaPotionItem.boiled) que le joueur récupère d'un clic.
 *
 * <p>Chaque fiole a sa propre progression ({@link #progress(int, float)}) et ses
 * particules d'ébullition au-dessus de son bras.
 */
public class BoilingStandBlockEntity extends BlockEntity {
    public static final int SLOTS = 3;

    /** Position des 3 bras dans le plan du réchaud (en px de bloc 0..16), pour le rendu. */
    public static final float[] ARM_X = {8.0f, 4.46f, 11.54f};
    /**
     * ARM_X and ARM_Z are indexed together by slot number, so both must hold SLOTS entries.
     */
    public static final float[] ARM_Z = {3.0f, 11.54f, 11.54f};

    /** Hauteur (en bloc) du haut des anneaux de bras. */
    public static final float RING_TOP = 13f / 16f;

    private final NonNullList<ItemStack> slots = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Ticks boiled so far per slot. It may overshoot total by one when the doubled step applies.
     */
    private final int[] progress = new int[SLOTS];
    /**
     * Target ticks per slot; 0 means the slot is empty or was just cleared.
     */
    private final int[] total = new int[SLOTS];

    public BoilingStandBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.BOILING_STAND_BE.get(), pos, state);
    }

    public ItemStack slot(int i) {
        return slots.get(i);
    }

    /** Fiole en ébullition (non vide et pas terminée). */
    public boolean isBoiling(int i) {
        // Comparing progress against total means an empty slot, with both values at 0, counts as
        // neither boiling nor done.
        return !slots.get(i).isEmpty() && progress[i] < total[i];
    }

    /** Fiole terminée, prête à être récupérée. */
    public boolean isDone(int i) {
        return !slots.get(i).isEmpty() && progress[i] >= total[i];
    }

    /** Ticks d'ébullition restants (0 si vide ou terminée). */
    public int remainingTicks(int i) {
        // Empty or finished slots give 0, since the difference is clamped rather than going
        // negative after an overshoot.
        return Math.max(0, total[i] - progress[i]);
    }

    /** Progression lissée 0..1 (partial tick) — 0 si fiole inerte. */
    public float progress(int i, float partialTick) {
        if (slots.get(i).isEmpty() || total[i] <= 0) return 0f;
        // The partial tick is added only while boiling, so a finished flask stays at exactly 1.
        // For example, progress 300, total 600 and partial 0.5 give 300.5/600 ≈ 0.501.
        return Math.min(1f, (progress[i] + (isBoiling(i) ? partialTick : 0f)) / total[i]);
    }

    /** Bras le plus proche (en px, coordonnées bloc) du point de visée joueur. */
    public int nearestSlot(Vec3 hit) {
        // Converts the hit point to block-local pixels so it can be compared with ARM_X and ARM_Z.
        double lx = (hit.x - worldPosition.getX()) * 16.0;
        double lz = (hit.z - worldPosition.getZ()) * 16.0;
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < SLOTS; i++) {
            // Uses squared distance, since only the ordering matters. A hit at the block centre
            // (8, 8) gives 25 for slot 0 and about 25.06 for slots 1 and 2, so slot 0 wins. Ties
            // keep the lower index because the comparison is strict.
            double d = (lx - ARM_X[i]) * (lx - ARM_X[i]) + (lz - ARM_Z[i]) * (lz - ARM_Z[i]);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /** Dépose une fiole brute sur le bras préféré (ou le premier libre). */
    public boolean insert(ItemStack raw, int preferred) {
        // Falls back to the first empty slot only when the preferred one is occupied. preferred
        // must be in 0..2, or get throws.
        int i = slots.get(preferred).isEmpty() ? preferred : -1;
        for (int k = 0; i < 0 && k < SLOTS; k++) if (slots.get(k).isEmpty()) i = k;
        // Rejects the insert if no slot is free or the item is not an ElvaniaPotionItem, leaving
        // the state unchanged.
        if (i < 0 || !(raw.getItem() instanceof ElvaniaPotionItem p)) return false;
        // Stores the passed stack object itself and starts its timer from the kind's boilTicks.
        slots.set(i, raw);
        progress[i] = 0;
        total[i] = AlchemyRecipes.boilTicks(p.kind());
        changed();
        return true;
    }

    /** Récupère une fiole terminée (préférée, sinon n'importe laquelle). */
    public ItemStack takeDone(int preferred) {
        // Same pattern as insert: use the preferred slot if it qualifies, otherwise the
        // lowest-index slot that does. It returns EMPTY if none qualifies.
        int i = isDone(preferred) ? preferred : -1;
        for (int k = 0; i < 0 && k < SLOTS; k++) if (isDone(k)) i = k;
        return i < 0 ? ItemStack.EMPTY : clear(i);
    }

    /** Reprend une fiole brute non terminée (préférée, sinon celle en cours). */
    public ItemStack takeBoiling(int preferred) {
        int i = isBoiling(preferred) ? preferred : -1;
        for (int k = 0; i < 0 && k < SLOTS; k++) if (isBoiling(k)) i = k;
        return i < 0 ? ItemStack.EMPTY : clear(i);
    }

    /** Vide tous les emplacements. */
    public NonNullList<ItemStack> takeAll() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (int i = 0; i < SLOTS; i++) if (!slots.get(i).isEmpty()) out.add(clear(i));
        return out;
    }

    /**
     * Resets progress and total to 0 so the freed slot reports neither boiling nor done, then
     * syncs.
     */
    private ItemStack clear(int i) {
        ItemStack s = slots.get(i);
        slots.set(i, ItemStack.EMPTY);
        progress[i] = 0;
        total[i] = 0;
        changed();
        return s;
    }

    /** Avance la progression de chaque fiole. L'effet Maître alchimiste (joueur
     *  à proximité) double la vitesse ; la présence est revérifiée toutes les 20 ticks. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, BoilingStandBlockEntity be) {
        for (int i = 0; i < SLOTS; i++) {
            if (!be.isBoiling(i)) continue;
            int step = 1;
            // The nearby-player search runs once a second, or on every tick while a boosted player
            // was last seen, so the boost ends on the first tick nobody qualifies. alchemistNear
            // is shared by all slots and is rewritten for each boiling slot.
            if (level.getGameTime() % 20 == 0 || be.alchemistNear) {
                step = level.isClientSide || level.getNearestPlayer(
                        pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 8.0,
                        e -> e instanceof Player pl
                                && pl.hasEffect(FoxEffects.ALCHEMIST)) == null ? 1 : 2;
            }
            be.alchemistNear = step == 2;
            be.progress[i] += step;
            // finish runs only on the server, and only once per flask, because the slot stops
            // counting as boiling afterwards.
            if (be.progress[i] >= be.total[i] && level instanceof ServerLevel sl) {
                be.finish(sl, i);
            }
        }
        // The crackle plays at random, about once every 60 ticks, even with no flask on the stand.
        if (level.random.nextInt(60) == 0)
            level.playSound(null, pos, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS,
                0.6f, 0.9f + level.random.nextFloat() * 0.2f);
        // Bouillonnement tant qu'une fiole bout (toutes les 30 ticks).
        if (level.getGameTime() % 30 == 0
                && (be.isBoiling(0) || be.isBoiling(1) || be.isBoiling(2)))
            level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS,
                0.4f, 1.1f + level.random.nextFloat() * 0.4f);
    }

    /**
     * Not saved, so after a reload the boost is found again at the next whole-second check.
     */
    private boolean alchemistNear = false;

    private void finish(ServerLevel level, int i) {
        // Progress is left at or above total, so the boiled stack now counts as done and is picked
        // up by takeDone.
        slots.set(i, ElvaniaPotionItem.boiled(slots.get(i)));
        Vec3 c = flaskTop(i);
        // Vapeur purifiée qui s'échappe à l'ébullition.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, c.x, c.y, c.z, 6, 0.12, 0.1, 0.12, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 3, 0.05, 0.05, 0.05, 0.01);
        level.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.8f, 1.3f);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.5f);
        // Syncs the swapped stack to clients, which otherwise would still show the raw flask.
        changed();
    }

    /** Point (monde, coordonnées bloc) au-dessus de la buse du bras i — origine des bulles. */
    public Vec3 flaskTop(int i) {
        // Converts the arm's pixel position to world blocks and places the point 0.42 above the
        // ring top. For slot 0 this is x+0.5, y+1.2325, z+0.1875.
        return new Vec3(worldPosition.getX() + ARM_X[i] / 16.0,
            worldPosition.getY() + RING_TOP + 0.42,
            worldPosition.getZ() + ARM_Z[i] / 16.0);
    }

    /**
     * Particules d'ébullition (client) — foyer et fumée du réchaud, puis par fiole :
     * bouillonnement tant que la fiole bout, éclat de purification une fois prête.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, BoilingStandBlockEntity be) {
        RandomSource rnd = level.random;
        if (rnd.nextFloat() < 0.08f)
            level.addParticle(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 0.25,
                pos.getZ() + 0.5, 0, 0, 0);
        if (rnd.nextFloat() < 0.15f)
            level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.4 + rnd.nextDouble() * 0.2,
                pos.getY() + 0.7, pos.getZ() + 0.4 + rnd.nextDouble() * 0.2, 0, 0.03, 0);
        for (int i = 0; i < SLOTS; i++) {
            if (be.slots.get(i).isEmpty()) continue;
            Vec3 c = be.flaskTop(i);
            if (be.isBoiling(i)) {
                // The client counts its own progress by one tick each frame tick, ignoring the
                // alchemist doubling, so the animation runs between server syncs. Each changed()
                // overwrites it with the server value.
                be.progress[i]++;
                if (rnd.nextFloat() < 0.30f)
                    level.addParticle(ParticleTypes.BUBBLE_POP,
                        c.x + (rnd.nextDouble() - 0.5) * 0.06, c.y - 0.05,
                        c.z + (rnd.nextDouble() - 0.5) * 0.06, 0, 0.03, 0);
                if (rnd.nextFloat() < 0.08f)
                    level.addParticle(ParticleTypes.WHITE_SMOKE, c.x, c.y, c.z, 0, 0.025, 0);
            } else {
                // A finished flask gives off occasional END_ROD sparkles instead of bubbles.
                if (rnd.nextFloat() < 0.05f)
                    level.addParticle(ParticleTypes.END_ROD, c.x + (rnd.nextDouble() - 0.5) * 0.15,
                        c.y - 0.1, c.z + (rnd.nextDouble() - 0.5) * 0.15, 0, 0.01, 0);
            }
        }
    }

    private void changed() {
        setChanged();
        // setChanged marks the chunk for saving. sendBlockUpdated pushes the update packet so
        // clients receive slots, progress and total. The null check covers calls made before the
        // entity is placed in a level.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clears slots first, because loadAllItems only fills the slots listed in the tag, and an
        // empty saved slot would otherwise keep stale contents.
        for (int i = 0; i < SLOTS; i++) slots.set(i, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("slots"), slots, registries);
        int[] p = tag.getIntArray("progress");
        int[] t = tag.getIntArray("total");
        for (int i = 0; i < SLOTS; i++) {
            // A missing or short array, for example from an older save, leaves that slot's
            // counters at 0, which marks it as not boiling.
            progress[i] = i < p.length ? p[i] : 0;
            total[i] = i < t.length ? t[i] : 0;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("slots", ContainerHelper.saveAllItems(new CompoundTag(), slots, registries));
        // Clones so the tag holds a snapshot, not the live arrays that the ticks keep changing.
        tag.putIntArray("progress", progress.clone());
        tag.putIntArray("total", total.clone());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state to clients on chunk load and on every changed() update.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
