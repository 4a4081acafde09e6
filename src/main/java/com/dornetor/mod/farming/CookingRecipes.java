/*
 * Builds the fixed table of oven recipes once, when the class is initialised, and answers lookups
 * against it. Each cook() call does two things at once: it records the recipe's tier and required
 * level in TIER_LEVEL and returns the Recipe that goes into ALL, so building ALL is also what
 * fills the map. byId and isIngredient scan ALL in order, while tier() and level() read the map
 * and fall back to 1 for ids they do not know. Items are held as suppliers and resolved only when
 * get() is called, so building the table fetches no mod item.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Recettes du four : id, nom, effet, résultat, ingrédients, durée, couleur du liquide et xp.
 */
public final class CookingRecipes {

    /**
     * One input slot requirement: the supplier is resolved on each get() call and count is the
     * quantity the recipe lists for that item.
     */
    public record Ingredient(Supplier<Item> item, int count) {}

    /**
     * ticks is the cooking duration in game ticks (20 per second, so 900 ticks is 45 s), liquid is
     * a packed 0xAARRGGBB colour with alpha FF in every entry (0xFFE8B83C gives red E8, green B8,
     * blue 3C), and ingredients is the immutable list built from cook's varargs.
     */
    public record Recipe(String id, String name, String effect,
                         Supplier<Item> result, List<Ingredient> ingredients,
                         int ticks, int liquid, int xp) {
        /** Pile d'un exemplaire du résultat. */
        public ItemStack resultStack() { return new ItemStack(result.get()); }
    }

    /** Palier et niveau exigés, par id de recette. */
    private static final Map<String, int[]> TIER_LEVEL = new HashMap<>();

    /** Raccourci : palier, niveau, id, nom, effet, résultat, durée (ticks), couleur du liquide, xp, ingrédients… */
    private static Recipe cook(int tier, int level, String id, String name, String effect,
                               Supplier<Item> result, int ticks, int liquid, int xp, Ingredient... ings) {
        // Stored before the record is built. A repeated id replaces the earlier pair, so the last
        // recipe declared with that id decides tier and level, while byId still returns the first
        // one.
        TIER_LEVEL.put(id, new int[]{tier, level});
        // List.of copies the varargs array into an immutable list. It throws on a null ingredient,
        // and a call with no ingredients gives an empty list.
        return new Recipe(id, name, effect, result, List.of(ings), ticks, liquid, xp);
    }

    /**
     * Adapts a Supplier of any Item subtype to Supplier<Item> through i::get. The wrapped supplier
     * is called on each use, so the item is looked up when a recipe is checked or cooked, not when
     * the table is built.
     */
    private static Ingredient of(Supplier<? extends Item> i, int n) { return new Ingredient(i::get, n); }

    /** Ingrédient vanilla : supplier constant. */
    private static Ingredient vanilla(Item i, int n) { return new Ingredient(() -> i, n); }

    /** Palier du four correspondant à une recette (1 si inconnu). */
    public static int tier(String id) {
        // A missing id, null included, gives no map entry and therefore tier 1. For example,
        // tier("spicy_soup") returns 2 and tier("unknown") returns 1.
        int[] t = TIER_LEVEL.get(id);
        return t == null ? 1 : t[0];
    }

    /** Niveau de cuisine exigé pour cuisiner une recette (1 si inconnu). */
    public static int level(String id) {
        // Same lookup as tier() but reads index 1. For example, level("carrot_soup") returns 5,
        // and an unknown id returns 1.
        int[] t = TIER_LEVEL.get(id);
        return t == null ? 1 : t[1];
    }

