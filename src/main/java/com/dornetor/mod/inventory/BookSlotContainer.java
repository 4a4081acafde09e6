/*
 * Wraps the player's Curios spell_book slot as a one-slot Container. Every access looks the
 * handler up again through handler(), so the container follows the slot as it appears or
 * disappears. When there is no slot, reads give EMPTY and writes do nothing. Only index 0 of the
 * Curios handler is ever used, whatever slot number the caller passes.
 */
package com.dornetor.mod.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Adaptateur {@link Container} exposant le slot du Curios {@code spell_book}
 * du joueur. Volontairement lu dynamiquement à chaque appel : le slot peut
 * apparaître ou disparaître.
 *
 * Si le slot n'existe pas, le container se comporte comme vide.
 */
public final class BookSlotContainer implements Container {
    private final ServerPlayer player;

    public BookSlotContainer(ServerPlayer player) { this.player = player; }

    private IDynamicStackHandler handler() {
        // Any failure during the lookup, including an error thrown from Curios, is treated the
        // same as a missing slot.
        try {
            // A handler with zero slots is filtered out, so getItem never asks for index 0 of an
            // empty handler.
            return CuriosApi.getCuriosInventory(player)
                .flatMap(h -> h.getStacksHandler("spell_book"))
                .map(ICurioStacksHandler::getStacks)
                .filter(h -> h.getSlots() > 0)
                .orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** True si le slot est actuellement disponible. */
    public boolean available() { return handler() != null; }

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return getItem(0).isEmpty(); }

    @Override public ItemStack getItem(int slot) {
        IDynamicStackHandler h = handler();
        return h == null ? ItemStack.EMPTY : h.getStackInSlot(0);
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack current = getItem(0);
        if (current.isEmpty() || count <= 0) return ItemStack.EMPTY;
        // Worked: a count of 5 on a stack of 1 takes 1 and leaves an empty remainder.
        ItemStack taken = current.copyWithCount(Math.min(count, current.getCount()));
        ItemStack rest = current.copy();
        rest.shrink(taken.getCount());
        setItem(0, rest);
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(0);
        setItem(0, ItemStack.EMPTY);
        return current;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        IDynamicStackHandler h = handler();
        if (h != null) h.setStackInSlot(0, stack);
    }

    /**
     * Limits the slot to one item per stack for callers that respect getMaxStackSize.
     */
    @Override public int getMaxStackSize() { return 1; }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player p) { return true; }
    @Override public void clearContent() { setItem(0, ItemStack.EMPTY); }
}
