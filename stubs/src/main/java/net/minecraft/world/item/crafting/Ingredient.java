// Stand-in for Minecraft (net.minecraft.world.item.crafting.Ingredient): holds only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public static Ingredient of(ItemStack... stacks) { return new Ingredient(stacks.clone()); }

    public ItemStack[] getItems() { return items; }

    public boolean isEmpty() { return items.length == 0; }

    /**
     * The empty ingredient accepts no stack here, while Minecraft's empty ingredient accepts an
     * empty stack.
     */
    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}