    /**
     * Immutable list in display order, grouped by tier 1 to 5 with levels running up to 50. Within
     * a tier the entries are not sorted by level: carrot_soup (level 5) comes before
     * roasted_sweet_potato (level 4), so code that needs level order must sort for itself. Worked
     * entry: tomato_soup is tier 1, level 3, takes 900 ticks, gives 7 xp and needs 2 tomatoes and
     * a bowl. Some results are also inputs elsewhere: ANCIENT_BREAD is cooked at level 7 and used
     * in bruschetta, and ELVANIA_WINE is used in poached_pears.
     */
    public static final List<Recipe> ALL = List.of(
        // ───── Palier 1 ─────
        cook(1, 1, "grilled_corn", "Maïs grillé", "Simple et efficace", FoxItems.GRILLED_CORN, 400, 0xFFE8B83C, 4,
            of(FoxItems.CORN, 1)),
        cook(1, 1, "bruschetta", "Tartine à la tomate", "Très nourrissante", FoxItems.BRUSCHETTA, 600, 0xFFC8963C, 5,
            of(FoxItems.ANCIENT_BREAD, 1), of(FoxItems.TOMATO, 1)),
        cook(1, 1, "ostrich_snack", "Encas à autruche", "Fait grandir les bébés Yokibirds", FoxItems.OSTRICH_SNACK, 400, 0xFFD8B060, 5,
            of(FoxItems.ANCIENT_WHEAT, 2), of(FoxItems.CARROT, 1)),
        cook(1, 2, "roasted_carrots", "Carottes rôties", "Nourrissantes", FoxItems.ROASTED_CARROTS, 500, 0xFFE07A2A, 5,
            of(FoxItems.CARROT, 2)),
        cook(1, 3, "tomato_soup", "Soupe de tomate", "Régénération pendant 8 s", FoxItems.TOMATO_SOUP, 900, 0xFFD9402A, 7,
            of(FoxItems.TOMATO, 2), vanilla(Items.BOWL, 1)),
        cook(1, 5, "carrot_soup", "Velouté de carotte", "Rapidité pendant 1 min", FoxItems.CARROT_SOUP, 900, 0xFFF08A2A, 8,
            of(FoxItems.CARROT, 2), vanilla(Items.BOWL, 1)),
        cook(1, 4, "roasted_sweet_potato", "Patate douce rôtie", "Nourrissante", FoxItems.ROASTED_SWEET_POTATO, 500, 0xFFC8683C, 6,
            of(FoxItems.SWEET_POTATO, 1)),
        cook(1, 6, "sugared_strawberries", "Fraises au sucre", "Douceur sucrée", FoxItems.SUGARED_STRAWBERRIES, 400, 0xFFE8404A, 6,
            of(FoxItems.STRAWBERRY, 2), vanilla(Items.SUGAR, 1)),
        cook(1, 8, "radish_salad", "Salade de radis", "Croquante", FoxItems.RADISH_SALAD, 500, 0xFFE05080, 8,
            of(FoxItems.RADISH, 2), vanilla(Items.BOWL, 1)),
        cook(1, 9, "melon_bowl", "Coupe de melon", "Rafraîchissante", FoxItems.MELON_BOWL, 400, 0xFFF0A060, 8,
            of(FoxItems.MELON, 3), vanilla(Items.BOWL, 1)),
        cook(1, 3, "lettuce_salad", "Salade verte", "Fraîche et légère", FoxItems.LETTUCE_SALAD, 400, 0xFF8AD458, 5,
            of(FoxItems.LETTUCE, 1), vanilla(Items.BOWL, 1)),
        cook(1, 7, "ancient_bread", "Pain ancien", "Rassasie longtemps", FoxItems.ANCIENT_BREAD, 1200, 0xFFD8B070, 9,
            of(FoxItems.ANCIENT_WHEAT, 3)),
        // ───── Palier 2 ─────
        cook(2, 10, "corn_flatbread", "Galette de maïs", "Régénération pendant 10 s", FoxItems.CORN_FLATBREAD, 900, 0xFFE8C060, 12,
            of(FoxItems.CORN, 2), of(FoxItems.ANCIENT_WHEAT, 1)),
        cook(2, 11, "pumpkin_soup", "Soupe de potiron", "Régénération pendant 12 s", FoxItems.PUMPKIN_SOUP, 1200, 0xFFF08C28, 13,
            of(FoxItems.PUMPKIN, 2), vanilla(Items.BOWL, 1)),
        cook(2, 13, "blueberry_pancakes", "Galettes aux myrtilles", "Régénération pendant 10 s", FoxItems.BLUEBERRY_PANCAKES, 900, 0xFF5060C8, 14,
            of(FoxItems.BLUEBERRY, 2), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.EGG, 1)),
        cook(2, 15, "sweet_potato_mash", "Purée de patate douce", "Régénération pendant 15 s", FoxItems.SWEET_POTATO_MASH, 1200, 0xFFE89A50, 15,
            of(FoxItems.SWEET_POTATO, 2), of(FoxItems.RADISH, 1), vanilla(Items.BOWL, 1)),
        cook(2, 17, "melon_sorbet", "Sorbet de melon", "Rapidité 1 min + régénération", FoxItems.MELON_SORBET, 900, 0xFFF8B888, 16,
            of(FoxItems.MELON, 3), vanilla(Items.SNOWBALL, 1), vanilla(Items.BOWL, 1)),
        cook(2, 13, "garlic_bread", "Pain à l'ail", "Régénération pendant 10 s", FoxItems.GARLIC_BREAD, 800, 0xFFE8D8A0, 14,
            of(FoxItems.ANCIENT_BREAD, 1), of(FoxItems.GARLIC, 1), of(FoxItems.THYME, 1)),
        cook(2, 19, "onion_soup", "Soupe à l'oignon", "Régénération pendant 12 s", FoxItems.ONION_SOUP, 1200, 0xFFC8903C, 17,
            of(FoxItems.ONION, 2), of(FoxItems.ANCIENT_BREAD, 1), vanilla(Items.BOWL, 1)),
        cook(2, 14, "blonde_beer", "Bière blonde", "Force pendant 1 min", FoxItems.BLONDE_BEER, 1200, 0xFFF0C850, 14,
            of(FoxItems.HOPS, 2), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(2, 15, "rose_wine", "Vin rosé", "Rapidité 1 min + régénération", FoxItems.ROSE_WINE, 1500, 0xFFF08AA8, 15,
            of(FoxItems.GRAPE, 2), of(FoxItems.STRAWBERRY, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(2, 12, "farmer_stew", "Ragoût du fermier", "Régénération pendant 15 s", FoxItems.FARMER_STEW, 1800, 0xFFB86A32, 14,
            of(FoxItems.CARROT, 1), of(FoxItems.CORN, 1), of(FoxItems.TOMATO, 1), vanilla(Items.BOWL, 1)),
        cook(2, 14, "garden_salad", "Salade du jardin", "Rassasie + régénération", FoxItems.GARDEN_SALAD, 900, 0xFF7BC043, 14,
            of(FoxItems.TOMATO, 1), of(FoxItems.CARROT, 1), of(FoxItems.CORN, 1), vanilla(Items.BOWL, 1)),
        cook(2, 16, "moonberry_tart", "Tarte aux baies de lune", "Vision nocturne 3 min", FoxItems.MOONBERRY_TART, 1500, 0xFF78C8F0, 16,
            of(FoxItems.MOONBERRY, 2), of(FoxItems.ANCIENT_WHEAT, 1)),
        cook(2, 18, "spicy_soup", "Soupe épicée", "Résistance au feu 2 min", FoxItems.SPICY_SOUP, 1200, 0xFFE0502A, 16,
            of(FoxItems.CHILI, 1), of(FoxItems.TOMATO, 2), vanilla(Items.BOWL, 1)),
        // ───── Palier 3 ─────
        cook(3, 20, "stuffed_tomato", "Tomates farcies", "Force pendant 1 min", FoxItems.STUFFED_TOMATO, 1200, 0xFFB8452E, 20,
            of(FoxItems.TOMATO, 2), of(FoxItems.COTELETTE_GRILLEE, 1), of(FoxItems.BASIL, 1)),
        cook(3, 21, "strawberry_tart", "Tarte aux fraises", "Rapidité 2 min + régénération", FoxItems.STRAWBERRY_TART, 1500, 0xFFE03848, 21,
            of(FoxItems.STRAWBERRY, 3), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.EGG, 1)),
        cook(3, 22, "sweet_potato_fries", "Frites de patate douce", "Force pendant 1 min 30", FoxItems.SWEET_POTATO_FRIES, 1200, 0xFFE8A040, 21,
            of(FoxItems.SWEET_POTATO, 2), of(FoxItems.CHILI, 1)),
        cook(3, 24, "pumpkin_pie", "Tourte au potiron", "Saut 2 min + bouclier", FoxItems.PUMPKIN_PIE, 1800, 0xFFE07828, 23,
            of(FoxItems.PUMPKIN, 2), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.EGG, 1)),
        cook(3, 25, "hop_bread", "Pain au houblon", "Résistance pendant 1 min", FoxItems.HOP_BREAD, 1500, 0xFFB8C870, 24,
            of(FoxItems.HOPS, 2), of(FoxItems.ANCIENT_WHEAT, 2)),
        cook(3, 27, "blueberry_clafoutis", "Clafoutis aux myrtilles", "Vision nocturne 3 min + rapidité 1 min", FoxItems.BLUEBERRY_CLAFOUTIS, 1800, 0xFF4858B8, 25,
            of(FoxItems.BLUEBERRY, 3), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.EGG, 1)),
        cook(3, 23, "mixed_salad", "Salade composée", "Bouclier 1 min + régénération", FoxItems.MIXED_SALAD, 900, 0xFF7AC048, 22,
            of(FoxItems.LETTUCE, 1), of(FoxItems.TOMATO, 1), of(FoxItems.RADISH, 1), of(FoxItems.ONION, 1), vanilla(Items.BOWL, 1)),
        cook(3, 29, "pesto_toast", "Tartine au pesto", "Force 1 min + régénération", FoxItems.PESTO_TOAST, 1200, 0xFF4EA83A, 26,
            of(FoxItems.ANCIENT_BREAD, 1), of(FoxItems.BASIL, 2), of(FoxItems.GARLIC, 1)),
        cook(3, 24, "white_wine", "Vin blanc", "Résistance 1 min 30 + régénération", FoxItems.WHITE_WINE, 1800, 0xFFE8E090, 23,
            of(FoxItems.GRAPE, 3), vanilla(Items.SUGAR, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(3, 26, "amber_beer", "Bière ambrée", "Force + célérité 2 min", FoxItems.AMBER_BEER, 1800, 0xFFC87830, 24,
            of(FoxItems.HOPS, 2), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.SUGAR, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(3, 28, "blueberry_beer", "Bière aux myrtilles", "Vision nocturne 3 min + rapidité 2 min", FoxItems.BLUEBERRY_BEER, 1800, 0xFF5A4A9A, 25,
            of(FoxItems.HOPS, 2), of(FoxItems.BLUEBERRY, 2), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(3, 23, "chili_stew", "Chili brûlant", "Force 2 min + résistance au feu", FoxItems.CHILI_STEW, 1800, 0xFFA82818, 22,
            of(FoxItems.CHILI, 1), of(FoxItems.TOMATO, 1), of(FoxItems.ONION, 1), of(FoxItems.COTELETTE_GRILLEE, 1), vanilla(Items.BOWL, 1)),
        cook(3, 26, "moon_bread", "Pain de lune", "Vision nocturne 5 min + bouclier", FoxItems.MOON_BREAD, 1500, 0xFF8AB0F0, 24,
            of(FoxItems.ANCIENT_WHEAT, 2), of(FoxItems.MOONBERRY, 2)),
        cook(3, 28, "miner_stew", "Ragoût du mineur", "Célérité 3 min (minage)", FoxItems.MINER_STEW, 2000, 0xFF9A6A3A, 26,
            of(FoxItems.CARROT, 1), of(FoxItems.CORN, 1), of(FoxItems.CHILI, 1), of(FoxItems.STEAK_GRILLE, 1), vanilla(Items.BOWL, 1)),
        // ───── Palier 4 ─────
        cook(4, 30, "lemonade", "Limonade d'Elvania", "Rapidité II + célérité 3 min", FoxItems.LEMONADE, 1500, 0xFFF4E070, 30,
            of(FoxItems.LEMON, 2), vanilla(Items.SUGAR, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(4, 32, "lemon_tart", "Tarte au citron", "Rapidité 3 min + saut II", FoxItems.LEMON_TART, 2400, 0xFFF0D030, 32,
            of(FoxItems.LEMON, 2), of(FoxItems.ANCIENT_WHEAT, 1), vanilla(Items.EGG, 1), vanilla(Items.SUGAR, 1)),
        cook(4, 34, "roasted_peaches", "Pêches rôties au thym", "Régénération II 15 s + bouclier II 2 min", FoxItems.ROASTED_PEACHES, 1800, 0xFFF0A070, 33,
            of(FoxItems.PEACH, 2), of(FoxItems.THYME, 1), vanilla(Items.SUGAR, 1)),
        cook(4, 34, "mushroom_risotto", "Risotto aux champignons", "Régénération II 20 s + résistance 2 min", FoxItems.MUSHROOM_RISOTTO, 3000, 0xFFE8DCC0, 35,
            of(FoxItems.RICE, 2), of(FoxItems.CAVE_MUSHROOM, 1), of(FoxItems.ONION, 1), vanilla(Items.BOWL, 1)),
        cook(4, 37, "poached_pears", "Poires pochées au vin", "Résistance 3 min + régénération II 10 s", FoxItems.POACHED_PEARS, 2400, 0xFF8A2A50, 36,
            of(FoxItems.PEAR, 2), of(FoxItems.ELVANIA_WINE, 1), vanilla(Items.SUGAR, 1), vanilla(Items.BOWL, 1)),
        cook(4, 39, "mushroom_pie", "Tourte aux champignons", "Vision nocturne 5 min + célérité II 3 min", FoxItems.MUSHROOM_PIE, 3000, 0xFF9A7050, 38,
            of(FoxItems.CAVE_MUSHROOM, 3), of(FoxItems.ANCIENT_WHEAT, 1), of(FoxItems.GARLIC, 1)),
        cook(4, 37, "mulled_wine", "Vin chaud aux épices", "Résistance au feu 5 min, force 3 min, régénération", FoxItems.MULLED_WINE, 2400, 0xFF8A2030, 36,
            of(FoxItems.GRAPE, 3), of(FoxItems.THYME, 1), of(FoxItems.CHILI, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(4, 31, "elvania_wine", "Vin rouge d'Elvania", "Force + résistance pendant 3 min", FoxItems.ELVANIA_WINE, 2400, 0xFF6A2050, 30,
            of(FoxItems.GRAPE, 4), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(4, 33, "ratatouille", "Ratatouille d'Elvania", "Régénération II 15 s + résistance 2 min", FoxItems.RATATOUILLE, 2400, 0xFFC84828, 32,
            of(FoxItems.TOMATO, 2), of(FoxItems.CHILI, 1), of(FoxItems.ONION, 1), of(FoxItems.THYME, 1), vanilla(Items.BOWL, 1)),
        cook(4, 35, "golden_soup", "Velouté doré", "Régénération II + bouclier", FoxItems.GOLDEN_SOUP, 2400, 0xFFF0B028, 34,
            of(FoxItems.GOLDEN_TOMATO, 1), of(FoxItems.TOMATO, 2), of(FoxItems.GARLIC, 1), vanilla(Items.BOWL, 1)),
        cook(4, 36, "elvania_ale", "Cervoise d'Elvania", "Force II 1 min + célérité 3 min", FoxItems.ELVANIA_ALE, 2400, 0xFFD8A840, 35,
            of(FoxItems.HOPS, 3), of(FoxItems.ANCIENT_WHEAT, 2), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(4, 38, "stuffed_pumpkin", "Potiron farci", "Régénération II 20 s + bouclier II 3 min + force", FoxItems.STUFFED_PUMPKIN, 3000, 0xFFE87828, 38,
            of(FoxItems.PUMPKIN, 2), of(FoxItems.CHILI, 1), of(FoxItems.STEAK_GRILLE, 1), of(FoxItems.GOLDEN_TOMATO, 1)),
        // ───── Palier 5 ─────
        cook(5, 42, "elvania_nectar", "Nectar d'Elvania", "Régénération II 30 s + résistance II 3 min + bouclier II", FoxItems.ELVANIA_NECTAR, 3600, 0xFFB03878, 45,
            of(FoxItems.GRAPE, 3), of(FoxItems.STRAWBERRY, 2), of(FoxItems.BLUEBERRY, 2), vanilla(Items.GOLDEN_APPLE, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(5, 44, "truffle_risotto", "Risotto à la truffe", "Force + résistance II 5 min, régénération III, bouclier III", FoxItems.TRUFFLE_RISOTTO, 4200, 0xFFD8C8A0, 55,
            of(FoxItems.RICE, 2), of(FoxItems.TRUFFLE, 1), of(FoxItems.GARLIC, 1), vanilla(Items.GOLDEN_APPLE, 1), vanilla(Items.BOWL, 1)),
        cook(5, 48, "orchard_tart", "Tarte du verger", "Rapidité II + célérité II 5 min, régénération 1 min", FoxItems.ORCHARD_TART, 4200, 0xFFF0B050, 55,
            of(FoxItems.LEMON, 1), of(FoxItems.PEACH, 2), of(FoxItems.PEAR, 2), of(FoxItems.ANCIENT_WHEAT, 2), vanilla(Items.GOLDEN_APPLE, 1)),
        cook(5, 47, "grand_cru", "Grand cru d'Elvania", "Force II + résistance II 5 min, régénération II", FoxItems.GRAND_CRU, 4200, 0xFF4A1028, 55,
            of(FoxItems.GRAPE, 4), vanilla(Items.GOLDEN_APPLE, 1), vanilla(Items.GLASS_BOTTLE, 1)),
        cook(5, 49, "monks_beer", "Bière des moines", "Force II + célérité II + résistance 5 min", FoxItems.MONKS_BEER, 4200, 0xFF8A5020, 55,
            of(FoxItems.HOPS, 3), of(FoxItems.ANCIENT_WHEAT, 2), vanilla(Items.HONEY_BOTTLE, 1), vanilla(Items.GOLDEN_APPLE, 1)),
        cook(5, 46, "three_berry_cake", "Gâteau des trois baies", "Rapidité II + saut II 3 min, vision nocturne 5 min", FoxItems.THREE_BERRY_CAKE, 3600, 0xFFD85898, 50,
            of(FoxItems.STRAWBERRY, 2), of(FoxItems.BLUEBERRY, 2), of(FoxItems.MOONBERRY, 2), of(FoxItems.ANCIENT_WHEAT, 2), vanilla(Items.GOLDEN_APPLE, 1)),
        cook(5, 50, "consecration_feast", "Festin de la Consécration", "Force II + résistance II 5 min, régénération II, bouclier IV", FoxItems.CONSECRATION_FEAST, 4800, 0xFFF0C030, 60,
            of(FoxItems.GOLDEN_TOMATO, 1), of(FoxItems.PUMPKIN, 2), of(FoxItems.SWEET_POTATO, 2), of(FoxItems.STEAK_GRILLE, 2), vanilla(Items.GOLDEN_APPLE, 1))
    );

    /**
     * Private constructor: everything is static, so no instance is ever created.
     */
    private CookingRecipes() {}

    /**
     * Linear search of ALL in list order that returns the first recipe whose id matches, or null
     * when none does. Callers must check for null. Every id here is a non-null literal and equals
     * is called on it, so a null argument also gives null instead of throwing.
     */
    public static Recipe byId(String id) {
        for (Recipe r : ALL) if (r.id().equals(id)) return r;
        return null;
    }

    /** L'item est-il un ingrédient d'une recette ? */
    public static boolean isIngredient(ItemStack stack) {
        // An empty stack returns false at once, so empty slots never go through the full scan.
        if (stack.isEmpty()) return false;
        // Checks every ingredient of every recipe, so the cost grows with the total number of
        // ingredient entries, and each mod supplier is resolved again on every call. The check
        // compares item type only and ignores count: a single tomato returns true on the first
        // recipe that lists TOMATO (bruschetta) even though other recipes ask for 2.
        for (Recipe r : ALL) {
            for (Ingredient i : r.ingredients()) {
                // stack.is(Item) compares the stack's item with the resolved ingredient item, so
                // components or damage on the stack play no part.
                if (stack.is(i.item().get())) return true;
            }
        }
        // Reached only when no recipe lists the item. A pure result such as GRILLED_CORN gives
        // false, while ANCIENT_BREAD gives true because bruschetta and other recipes list it.
        return false;
    }
}
