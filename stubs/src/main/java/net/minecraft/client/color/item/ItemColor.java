// Stand-in for Minecraft (net.minecraft.client.color.item.ItemColor): holds only what this mod calls
// (the tint function taken by RegisterColorHandlersEvent.Item).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
