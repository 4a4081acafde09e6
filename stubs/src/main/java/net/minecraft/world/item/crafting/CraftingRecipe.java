// Stand-in for Minecraft (net.minecraft.world.item.crafting.CraftingRecipe): holds only what this mod calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
