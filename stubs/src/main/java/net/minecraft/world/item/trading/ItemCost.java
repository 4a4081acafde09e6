// Stand-in for Minecraft (net.minecraft.world.item/trading/ItemCost): holds only what this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(ItemLike item, int count) {
    public ItemStack itemStack() { return new ItemStack(item, count); }

    public boolean test(ItemStack stack) { return stack.is(item.asItem()) && stack.getCount() >= count; }
}
