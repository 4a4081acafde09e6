/*
 * Exposes the four slots of the player's COSMETIC_ARMOR attachment as a Container, reading and
 * writing the attachment on every call. The mapping from slot to armour piece lives in
 * CosmeticArmorData.get and withSlot, while isEmpty reads the helmet, chest, legs and boots
 * directly.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.attachment.CosmeticArmorData;
import com.dornetor.mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CosmeticArmorAttachmentContainer implements Container {
    public static final int SIZE = 4;

    private final ServerPlayer player;

    public CosmeticArmorAttachmentContainer(ServerPlayer player) {
        this.player = player;
    }

    @Override public int getContainerSize() { return SIZE; }

    @Override public boolean isEmpty() {
        CosmeticArmorData d = player.getData(ModAttachments.COSMETIC_ARMOR);
        return d.helmet().isEmpty() && d.chest().isEmpty() && d.legs().isEmpty() && d.boots().isEmpty();
    }

    @Override public ItemStack getItem(int slot) {
        return player.getData(ModAttachments.COSMETIC_ARMOR).get(slot);
    }

    /**
     * Removal never changes the stored stack in place: it copies it, splits the count and writes
     * the remainder back through setItem, which stores a new attachment value.
     */
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = current.copy();
        taken.setCount(Math.min(count, current.getCount()));
        ItemStack remaining = current.copy();
        remaining.shrink(taken.getCount());
        setItem(slot, remaining);
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return current;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        // Read-modify-write: the current data is fetched first so that the other three pieces
        // carry over into the value built by withSlot.
        CosmeticArmorData data = player.getData(ModAttachments.COSMETIC_ARMOR);
        player.setData(ModAttachments.COSMETIC_ARMOR, data.withSlot(slot, stack));
    }

    /**
     * A no-op, because every setItem has already written the attachment.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        // Resets all four slots at once with the shared EMPTY value.
        player.setData(ModAttachments.COSMETIC_ARMOR, CosmeticArmorData.EMPTY);
    }
}
