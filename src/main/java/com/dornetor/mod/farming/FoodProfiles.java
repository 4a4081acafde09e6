/*
 * Builds, when the class loads, a table of cooking dishes keyed by string id, each with its
 * stomach-reserve fill, the bar it may fill up to, its digestion, its instant healing, its family
 * and an optional well-fed buff. A static block registers the dishes tier by tier through small
 * helpers that read the shared tier field, then attaches buffs to dishes already registered. On
 * the first lookup of an edible stack, the id table is turned into an item table through
 * CookingRecipes.ALL. Items with no dish entry fall back to a profile derived from their
 * nutrition.
 */
package com.dornetor.mod.farming;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Profils des plats de cuisine pour le système de <b>réserve d'estomac</b> : chaque plat remplit
 * une part de réserve, peut régénérer de la vie dans la durée ({@code digest}) ou immédiatement
 * ({@code burst}), et certains donnent un buff « Bien nourri ».
 * Aliments non listés → {@link #defaultFor}.
 */
public final class FoodProfiles {

    private FoodProfiles() {}

    /** Buff « Bien nourri » : {@code kind} hp|dmg|speed, {@code pct} = gain en %,
     *  {@code minutes} = durée. */
    public record Buff(String kind, float pct, int minutes) {
        public String label() {
            String what = switch (kind) { case "hp" -> "de vie max"; case "dmg" -> "de dégâts"; default -> "de vitesse"; };
            // Whole percentages print without decimals, so pct 2.0 shows as "+2 %" and 2.5 as
            // "+2.5 %"; any kind other than hp or dmg is worded as speed.
            return "Bien nourri : +" + (pct == Math.floor(pct) ? String.valueOf((int) pct) : String.valueOf(pct)) + " % " + what + " pendant " + minutes + " min";
        }
    }

    /** Profil d'un plat. {@code fill} = % de réserve remplie, {@code cap} = barre jusqu'à laquelle
     *  il remplit, {@code digest} = % de vie régénérés dans la durée, {@code burst} = % de vie
     *  rendus immédiatement, {@code family} 0 boisson · 1 collation · 2 repas · 3 réconfort. */
    public record Profile(int fill, int cap, int digest, int burst, int family, Buff buff) {
        /**
         * Builds a dish with no buff; buff stays null until fed replaces the record.
         */
        public Profile(int fill, int cap, int digest, int burst, int family) { this(fill, cap, digest, burst, family, null); }
    }

    /**
     * Must stay declared above the static block: static initialisers run in text order, and the
     * map has to exist before the helpers put entries into it.
     */
    private static final Map<String, Profile> BY_ID = new HashMap<>();
    static {
        // tier is a static field declared further down, and the helpers read it to choose cap, so
        // each group must set it before its first entry.
        tier = 1;
        // ── Palier 1 ──
        snack("grilled_corn",        1.0F, 12);
        // Meal example: 1.2 × 30 × 0.6 = 21.6, stored as 22 % of reserve, with cap 1 because tier
        // is 1 and digestion 10 %.
        meal ("bruschetta",          1.2F, 30, 10);
        snack("roasted_carrots",     1.0F, 15);
        meal ("tomato_soup",         1.5F, 24, 10);
        meal ("carrot_soup",         1.2F, 25,  8);
        meal ("roasted_sweet_potato",1.2F, 30, 10);
        snack("sugared_strawberries",1.5F,  8);
        snack("radish_salad",        1.0F, 12);
        snack("melon_bowl",          1.2F, 10);
        snack("lettuce_salad",       0.8F, 15);
        meal ("ancient_bread",       0.8F, 75, 12);

        // ── Palier 2 ──
        tier = 2;
        meal("corn_flatbread",       1.5F, 30, 10);
        meal("pumpkin_soup",         1.8F, 30, 12);
        meal("blueberry_pancakes",   1.5F, 35, 10);
        meal("sweet_potato_mash",    1.2F, 60, 12);
        snack("melon_sorbet",        1.5F, 12);
        meal("garlic_bread",         1.5F, 30,  8);
        meal("onion_soup",           2.0F, 28, 12);
        drink("blonde_beer");
        drink("rose_wine");
        meal("farmer_stew",          1.5F, 60, 15);
        meal("garden_salad",         1.0F, 45,  6);
        snack("moonberry_tart",      1.5F, 12);
        meal("spicy_soup",           2.0F, 25, 12);

        // ── Palier 3 ──
        tier = 3;
        meal ("stuffed_tomato",       2.0F, 30, 12);
        snack("strawberry_tart",      2.0F, 10);
        meal ("sweet_potato_fries",   1.5F, 40, 10);
        // Burst example: 4.0 × 15 × 0.6 = 36 % fill, instant healing round(4.0 × 15 / 3) = 20 %,
        // and cap 2 at tier 3.
        burst("pumpkin_pie",          4.0F, 15, 20);
        meal ("hop_bread",            1.2F, 60, 10);
        snack("blueberry_clafoutis",  2.0F, 12);
        meal ("mixed_salad",          1.5F, 40,  8);
        meal ("pesto_toast",          2.0F, 30, 10);
        drink("white_wine");
        drink("amber_beer");
        drink("blueberry_beer");
        burst("chili_stew",           4.0F, 18, 22);
        meal ("moon_bread",           1.5F, 50, 10);
        meal ("miner_stew",           2.0F, 40, 15);

        // ── Palier 4 ──
        tier = 4;
        drink("lemonade");
        snack("lemon_tart",           2.5F, 10);
        burst("roasted_peaches",      5.0F, 14, 24);
        meal ("mushroom_risotto",     2.5F, 36, 15);
        burst("poached_pears",        4.0F, 20, 20);
        meal ("mushroom_pie",         2.0F, 45, 12);
        drink("mulled_wine");
        drink("elvania_wine");
        meal ("ratatouille",          3.0F, 30, 15);
        // 6.0 × 12 × 0.6 = 43.2, which rounds to 43, just under the 45 ceiling; the burst is 24.
        burst("golden_soup",          6.0F, 12, 30);
        drink("elvania_ale");
        meal ("stuffed_pumpkin",      2.5F, 40, 15);

        // ── Palier 5 ──
        tier = 5;
        burst("elvania_nectar",       6.0F, 16, 30);
        meal ("truffle_risotto",      3.0F, 32, 15);
        meal ("orchard_tart",         2.0F, 48, 10);
        drink("grand_cru");
        drink("monks_beer");
        snack("three_berry_cake",     3.0F, 10);
        burst("consecration_feast",   5.0F, 24, 25);

        // ── Buffs « Bien nourri » ──
        fed("farmer_stew",        "hp", 1.0F,  8);
        fed("sweet_potato_mash",  "hp", 1.0F,  8);
        fed("ancient_bread",      "hp", 1.0F, 10);
        fed("stuffed_tomato",     "dmg",2.0F, 10);
        fed("sweet_potato_fries", "hp", 2.0F, 10);
        fed("hop_bread",          "hp", 2.0F, 10);
        fed("pesto_toast",        "dmg",2.0F, 10);
        fed("chili_stew",         "dmg",2.0F, 10);
        fed("moon_bread",         "hp", 2.0F, 12);
        fed("miner_stew",         "speed",2.0F,10);
        fed("pumpkin_pie",        "hp", 2.0F, 10);
        fed("mushroom_risotto",   "hp", 3.0F, 15);
        fed("mushroom_pie",       "speed",3.0F,15);
        fed("ratatouille",        "hp", 3.0F, 15);
        fed("stuffed_pumpkin",    "hp", 3.0F, 15);
        fed("roasted_peaches",    "dmg",3.0F, 15);
        fed("poached_pears",      "dmg",3.0F, 15);
        fed("golden_soup",        "dmg",3.0F, 12);
        fed("truffle_risotto",    "hp", 4.0F, 20);
        fed("orchard_tart",       "speed",3.0F,20);
        fed("elvania_nectar",     "dmg",4.0F, 20);
        fed("three_berry_cake",   "speed",2.0F,10);
        fed("consecration_feast", "hp", 5.0F, 20);
    }

    /**
     * A snack always has cap 1, no digestion, no burst and family 1.
     */
    private static void snack(String id, float rate, int secs) { BY_ID.put(id, new Profile(fillOf(rate, secs), 1, 0, 0, 1)); }

    private static void meal(String id, float rate, int secs, int digest) {
        // cap follows the tier at registration time: tier 1 gives 1, tiers 2 and 3 give 2, and
        // tier 4 and above give 3.
        BY_ID.put(id, new Profile(fillOf(rate, secs), tier <= 1 ? 1 : tier <= 3 ? 2 : 3, digest, 0, 2));
    }

    private static void burst(String id, float rate, int secs, int digest) {
        // Instant healing is a third of rate × secs, rounded; a burst fills up to bar 2 through
        // tier 3 and up to bar 3 above it.
        BY_ID.put(id, new Profile(fillOf(rate, secs), tier <= 3 ? 2 : 3, digest, Math.round(rate * secs / 3f), 3));
    }

    /** Boisson : 3 % de réserve, 2 % de vie régénérés dans la durée. */
    private static void drink(String id) { BY_ID.put(id, new Profile(3, 1, 2, 0, 0)); }

    /** Ajoute un buff « Bien nourri » au plat (kind hp|dmg|speed, pct = %, minutes). */
    private static void fed(String id, String kind, float pct, int minutes) {
        Profile p = BY_ID.get(id);
        // Records cannot be changed, so the buff is added by putting a rebuilt copy in place of
        // the old entry.
        BY_ID.put(id, new Profile(p.fill(), p.cap(), p.digest(), p.burst(), p.family(), new Buff(kind, pct, minutes)));
    }

    /** Réserve remplie : 60 % de taux × durée, bornée à 3–45 %. */
    private static int fillOf(float rate, int secs) { return Math.max(3, Math.min(45, Math.round(rate * secs * 0.6F))); }

    /** Défaut pour un aliment non listé : réserve = 2 × nutrition (max 20), digestion de 5 %
     *  au-delà de 10 % de réserve. */
    private static Profile defaultFor(FoodProperties food) {
        // Nutrition below 1 counts as 1, so every food fills at least 2 %; nutrition 4 gives fill
        // 8 with no digestion, 6 gives 12 with digestion 5, and 15 is capped at 20.
        int n = Math.max(1, food.nutrition());
        int fill = Math.min(20, n * 2);
        return new Profile(fill, 1, fill <= 10 ? 0 : 5, 0, 1);
    }

    // Cache « Item → plat de cuisine » : construit une fois depuis CookingRecipes.
    private static Map<Item, Profile> byItem;
    private static int tier;

    /** Profil d'un item mangeable, ou {@code null} s'il n'a pas de {@link net.minecraft.core.component.DataComponents#FOOD}. */
    public static Profile of(ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return null;
        // The item table is built lazily on the first edible lookup and never rebuilt afterwards.
        if (byItem == null) {
            byItem = new HashMap<>();
            for (var r : CookingRecipes.ALL) {
                Profile p = BY_ID.get(r.id());
                // Recipes whose id has no dish profile are skipped; if two recipes share a result
                // item, the later one in ALL wins.
                if (p != null) byItem.put(r.result().get(), p);
            }
        }
        Profile p = byItem.get(stack.getItem());
        // Edible items that no profiled recipe produces get a newly built default profile on each
        // call.
        return p != null ? p : defaultFor(food);
    }

    /** Résumé court du profil d'un item mangeable, pour le tooltip. */
    public static String describe(Profile p) {
        String s = "+" + p.fill() + " % de réserve";
        // The bar limit is shown only beyond the first bar; digestion and the buff are not part of
        // this summary.
        if (p.cap() > 1) s += " (jusqu'à la " + p.cap() + "e barre)";
        if (p.burst() > 0) s += " · +" + p.burst() + " % de vie";
        return s;
    }
}
