/*
 * Defines the Cubee enchant catalogue and the tier rules around it. Each constant holds an id that
 * byId looks up and that scrolls store, French display text, a family and a max level from 1 to 5.
 * level(tier) turns that max and a Cubee tier into an actual level through the LEVEL table. Static
 * helpers map rarities to tiers, and tiers to slots, a damage share and numerals. The static lists
 * are built after the constants exist, so ACTIVE can filter on retired() while the class loads.
 */
package com.dornetor.mod.cubees;

import java.util.List;

/** Enchantments a Cubee can carry. The actual level follows the Cubee's tier (see {@link #LEVEL}),
 *  capped by the enchant's max level. */
public enum CubeeEnchant {
    /**
     * Constructor arguments are id, title, family, max and effect; effect comes last, unlike in
     * the field order below.
     */
    TRANCHANT("tranchant", "Tranchant", Family.COMBAT, 5, "+2,5 % de dégâts de mêlée par niveau"),
    PUISSANCE("puissance", "Puissance", Family.COMBAT, 5, "+2,5 % de dégâts à distance par niveau"),
    PUISSANCE_SORTS("puissance_sorts", "Puissance des sorts", Family.COMBAT, 5, "+2,5 % de puissance magique par niveau"),
    COUP_CRITIQUE("coup_critique", "Coup critique", Family.COMBAT, 5, "+2 points de chance de coup critique par niveau"),
    IMPACT_CRITIQUE("impact_critique", "Impact critique", Family.COMBAT, 5, "+4 % de dégâts critiques par niveau"),
    VOLATILITE("volatilite", "Volatilité magique", Family.COMBAT, 5, "+2 points de chance de critique magique par niveau"),
    AMPLIFICATION("amplification", "Amplification des sorts", Family.COMBAT, 5, "+4 % de dégâts critiques magiques par niveau"),
    HATE("hate", "Hâte des sorts", Family.COMBAT, 5, "+2 % de vitesse d'incantation par niveau"),
    PROTECTION("protection", "Protection", Family.COMBAT, 4, "\u22121,5 % des dégâts de mêlée subis par niveau"),
    PROTECTION_MAGIQUE("protection_magique", "Protection magique", Family.COMBAT, 4, "\u22121,5 % des dégâts magiques subis par niveau"),
    PROTECTION_PROJECTILES("protection_projectiles", "Protection contre les projectiles", Family.COMBAT, 4, "\u22121,5 % des dégâts de projectiles subis par niveau"),
    EPINES("epines", "Épines", Family.COMBAT, 3, "Renvoie 2 % des dégâts de mêlée reçus par niveau"),
    ACROBATE("acrobate", "Acrobate", Family.COMBAT, 5, "+5 % de vitesse de recharge des roulades par niveau"),
    LONGUES_JAMBES("longues_jambes", "Longues jambes", Family.COMBAT, 4, "+0,25 bloc de distance de roulade par niveau"),
    // Gathering branch: retired (see retired()), left out of ACTIVE.
    EFFICACITE("efficacite", "Efficacité", Family.METIER, 5, "+10 % de dégâts de récolte sur les filons et les arbres par niveau"),
    FORTUNE("fortune", "Fortune", Family.METIER, 3, "Plus de ressources récoltées (règle en cours de décision)"),
    TOUCHER_DE_SOIE("toucher_de_soie", "Toucher de soie", Family.METIER, 1, "Les blocs cassés tombent tels quels"),
    SOLIDITE("solidite", "Solidité", Family.METIER, 3, "+10 % de durabilité des outils par niveau");

    /** Gathering-branch enchants are retired */
    public boolean retired() { return family == Family.METIER; }

    /**
     * Only METIER makes an enchant retired; the family is also shown in the scroll tooltip.
     */
    public enum Family { COMBAT, METIER }

    public final String id;
    public final String title;
    public final String effect;
    public final Family family;
    /**
     * Must stay between 1 and 5, because level() uses 5 - max as a column index into LEVEL.
     */
    public final int max;

    CubeeEnchant(String id, String title, Family family, int max, String effect) {
        this.id = id;
        this.title = title;
        this.family = family;
        this.max = max;
        this.effect = effect;
    }

