/*
 * Static catalogue of the 48 Cubees plus side tables keyed by the same id string. ALL holds
 * immutable Type records, each pairing an id and display name with one Ability, a fractional
 * magnitude and one Pack. RANGED, MELEE and DROP_WEIGHT look Cubees up only by that id, so an id
 * must be spelled identically in ALL and in every table that uses it. byId, ofPacks and dropWeight
 * are the read paths over these tables. Ability and rarityName turn stored values into the French
 * text shown to players.
 */
package com.dornetor.mod.cubees;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Catalogue des 48 Cubees.
 *
 * Chaque Cubee possede un talent et une magnitude :
 *  - COMBAT : bonus de degats infliges ;
 *  - MINING / FARMING : chance de butin en plus lors du minage ou de la recolte.
 *
 * On y trouve aussi les styles tireurs, les profils de frappe au corps a corps
 * et les poids de tirage.
 */
public final class CubeeTypes {

    /**
     * The class holds only static members and is never instantiated.
     */
    private CubeeTypes() {}

    /**
     * Each constant's format has one %d for the whole percentage, and %% prints a literal percent
     * sign.
     */
    public enum Ability {
        COMBAT("Combat : +%d %% de dégâts infligés"),
        MINING("Minage : +%d %% de chance de butin en plus"),
        FARMING("Récolte : +%d %% de chance de butin en plus");

        private final String format;

        Ability(String format) {
            this.format = format;
        }

        /** Description lisible d'une magnitude (0,15 → "+15 % …"). */
        public String describe(double magnitude) {
            // Math.round returns a long, which %d accepts, and it absorbs floating-point error in
            // magnitude * 100; for example 0.09 gives 9 and the text "Minage : +9 % de chance de
            // butin en plus".
            return String.format(format, Math.round(magnitude * 100));
        }
    }

    /** Pack d'appartenance d'une Cubee. */
    public enum Pack {
        /**
         * Every ALL entry carries exactly one pack, and ofPacks filters on it.
         */
        MYTHIQUE, STARTER, BIOMES1, BIOMES2, CURRETS, DONJON
    }

    /**
     * Une Cubee.
     *
     * @param magnitude valeur sans unite : 0.10 = +10 % sur l'activite du talent
     *                  (degats en combat, butin en sus en metier).
     * @param pack      pack d'appartenance.
     */
    public record Type(String id, String name, Ability ability, double magnitude, Pack pack) {

        /** Description lisible du bonus, pour le tooltip. */
        public String describe() {
            // Delegates to the ability's format; for example Cerbère (COMBAT, 0.12) yields "Combat
            // : +12 % de dégâts infligés".
            return ability.describe(magnitude);
        }
    }

    /**
     * Shorthand that keeps the ALL entries on one line each; it is exactly the record constructor.
     */
    private static Type t(String id, String name, Ability ability, double magnitude, Pack pack) {
        return new Type(id, name, ability, magnitude, pack);
    }

    /** Cubees appartenant a l'un des packs donnes. */
    public static java.util.List<Type> ofPacks(Pack... packs) {
        // List.of throws NullPointerException for a null array or a null element, and calling with
        // no packs gives an empty list and therefore an empty result.
        java.util.List<Pack> want = java.util.List.of(packs);
        // The result is unmodifiable and follows ALL's order, not the argument order, and naming a
        // pack twice never duplicates a type; for example ofPacks(STARTER, BIOMES1) returns those
        // 16 types in catalogue order.
        return ALL.stream().filter(t -> want.contains(t.pack)).toList();
    }

