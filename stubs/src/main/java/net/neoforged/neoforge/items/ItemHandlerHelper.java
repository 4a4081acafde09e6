// Stand-in for NeoForge (net.neoforged.neoforge.items.ItemHandlerHelper): holds only what this mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Inserts into slots already holding the same item first, then into the others; answers the rest. */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.isEmpty()) return stack;
        ItemStack rest = stack;
        for (int i = 0; i < handler.getSlots() && !rest.isEmpty(); i++) {
            ItemStack in = handler.getStackInSlot(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)) {
                rest = handler.insertItem(i, rest, simulate);
            }
        }
        for (int i = 0; i < handler.getSlots() && !rest.isEmpty(); i++) {
            if (handler.getStackInSlot(i).isEmpty()) {
                rest = handler.insertItem(i, rest, simulate);
            }
        }
        return rest;
    }
}
