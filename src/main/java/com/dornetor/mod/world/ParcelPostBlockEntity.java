/*
 * Holds the post's sign text and for-sale flag on part 0, saving them under "Label" and "Sale" and
 * sending the same two values to clients. set is the only writer: it marks the entity for saving
 * and triggers a block update, which sends getUpdatePacket's data to clients.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Stocke le texte et l'état À VENDRE du panneau. */
public class ParcelPostBlockEntity extends BlockEntity {
    /**
     * Empty until set or loaded.
     */
    private String label = "";
    private boolean sale;

    public ParcelPostBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.PARCEL_POST_BE.get(), pos, state);
    }

    public String label() { return label; }

    public boolean sale() { return sale; }

    public void set(String text, boolean forSale) {
        // An unchanged call returns early, with no save or network update; text must not be null,
        // since equals is called on it.
        if (text.equals(label) && forSale == sale) return;
        label = text;
        sale = forSale;
        setChanged();
        // Before the entity is attached to a level, only the fields change.
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(),
                    getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag,
                                  HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putString("Label", label);
        tag.putBoolean("Sale", sale);
    }

    @Override
    protected void loadAdditional(CompoundTag tag,
                                  HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Missing keys read back as an empty string and false.
        label = tag.getString("Label");
        sale = tag.getBoolean("Sale");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // The client tag carries only the two values, built fresh rather than from saveAdditional.
        CompoundTag t = new CompoundTag();
        t.putString("Label", label);
        t.putBoolean("Sale", sale);
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
