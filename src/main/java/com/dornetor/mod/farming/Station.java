/*
 * Each station pairs a recipe list supplier with display texts and an XP key. Because recipes()
 * reads the supplier on every call, byId and isIngredient scan the current list linearly. result
 * wraps alchemy outputs as raw potions.
 */
package com.dornetor.mod.farming;

/**
 * Une station = sa table de recettes + l'objet produit.
 */
public enum Station {
    COOKING("Table de cuisine", "CUISINE", "Cliquer pour cuisiner", () -> CookingRecipes.ALL, "cook"),
    ALCHEMY("Établi d'alchimie", "ALCHIMIE", "Cliquer pour préparer", () -> AlchemyRecipes.ALL, "alchemy");

    public final String title;
    public final String chip; // étiquette courte
    public final String action; // texte d'action
    /**
     * Because of the supplier, building the enum constants never reads the CookingRecipes or
     * AlchemyRecipes lists.
     */
    private final java.util.function.Supplier<java.util.List<CookingRecipes.Recipe>> recipes;
    /** Clé XP de la station (cook / alchemy). */
    public final String xpAction;

    Station(String title, String chip, String action, java.util.function.Supplier<java.util.List<CookingRecipes.Recipe>> recipes, String xpAction) {
        this.title = title;
        this.chip = chip;
        this.action = action;
        this.recipes = recipes;
        this.xpAction = xpAction;
    }

    /** Table lue à chaque appel. */
    public java.util.List<CookingRecipes.Recipe> recipes() {
        return recipes.get();
    }

    public CookingRecipes.Recipe byId(String id) {
        for (CookingRecipes.Recipe r : recipes()) {
            // The first recipe with a matching id wins; null means none matched, so callers must
            // check.
            if (r.id().equals(id)) return r;
        }
        return null;
    }

    /** Objet produit. Alchimie : potion brute. */
    public net.minecraft.world.item.ItemStack result(CookingRecipes.Recipe r) {
        net.minecraft.world.item.ItemStack s = r.resultStack();
        // COOKING returns resultStack as is, while ALCHEMY passes it through
        // ElvaniaPotionItem.asRaw.
        return this == ALCHEMY ? com.dornetor.mod.potion.ElvaniaPotionItem.asRaw(s) : s;
    }

    /** Vrai si l'objet est un ingrédient d'une recette de la station. */
    public boolean isIngredient(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (CookingRecipes.Recipe r : recipes()) {
            for (CookingRecipes.Ingredient i : r.ingredients()) {
                // Matches on item type only, ignoring count and components, and stops at the first
                // hit across all recipes.
                if (stack.is(i.item().get())) return true;
            }
        }
        return false;
    }
}
