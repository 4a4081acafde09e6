/*
 * Builds the fixed catalogue of alchemy recipes, one per PotionKind, and gives the boil time that
 * the boiling stand uses for each kind. The small factory methods wrap mod items, vanilla items
 * and the shape-specific flask as CookingRecipes.Ingredient suppliers. potion() assembles each
 * CookingRecipes.Recipe with the flask always first. boilTicks is separate from the ticks value
 * stored in each recipe: BoilingStandBlockEntity.insert reads boilTicks, not the recipe.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.potion.PotionKind;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Catalogue des recettes d'alchimie : une recette par potion, toujours préparée
 * dans la fiole de la forme propre à la potion.
 */
public final class AlchemyRecipes {
    private AlchemyRecipes() {}

    /**
     * Keeps the item as a Supplier, so a mod item is only resolved when the ingredient reads it,
     * not when ALL is built.
     */
    private static CookingRecipes.Ingredient ing(Supplier<Item> item, int count) {
        return new CookingRecipes.Ingredient(item, count);
    }

    /**
     * Wraps an already-known vanilla Item in a constant supplier so it has the same Ingredient
     * shape as the mod items.
     */
    private static CookingRecipes.Ingredient vanilla(Item item, int count) {
        return new CookingRecipes.Ingredient(() -> item, count);
    }

    /**
     * The flask is looked up in FoxItems.FLASKS by shape only when the supplier runs, and always
     * with a count of one. A shape with no entry there fails at that lookup, not when the class
     * loads.
     */
    private static CookingRecipes.Ingredient flask(String shape) {
        return new CookingRecipes.Ingredient(() -> FoxItems.FLASKS.get(shape).get(), 1);
    }

    /**
     * Every recipe starts with its potion's flask, followed by the given ingredients in order, so
     * callers list only the extra ingredients.
     */
    private static CookingRecipes.Recipe potion(PotionKind kind, String name, int ticks, int xp,
                                 CookingRecipes.Ingredient... ings) {
        List<CookingRecipes.Ingredient> list = new ArrayList<>();
        list.add(flask(kind.shape));
        list.addAll(List.of(ings));
        // Takes the recipe id from kind.id and the third argument from the first entry of
        // kind.lines, so that list must not be empty. The result is produced lazily through
        // FoxItems.potion(kind). The colour is forced fully opaque by OR-ing in the alpha byte: a
        // kind.color of 0x3366CC becomes 0xFF3366CC.
        return new CookingRecipes.Recipe(
            kind.id, name, kind.lines.get(0),
            () -> FoxItems.potion(kind),
            list, ticks, 0xFF000000 | kind.color, xp);
    }

    /** Temps d'ébullition (ticks) par potion. */
    public static int boilTicks(PotionKind kind) {
        // Seconds are chosen per kind and converted to ticks at 20 per second. For example,
        // HEALING gives 30 × 20 = 600 ticks and THUNDER gives 90 × 20 = 1800. The default branch
        // covers any kind not named in the cases.
        int seconds = switch (kind) {
            case HEALING -> 30;                                    // 30 s
            case MINER, STONESKIN, HARVEST, MOON_EYE -> 50;        // 50 s
            case VITALITY -> 60;                                   // 60 s
            case TINY, GIANT, SHADOW -> 75;                        // 75 s
            case RAGE, FEATHER -> 40;                              // 40 s
            case WATERWALK -> 45;                                  // 45 s
            case THUNDER, RETURN -> 90;                            // 90 s
            case ANTIDOTE, SLOW_REGEN, LEAP, SWIFT, FROST, CALM,
                 COOK, LUMBERJACK, FISHER, GILLS, FIREPROOF,
                 VELVET -> 45;                                     // 45 s
            case SECOND_WIND, ICESKIN, VENOM, BERSERK,
                 SIXTH_SENSE, CLAIRVOYANCE, ALCHEMIST -> 60;       // 60 s
            default -> 60;                                         // 60 s par défaut
        };
        // Multiplying by 20 turns game seconds into ticks. The boiling stand compares its per-slot
        // progress counter against this value.
        return seconds * 20;
    }

