/*
 * Exposes the player's BAG_EXT_INVENTORY attachment as a 48-slot Container with no extra logic.
 * Every read fetches the attachment, and every write stores a new value built by withSlot. The 48
 * slots are the two 24-slot windows that BagEquipmentAttachmentContainer fills when a bag is
 * equipped and empties when one is removed. Items placed here therefore end up inside whichever
 * bag is taken out of the matching slot.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.attachment.BagExtInventoryData;
import com.dornetor.mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adaptateur {@link Container} sur le DataAttachment {@link BagExtInventoryData}
 * (48 slots).
 */
public final class BagExtInventoryAttachmentContainer implements Container {
    private final ServerPlayer player;

    public BagExtInventoryAttachmentContainer(ServerPlayer player) { this.player = player; }

    @Override public int getContainerSize() { return 48; }

    @Override public boolean isEmpty() {
        BagExtInventoryData d = player.getData(ModAttachments.BAG_EXT_INVENTORY);
        for (int i = 0; i < 48; i++) if (!d.get(i).isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        return player.getData(ModAttachments.BAG_EXT_INVENTORY).get(slot);
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = current.copy();
        // Worked: taking 10 from a stack of 64 returns 10 and stores a remainder of 54; asking for
        // 100 takes all 64 and stores an empty stack.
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
        player.setData(ModAttachments.BAG_EXT_INVENTORY,
            player.getData(ModAttachments.BAG_EXT_INVENTORY).withSlot(slot, stack));
    }

    /**
     * Nothing to flush here, because setItem already writes the attachment on every change.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        player.setData(ModAttachments.BAG_EXT_INVENTORY, BagExtInventoryData.empty());
    }
}
