// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeManager): holds only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /** Replaces every recipe with the given ones (what a data reload does). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> all) {
        recipes.clear();
        all.forEach(recipes::add);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    /**
     * Unlike Minecraft, which returns empty at once for an empty input, this tries every recipe of
     * the type even then.
     */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }

    public Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceLocation id) {
        for (RecipeHolder<?> h : recipes) if (h.id().equals(id)) return Optional.of(h);
        return Optional.empty();
    }
}
