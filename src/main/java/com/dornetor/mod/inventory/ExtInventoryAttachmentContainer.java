/*
 * Exposes the player's EXT_INVENTORY attachment as a 13-slot Container. It reads the attachment on
 * each call and stores a new value built by withSlot on each change. All removal goes through
 * setItem, so the attachment is the only place the items live.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.attachment.ExtInventoryData;
import com.dornetor.mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ExtInventoryAttachmentContainer implements Container {
    private final ServerPlayer player;

    public ExtInventoryAttachmentContainer(ServerPlayer player) { this.player = player; }

    /**
     * Kept in step with the literal 13 used as the loop bound in isEmpty.
     */
    @Override public int getContainerSize() { return 13; }

    @Override public boolean isEmpty() {
        ExtInventoryData d = player.getData(ModAttachments.EXT_INVENTORY);
        for (int i = 0; i < 13; i++) if (!d.get(i).isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        return player.getData(ModAttachments.EXT_INVENTORY).get(slot);
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = current.copy();
        // Worked: removing 1 from a stack of 16 returns a copy with count 1 and stores 15.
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
        player.setData(ModAttachments.EXT_INVENTORY,
            player.getData(ModAttachments.EXT_INVENTORY).withSlot(slot, stack));
    }

    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        // Replaces the whole attachment with an empty value instead of clearing the 13 slots one
        // by one.
        player.setData(ModAttachments.EXT_INVENTORY, ExtInventoryData.empty());
    }
}
