/*
 * Keeps the weapon slot (hotbar 8) holding only what WeaponSlot.allowed accepts, whatever put the
 * item there (commands, hotbar swaps, creative menu). Each server player tick, a refused stack is
 * moved to the first empty vanilla slot other than the weapon slot, then to the extended
 * inventory, and what is left is dropped at the player's feet.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.inventory.WeaponSlot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** La case d'arme ne garde que des armes (et les outils Evo). */
public final class WeaponSlotGuard {
    private WeaponSlotGuard() {}

    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Inventory inv = p.getInventory();
        ItemStack s = inv.getItem(WeaponSlot.HOTBAR);
        if (s.isEmpty() || WeaponSlot.allowed(s)) return;
        inv.setItem(WeaponSlot.HOTBAR, ItemStack.EMPTY);
        for (int i = 0; i < Inventory.INVENTORY_SIZE && !s.isEmpty(); i++) {
            if (i == WeaponSlot.HOTBAR || !inv.getItem(i).isEmpty()) continue;
            inv.setItem(i, s);
            s = ItemStack.EMPTY;
        }
        InventorySyncEvents.insertIntoExtInventory(p, s);
        if (!s.isEmpty()) p.drop(s, false);
        inv.setChanged();
    }
}