    /** Les 48 Cubees du jeu, classees par pack d'appartenance. */
    public static final List<Type> ALL = List.of(

            // =======================================================================
            // Pack MYTHIQUE — 8 Cubees
            // =======================================================================
            t("cubee_unicorn", "Licorne", Ability.MINING, 0.10, Pack.MYTHIQUE),
            t("cubee_yeti", "Yeti", Ability.COMBAT, 0.08, Pack.MYTHIQUE),
            t("cubee_cerberus", "Cerbère", Ability.COMBAT, 0.12, Pack.MYTHIQUE),
            t("cubee_kumiho", "Kumiho", Ability.FARMING, 0.10, Pack.MYTHIQUE),
            t("cubee_chimera", "Chimère", Ability.COMBAT, 0.10, Pack.MYTHIQUE),
            t("cubee_crescent_guard", "Garde Lunaire", Ability.COMBAT, 0.10, Pack.MYTHIQUE),
            t("cubee_kirin", "Kirin", Ability.FARMING, 0.12, Pack.MYTHIQUE),
            t("cubee_maneki_neko", "Maneki-Neko", Ability.MINING, 0.12, Pack.MYTHIQUE),

            // =======================================================================
            // Pack STARTER — 8 Cubees
            // =======================================================================
            t("cubee_evil", "Cubee Maléfique", Ability.COMBAT, 0.10, Pack.STARTER),
            t("cubee_fire", "Cubee de Feu", Ability.COMBAT, 0.10, Pack.STARTER),
            t("cubee_good", "Cubee Angélique", Ability.FARMING, 0.10, Pack.STARTER),
            t("cubee_grass", "Cubee des Prairies", Ability.FARMING, 0.08, Pack.STARTER),
            t("cubee_stone", "Cubee de Pierre", Ability.MINING, 0.10, Pack.STARTER),
            t("cubee_water", "Cubee Aquatique", Ability.MINING, 0.09, Pack.STARTER),
            t("cubee_skeleton", "Cubee Squelette", Ability.COMBAT, 0.09, Pack.STARTER),
            t("cubee_tnt", "Cubee Explosif", Ability.COMBAT, 0.11, Pack.STARTER),

            // =======================================================================
            // Pack BIOMES 1 — 8 Cubees biomes
            // =======================================================================
            t("cubee_plains", "Cubee des Plaines", Ability.FARMING, 0.08, Pack.BIOMES1),
            t("cubee_jungle", "Cubee de la Jungle", Ability.FARMING, 0.10, Pack.BIOMES1),
            t("cubee_savanna", "Cubee de la Savane", Ability.FARMING, 0.09, Pack.BIOMES1),
            t("cubee_swamps", "Cubee des Marais", Ability.FARMING, 0.09, Pack.BIOMES1),
            t("cubee_mushroom", "Cubee Champignon", Ability.FARMING, 0.11, Pack.BIOMES1),
            t("cubee_lush", "Cubee Luxuriant", Ability.FARMING, 0.11, Pack.BIOMES1),
            t("cubee_desert", "Cubee du Désert", Ability.MINING, 0.08, Pack.BIOMES1),
            t("cubee_snow", "Cubee des Neiges", Ability.MINING, 0.09, Pack.BIOMES1),

            // =======================================================================
            // Pack BIOMES 2 — 8 Cubees biomes
            // =======================================================================
            t("cubee_badlands", "Cubee des Badlands", Ability.MINING, 0.09, Pack.BIOMES2),
            t("cubee_beach", "Cubee de la Plage", Ability.FARMING, 0.08, Pack.BIOMES2),
            t("cubee_birch", "Cubee du Bouleau", Ability.FARMING, 0.09, Pack.BIOMES2),
            t("cubee_cherry_blossom", "Cubee des Cerisiers", Ability.FARMING, 0.10, Pack.BIOMES2),
            t("cubee_dark_oak", "Cubee du Chêne noir", Ability.FARMING, 0.10, Pack.BIOMES2),
            t("cubee_deep_dark", "Cubee des Abysses", Ability.COMBAT, 0.11, Pack.BIOMES2),
            t("cubee_dripstone", "Cubee des Stalactites", Ability.MINING, 0.10, Pack.BIOMES2),
            t("cubee_taiga", "Cubee de la Taïga", Ability.FARMING, 0.09, Pack.BIOMES2),

            // =======================================================================
            // Pack CURRETS — 8 Cubees tireuses
            // =======================================================================
            t("cubee_baby_ghast", "Cubee Bébé Ghast", Ability.COMBAT, 0.10, Pack.CURRETS),
            t("cubee_bombardier_creeper", "Cubee Creeper bombardier", Ability.COMBAT, 0.11, Pack.CURRETS),
            t("cubee_cannon", "Cubee Canon", Ability.COMBAT, 0.11, Pack.CURRETS),
            t("cubee_hoody_fox", "Cubee Renard à capuche", Ability.COMBAT, 0.10, Pack.CURRETS),
            t("cubee_llama", "Cubee Lama", Ability.COMBAT, 0.09, Pack.CURRETS),
            t("cubee_slingshot", "Cubee Lance-pierre", Ability.COMBAT, 0.09, Pack.CURRETS),
            t("cubee_swag_pillager", "Cubee Pillard stylé", Ability.COMBAT, 0.10, Pack.CURRETS),
            t("cubee_twinkle_witch", "Cubee Sorcière scintillante", Ability.COMBAT, 0.10, Pack.CURRETS),

            // =======================================================================
            // Pack DONJON — 8 Cubees donjon
            // =======================================================================
            t("cubee_bloodbug", "Cubee Suceur de sang", Ability.COMBAT, 0.10, Pack.DONJON),
            t("cubee_cave_crawler", "Cubee Rampant des cavernes", Ability.COMBAT, 0.09, Pack.DONJON),
            t("cubee_echo_bat", "Cubee Chauve-souris écho", Ability.COMBAT, 0.09, Pack.DONJON),
            t("cubee_meat_chomper", "Cubee Croque-viande", Ability.COMBAT, 0.10, Pack.DONJON),
            t("cubee_skeleton_archer", "Cubee Squelette archer", Ability.COMBAT, 0.10, Pack.DONJON),
            t("cubee_toxic_blob", "Cubee Gelée toxique", Ability.COMBAT, 0.09, Pack.DONJON),
            t("cubee_vortex_knight", "Cubee Chevalier du vortex", Ability.COMBAT, 0.11, Pack.DONJON),
            t("cubee_wax_bug", "Cubee Insecte de cire", Ability.COMBAT, 0.09, Pack.DONJON)
    );

