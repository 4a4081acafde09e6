/*
 * Holds per-plant data for a placed crop: plant level 1..5, rarity 0..4, showcase and wild flags,
 * and a growth boost in 0..1. Every setter marks the entity changed so it is saved. The values
 * round-trip through NBT and reach clients through an update tag and packet built from the same
 * save data.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Métadonnées d'une pousse placée : niveau de plant + rareté tirée au semis. */
public class ElvaniaCropBlockEntity extends BlockEntity {
    /**
     * These defaults hold until init runs; loading a tag with no "level" key also gives 1.
     */
    private int cropLevel = 1;
    private int rarity = 0;
    // Plant d'exposition.
    private boolean showcase;
    // Plant sauvage.
    private boolean wild;
    // Boost de pousse, borné à 0..1 ; 0 = rien.
    private float boost;

    public ElvaniaCropBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.CROP_BE.get(), pos, state);
    }

    public int level() { return cropLevel; }
    public int rarity() { return rarity; }
    public boolean showcase() { return showcase; }
    public boolean wild() { return wild; }
    public float boost() { return boost; }
    public void setBoost(float v) {
        // For example, setBoost(1.4f) stores 1.0 and setBoost(-0.2f) stores 0.
        boost = Math.max(0, Math.min(1f, v));
        setChanged();
    }
    public void setWild(boolean v) { wild = v; setChanged(); }
    public void setShowcase(boolean v) { showcase = v; setChanged(); }

    public void init(int level, int rarity) {
        // For example, init(7, -1) stores level 5 and rarity 0. The block update that follows lets
        // clients get the new values right away instead of waiting for a later sync.
        cropLevel = Math.max(1, Math.min(5, level));
        this.rarity = Math.max(0, Math.min(4, rarity));
        setChanged();
        if (getLevel() != null) {
            getLevel().sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt returns 0 for a missing key, so the floor keeps the level at least 1; rarity and
        // boost are read as stored.
        cropLevel = Math.max(1, tag.getInt("level"));
        rarity = tag.getInt("rarity");
        showcase = tag.getBoolean("showcase");
        wild = tag.getBoolean("wild");
        boost = tag.getFloat("boost");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("level", cropLevel);
        tag.putInt("rarity", rarity);
        // Flags and boost are written only when set; absent keys read back as false and 0, so the
        // round trip keeps every value.
        if (showcase) tag.putBoolean("showcase", true);
        if (wild) tag.putBoolean("wild", true);
        if (boost > 0) tag.putFloat("boost", boost);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the same fields that saveAdditional writes.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