    /** Toutes les recettes, une par potion. */
    public static final List<CookingRecipes.Recipe> ALL = List.of(
        potion(PotionKind.HEALING, "Potion de soin", 300, 8,
            ing(FoxItems.ROSEHEART, 2), ing(FoxItems.TOMATO, 1)),                 // 15 s
        potion(PotionKind.VITALITY, "Élixir de vitalité", 400, 14,
            ing(FoxItems.ROSEHEART, 2), ing(FoxItems.GOLDEN_TOMATO, 1)),          // 20 s
        potion(PotionKind.ANTIDOTE, "Antidote", 400, 12,
            ing(FoxItems.ROSEHEART, 2), vanilla(Items.SUGAR, 1)),                 // 20 s
        potion(PotionKind.SECOND_WIND, "Second souffle", 500, 18,
            ing(FoxItems.ROSEHEART, 3), vanilla(Items.GOLDEN_CARROT, 1)),         // 25 s
        potion(PotionKind.SLOW_REGEN, "Régénération lente", 400, 14,
            ing(FoxItems.ROSEHEART, 2), ing(FoxItems.MOONBERRY, 1)),              // 20 s

        potion(PotionKind.STONESKIN, "Potion de peau de pierre", 400, 12,
            ing(FoxItems.TITAN_ROOT, 1), vanilla(Items.IRON_INGOT, 1)),            // 20 s
        potion(PotionKind.GIANT, "Potion de géant", 500, 16,
            ing(FoxItems.TITAN_ROOT, 2), vanilla(Items.BONE, 1)),                 // 25 s
        potion(PotionKind.TINY, "Potion de lutin", 500, 16,
            ing(FoxItems.TITAN_ROOT, 1), vanilla(Items.RED_MUSHROOM, 1)),         // 25 s
        potion(PotionKind.ICESKIN, "Peau de glace", 450, 15,
            ing(FoxItems.TITAN_ROOT, 1), vanilla(Items.PACKED_ICE, 1)),           // 22 s
        potion(PotionKind.LEAP, "Potion de bond", 400, 12,
            ing(FoxItems.TITAN_ROOT, 1), vanilla(Items.RABBIT_FOOT, 1)),          // 20 s
        potion(PotionKind.SWIFT, "Potion de souffle", 400, 12,
            ing(FoxItems.TITAN_ROOT, 1), vanilla(Items.SUGAR, 2)),                // 20 s

        potion(PotionKind.RAGE, "Potion de rage", 300, 10,
            ing(FoxItems.EMBER_FLOWER, 2), ing(FoxItems.CHILI, 1)),               // 15 s
        potion(PotionKind.THUNDER, "Potion de foudre", 500, 20,
            ing(FoxItems.EMBER_FLOWER, 2), vanilla(Items.COPPER_INGOT, 1)),       // 25 s
        potion(PotionKind.VENOM, "Venin de lame", 400, 14,
            ing(FoxItems.EMBER_FLOWER, 1), vanilla(Items.SPIDER_EYE, 1)),         // 20 s
        potion(PotionKind.BERSERK, "Potion berserk", 500, 18,
            ing(FoxItems.EMBER_FLOWER, 2), vanilla(Items.BLAZE_POWDER, 1)),       // 25 s
        potion(PotionKind.FROST, "Potion de givre", 400, 14,
            ing(FoxItems.EMBER_FLOWER, 1), vanilla(Items.SNOWBALL, 2)),           // 20 s

        potion(PotionKind.MOON_EYE, "Potion d'œil de lune", 400, 12,
            ing(FoxItems.MOON_SAGE, 2), ing(FoxItems.CARROT, 1)),                 // 20 s
        potion(PotionKind.SHADOW, "Potion d'ombre", 500, 18,
            ing(FoxItems.MOON_SAGE, 2), vanilla(Items.INK_SAC, 1)),               // 25 s
        potion(PotionKind.SIXTH_SENSE, "Sixième sens", 400, 14,
            ing(FoxItems.MOON_SAGE, 1), ing(FoxItems.TIN_DUST, 1)),               // 20 s
        potion(PotionKind.CLAIRVOYANCE, "Clairvoyance", 450, 16,
            ing(FoxItems.MOON_SAGE, 2), vanilla(Items.GLASS, 1)),                 // 22 s
        potion(PotionKind.CALM, "Potion de calme", 400, 12,
            ing(FoxItems.MOON_SAGE, 1), ing(FoxItems.LETTUCE, 1)),                // 20 s

        potion(PotionKind.HARVEST, "Élixir du récolteur", 400, 14,
            ing(FoxItems.GOLD_CLOVER, 1), vanilla(Items.WHEAT_SEEDS, 2)),         // 20 s
        potion(PotionKind.MINER, "Élixir du mineur", 400, 14,
            ing(FoxItems.GOLD_CLOVER, 1), vanilla(Items.REDSTONE, 2)),            // 20 s
        potion(PotionKind.LUMBERJACK, "Élixir du bûcheron", 400, 14,
            ing(FoxItems.GOLD_CLOVER, 1), vanilla(Items.OAK_LOG, 2)),             // 20 s
        potion(PotionKind.FISHER, "Élixir du pêcheur", 400, 14,
            ing(FoxItems.GOLD_CLOVER, 1), vanilla(Items.COD, 1)),                 // 20 s
        potion(PotionKind.ALCHEMIST, "Élixir de l'alchimiste", 500, 18,
            ing(FoxItems.GOLD_CLOVER, 2), vanilla(Items.GLASS_BOTTLE, 1)),        // 25 s
        potion(PotionKind.COOK, "Élixir du cuisinier", 400, 14,
            ing(FoxItems.GOLD_CLOVER, 1), ing(FoxItems.ANCIENT_BREAD, 1)),        // 20 s

        potion(PotionKind.FEATHER, "Potion de plume", 300, 10,
            ing(FoxItems.WIND_MOSS, 1), vanilla(Items.FEATHER, 2)),               // 15 s
        potion(PotionKind.WATERWALK, "Potion de marche-eau", 400, 12,
            ing(FoxItems.WIND_MOSS, 1), vanilla(Items.KELP, 2)),                  // 20 s
        potion(PotionKind.RETURN, "Fiole de retour", 500, 18,
            ing(FoxItems.WIND_MOSS, 2), vanilla(Items.ENDER_PEARL, 1)),           // 25 s
        potion(PotionKind.GILLS, "Potion de branchies", 400, 12,
            ing(FoxItems.WIND_MOSS, 1), vanilla(Items.PUFFERFISH, 1)),            // 20 s
        potion(PotionKind.FIREPROOF, "Potion pare-feu", 450, 14,
            ing(FoxItems.WIND_MOSS, 1), vanilla(Items.MAGMA_CREAM, 1)),           // 22 s
        potion(PotionKind.VELVET, "Pas de velours", 400, 12,
            ing(FoxItems.WIND_MOSS, 1), vanilla(Items.WHITE_WOOL, 1)));           // 20 s
}