    /** Styles tireurs a distance. */
    public static final Set<String> RANGED = Set.of(
            "cubee_baby_ghast", "cubee_bombardier_creeper", "cubee_cannon", "cubee_hoody_fox",
            "cubee_llama", "cubee_slingshot", "cubee_swag_pillager", "cubee_twinkle_witch",
            "cubee_skeleton_archer", "cubee_deep_dark", "cubee_dripstone", "cubee_echo_bat",
            "cubee_jungle", "cubee_swamps");

    /**
     * Profil de frappe au corps a corps d'un style : impact par coup et allonge.
     * Les styles a distance n'ont pas d'entree.
     */
    public record Strike(double impact, double length) {}

    /**
     * Strike profiles keyed by Cubee id (20 entries), so a RANGED id returns null from MELEE.get.
     * Map.ofEntries throws IllegalArgumentException on a duplicate key, so adding an id twice here
     * fails class initialisation.
     */
    public static final Map<String, Strike> MELEE = Map.ofEntries(
            Map.entry("cubee_bloodbug", new Strike(0.50, 1.00)),
            Map.entry("cubee_cave_crawler", new Strike(0.35, 1.50)),
            Map.entry("cubee_cerberus", new Strike(0.50, 5.25)),
            Map.entry("cubee_chimera", new Strike(0.80, 4.50)),
            Map.entry("cubee_crescent_guard", new Strike(1.25, 4.80)),
            Map.entry("cubee_evil", new Strike(1.20, 2.05)),
            Map.entry("cubee_fire", new Strike(1.20, 2.05)),
            Map.entry("cubee_kirin", new Strike(1.25, 5.75)),
            Map.entry("cubee_kumiho", new Strike(1.75, 5.25)),
            Map.entry("cubee_lush", new Strike(0.46, 1.50)),
            Map.entry("cubee_maneki_neko", new Strike(0.75, 5.00)),
            Map.entry("cubee_meat_chomper", new Strike(0.42, 1.00)),
            Map.entry("cubee_savanna", new Strike(0.70, 2.05)),
            Map.entry("cubee_snow", new Strike(0.46, 1.50)),
            Map.entry("cubee_tnt", new Strike(1.20, 2.05)),
            Map.entry("cubee_toxic_blob", new Strike(1.00, 2.00)),
            Map.entry("cubee_unicorn", new Strike(1.65, 7.50)),
            Map.entry("cubee_vortex_knight", new Strike(3.90, 4.67)),
            Map.entry("cubee_wax_bug", new Strike(0.50, 1.00)),
            Map.entry("cubee_yeti", new Strike(1.45, 2.50))
    );

