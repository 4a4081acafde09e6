// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeType): holds only what this mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Unlike Minecraft's, these built-in types are put in no registry.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<AbstractCookingRecipe> SMELTING = simple("smelting");
    RecipeType<AbstractCookingRecipe> BLASTING = simple("blasting");
    RecipeType<AbstractCookingRecipe> SMOKING = simple("smoking");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override public String toString() { return name; }
        };
    }
}
