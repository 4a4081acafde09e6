// Stand-in for Minecraft (net.minecraft.world.item.crafting.CraftingInput): holds only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    public CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /**
     * Keeps the grid as given; Minecraft trims empty rows and columns around the items.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, items); }

    public int width() { return width; }

    public int height() { return height; }

    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }

    @Override public ItemStack getItem(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }
}