    /** Poids de tirage de chaque Cubee (5 par defaut). */
    public static final Map<String, Integer> DROP_WEIGHT = Map.ofEntries(
            // starter / biomes 1
            Map.entry("cubee_grass", 10), Map.entry("cubee_plains", 10), Map.entry("cubee_stone", 10),
            Map.entry("cubee_water", 9), Map.entry("cubee_desert", 9), Map.entry("cubee_snow", 9),
            Map.entry("cubee_mushroom", 7), Map.entry("cubee_swamps", 7), Map.entry("cubee_jungle", 6),
            Map.entry("cubee_savanna", 6), Map.entry("cubee_lush", 5), Map.entry("cubee_skeleton", 5),
            Map.entry("cubee_tnt", 4), Map.entry("cubee_fire", 3), Map.entry("cubee_evil", 2),
            Map.entry("cubee_good", 2),
            // biomes 2
            Map.entry("cubee_badlands", 18), Map.entry("cubee_beach", 16), Map.entry("cubee_birch", 16),
            Map.entry("cubee_taiga", 14), Map.entry("cubee_dripstone", 12), Map.entry("cubee_dark_oak", 10),
            Map.entry("cubee_cherry_blossom", 8), Map.entry("cubee_deep_dark", 6),
            // donjon
            Map.entry("cubee_wax_bug", 10), Map.entry("cubee_echo_bat", 10), Map.entry("cubee_toxic_blob", 9),
            Map.entry("cubee_cave_crawler", 9), Map.entry("cubee_meat_chomper", 8), Map.entry("cubee_bloodbug", 8),
            Map.entry("cubee_skeleton_archer", 7),
            // turrets
            Map.entry("cubee_llama", 7), Map.entry("cubee_slingshot", 6), Map.entry("cubee_baby_ghast", 6),
            Map.entry("cubee_bombardier_creeper", 5), Map.entry("cubee_cannon", 5), Map.entry("cubee_hoody_fox", 4),
            Map.entry("cubee_swag_pillager", 3), Map.entry("cubee_twinkle_witch", 2),
            Map.entry("cubee_vortex_knight", 1),
            // mythiques
            Map.entry("cubee_kumiho", 18), Map.entry("cubee_yeti", 18), Map.entry("cubee_kirin", 15),
            Map.entry("cubee_chimera", 14), Map.entry("cubee_maneki_neko", 12), Map.entry("cubee_cerberus", 10),
            Map.entry("cubee_crescent_guard", 8), Map.entry("cubee_unicorn", 5)
    );

    /**
     * Returns the listed weight, or 5 for any id absent from DROP_WEIGHT; for example
     * "cubee_kirin" gives 15 and an unknown id gives 5.
     */
    public static int dropWeight(String id) {
        // Maps built by Map.ofEntries throw NullPointerException on a null key lookup, so a null
        // id throws instead of returning the default. DROP_WEIGHT also rejects duplicate keys at
        // class load.
        return DROP_WEIGHT.getOrDefault(id, 5);
    }

    /** Retrouve un type a partir de son id, ou null. */
    public static Type byId(String id) {
        // Linear scan over the 48 entries, where the first equal id wins. Because t.id is never
        // compared as null, a null argument matches nothing and returns null.
        for (Type t : ALL) if (t.id.equals(id)) return t;
        // Callers must handle null for any id not in ALL, including a wrong case such as
        // "Cubee_yeti".
        return null;
    }

    /**
     * The five rarity keys, in the listed order from "common" to "mythic".
     */
    public static final List<String> RARITIES =
            List.of("common", "rare", "epic", "legendary", "mythic");

    /** Nom affiche d'une rarete ; "Commun" pour toute valeur inconnue. */
    public static String rarityName(String rarity) {
        // Matching is exact and case-sensitive, so "Rare" or "common" falls to the default and
        // gives "Commun". A null rarity throws NullPointerException, as a String switch does.
        return switch (rarity) {
            case "uncommon" -> "Inhabituel";
            case "rare" -> "Rare";
            case "epic" -> "Épique";
            case "legendary" -> "Légendaire";
            case "mythic" -> "Mythique";
            default -> "Commun";
        };
    }
}
