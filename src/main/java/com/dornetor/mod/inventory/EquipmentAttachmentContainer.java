/*
 * Exposes the player's three jewellery slots from the EQUIPMENT attachment as a Container with no
 * state of its own. Each call reads the attachment, and each change stores a new value through
 * withSlot. Index handling is left to EquipmentData, while isEmpty checks the neck, ring1 and
 * ring2 fields directly.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.attachment.EquipmentData;
import com.dornetor.mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adaptateur {@link Container} qui expose les 3 slots d'équipement bijou
 * (collier, bague 1, bague 2) stockés dans le DataAttachment du joueur.
 */
public final class EquipmentAttachmentContainer implements Container {
    public static final int SIZE = 3;
    private final ServerPlayer player;

    public EquipmentAttachmentContainer(ServerPlayer player) { this.player = player; }

    @Override public int getContainerSize() { return SIZE; }

    @Override public boolean isEmpty() {
        EquipmentData d = player.getData(ModAttachments.EQUIPMENT);
        return d.neck().isEmpty() && d.ring1().isEmpty() && d.ring2().isEmpty();
    }

    @Override public ItemStack getItem(int slot) {
        return player.getData(ModAttachments.EQUIPMENT).get(slot);
    }

    @Override public ItemStack removeItem(int slot, int count) {
        // An empty slot returns EMPTY without writing the attachment.
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = current.copy();
        // Worked: a request for 3 from a stack of 1 takes 1 and stores an empty remainder.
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

    /**
     * The other slots are preserved because withSlot is applied to freshly read data.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        player.setData(ModAttachments.EQUIPMENT,
            player.getData(ModAttachments.EQUIPMENT).withSlot(slot, stack));
    }

    @Override public void setChanged() {}
    /**
     * Always returns true, so this container never closes a menu by itself.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        player.setData(ModAttachments.EQUIPMENT, EquipmentData.EMPTY);
    }
}