    /**
     * Linear scan over every constant, retired ones included; an id that matches none gives null,
     * which callers must handle.
     */
    public static CubeeEnchant byId(String id) {
        for (CubeeEnchant e : values()) if (e.id.equals(id)) return e;
        return null;
    }

    /** Whether this is one of the three protection enchants */
    public boolean isProtection() {
        return this == PROTECTION || this == PROTECTION_MAGIQUE || this == PROTECTION_PROJECTILES;
    }

    /** Tier of a rarity: common 1 up to legendary 5, mythic 5; an unknown rarity counts as tier 1. */
    public static int tierOf(String rarity) {
        // Checked first because mythic is not in TIER_RARITIES.
        if ("mythic".equals(rarity)) return 5;
        // Example: "rare" sits at index 2, giving tier 3; "common" gives 1; any other non-null
        // string gives index -1 and so tier 1.
        int i = TIER_RARITIES.indexOf(rarity);
        return i < 0 ? 1 : i + 1;
    }

    /** Whether the Cubee belongs to the Mythique pack. */
    public static boolean isMythic(String cubeeId) {
        // A Cubee id with no known type counts as not mythic.
        CubeeTypes.Type t = CubeeTypes.byId(cubeeId);
        return t != null && t.pack() == CubeeTypes.Pack.MYTHIQUE;
    }

    /** Mythic damage share: 10 % at tier 1, +5 % per tier up to 30 % at tier 5. */
    public static double mythicDamageShare(int bearerTier) {
        // The tier is clamped to 1..5 first, so tier 3 gives 0.20, while tier 0 gives 0.10 and
        // tier 9 gives 0.30.
        return 0.10 + 0.05 * (Math.max(1, Math.min(5, bearerTier)) - 1);
    }

    /** Simultaneous equipped slots for a player tier: one at tier 1-2, two from tier 3. */
    public static int equipSlots(int bearerTier) {
        // No clamping: any tier below 3, including zero and negatives, gets one slot.
        return bearerTier >= 3 ? 2 : 1;
    }

    /** Effective level of this enchant for a Cubee of the given tier (1..5, MAX capped) */
    public int level(int tier) {
        // Out-of-range tiers are clamped, so tier 0 reads row 1 and tier 9 reads row 5.
        int t = Math.max(1, Math.min(5, tier));
        // Row is tier - 1 and column is 5 - max. PROTECTION (max 4) at tier 4 reads LEVEL[3][1] =
        // 3, and TOUCHER_DE_SOIE (max 1) always reads column 4, which is 1. The last row equals
        // max in every column, so tier 5 always reaches the enchant's max.
        return LEVEL[t - 1][5 - max];
    }

    /** Simultaneous enchant slots a Cubee gets at its tier (1 below tier 3, 2 from tier 3, 3 from tier 5) */
    public static int slots(int tier) {
        // Tiers 1 and 2 give 1 slot, tiers 3 and 4 give 2, and tier 5 or above gives 3.
        return tier >= 5 ? 3 : tier >= 3 ? 2 : 1;
    }

    /** Every Cubee currently counts as a combat Cubee */
    public static Family familyOf(String cubeeId) {
        // The argument is ignored.
        return Family.COMBAT;
    }

    /** Rarities in tier order (tier 1..5); mythic is handled by {@link #tierOf}. */
    public static final List<String> TIER_RARITIES = List.of("common", "uncommon", "rare", "epic", "legendary");

    /** rows = tier 1..5, cols = enchant max 5..1 */
    private static final int[][] LEVEL = {
            {1, 1, 1, 1, 1},
            {2, 1, 1, 1, 1},
            {3, 2, 2, 1, 1},
            {4, 3, 2, 2, 1},
            {5, 4, 3, 2, 1}
    };

    /** Every enchant, retired ones included */
    public static final List<CubeeEnchant> ALL = List.of(values());
    /** The gathering branch is retired: only combat enchants are offered (scrolls, grants) */
    public static final List<CubeeEnchant> ACTIVE =
            ALL.stream().filter(e -> !e.retired()).toList();

    /** Roman numeral for the enchant level */
    public static String roman(int n) {
        // Levels outside 1..5 fall back to their decimal form, e.g. 6 gives "6".
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }
}
