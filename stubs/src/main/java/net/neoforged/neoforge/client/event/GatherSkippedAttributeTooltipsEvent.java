// Stand-in for NeoForge (net.neoforged.neoforge.client.event.GatherSkippedAttributeTooltipsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;

/** Before an item's attribute lines are added to its tooltip; skipAll leaves them all out. */
public class GatherSkippedAttributeTooltipsEvent extends net.neoforged.bus.api.Event {
    private final ItemStack stack;
    private boolean skipAll;

    public GatherSkippedAttributeTooltipsEvent(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }

    public void setSkipAll(boolean skipAll) {
        this.skipAll = skipAll;
    }

    public boolean isSkippingAll() {
        return skipAll;
    }
}
