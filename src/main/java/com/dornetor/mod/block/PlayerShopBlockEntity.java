/*
 * Holds what a player shop sign shows: the owner (UUID and name) and up to a few showcase items
 * with the total number of listings. SurvieShops and PlayerShopPlacer set them on the server;
 * every change is saved and pushed to clients, where PlayerShopRenderer draws the sign text and
 * the floating items.
 */
package com.dornetor.mod.block;

import com.dornetor.mod.FoxBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Boutique joueur : propriétaire + vitrine (quelques objets) + nombre total d'objets en vente. */
public class PlayerShopBlockEntity extends BlockEntity {

    /** Null tant qu'aucun propriétaire n'est posé. */
    private UUID ownerId;
    private String ownerName = "";
    private final List<ItemStack> showcase = new ArrayList<>();
    private int count;

    public PlayerShopBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.PLAYER_SHOP_BE.get(), pos, state);
    }

    public UUID getOwnerId() { return ownerId; }
    public String getOwnerName() { return ownerName; }
    /** Objets affichés au-dessus du bloc (vide = rien à montrer). */
    public List<ItemStack> showcase() { return showcase; }
    /** Nombre total d'objets en vente, affiché sur l'enseigne. */
    public int count() { return count; }

    public void setOwner(UUID id, String name) {
        ownerId = id;
        ownerName = name == null ? "" : name;
        changed();
    }

    /** Remplace la vitrine par des copies des objets donnés, avec le total des annonces. */
    public void setShowcase(List<ItemStack> items, int total) {
        showcase.clear();
        for (ItemStack s : items) showcase.add(s.copy());
        count = total;
        changed();
    }

    private void changed() {
        setChanged();
        // Flag 3 sends the block update, so clients receive getUpdatePacket and redraw the sign.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        showcase.clear();
        for (Tag t : tag.getList("Showcase", Tag.TAG_COMPOUND)) {
            ItemStack s = ItemStack.parseOptional(reg, (CompoundTag) t);
            if (!s.isEmpty()) showcase.add(s);
        }
        count = tag.getInt("Count");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        tag.putString("OwnerName", ownerName);
        ListTag list = new ListTag();
        for (ItemStack s : showcase) if (!s.isEmpty()) list.add(s.save(reg));
        // Always written, even empty, so clients learn that the showcase was cleared.
        tag.put("Showcase", list);
        tag.putInt("Count", count);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) { return saveWithoutMetadata(reg); }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
