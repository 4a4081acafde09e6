/*
 * Computes mob hit damage and mob health for a level from two reference curves sampled at levels
 * 5, 15, 25, 35 and 45. Values are interpolated geometrically between samples and extrapolated
 * past both ends. The two static multipliers are global and apply to every later call.
 */
package com.dornetor.mod.entity;

/**
 * Force des mobs en fonction du niveau (stade 1-5, 10 niveaux chacun).
 */
public final class MobScaling {
    public static final int MAX_LEVEL = 50;

    /** Multiplicateur global des HP des mobs. */
    public static double healthMult = 1.0;
    /** Multiplicateur global des dégâts des mobs (indépendant des HP). */
    public static double damageMult = 1.0;

    private MobScaling() {}

    /** palier de menace 1-5 (10 niveaux par stade). */
    public static int tier(int level) {
        // For example, levels 1–10 give tier 1, level 11 gives tier 2, and level 50 gives (59)/10
        // = 5. Level 0 or below clamps to 1.
        return Math.max(1, Math.min(5, (level + 9) / 10));
    }

    // ── Courbes de référence par niveau, interpolation GÉOMÉTRIQUE entre paliers.
    private static final double[] REF_LEVEL    = {5, 15, 25, 35, 45};
    private static final double[] REF_PLAYER_HP = {397, 626, 998, 1474, 1950};
    private static final double[] REF_WEAPON_DPS = {15.1, 20.8, 39.3, 54.9, 71.6};

    /**
     * Picks the segment whose upper sample is the first at or above the level, stopping at the
     * last segment, and then applies a constant growth ratio. For example, at level 10 the
     * fraction is 0.5, giving 397 × √(626/397) ≈ 498.5. Levels below 5 or above 45 give fractions
     * below 0 or above 1, which extends the end segments.
     */
    private static double curve(double[] ref, int level) {
        int i = 0;
        while (i < REF_LEVEL.length - 2 && level > REF_LEVEL[i + 1]) i++;
        double f = (level - REF_LEVEL[i]) / (REF_LEVEL[i + 1] - REF_LEVEL[i]);
        return ref[i] * Math.pow(ref[i + 1] / ref[i], f);
    }

    /** HP du joueur de référence à ce niveau (interpolé géométriquement). */
    public static double referencePlayerHealth(int level) {
        return curve(REF_PLAYER_HP, Math.max(1, level));
    }

    /** DÉGÂTS par coup = 8 % des HP du joueur de référence, ×1.5 si berserk. */
    public static double damage(int level, boolean berserk) {
        double d = 0.08 * referencePlayerHealth(level) * damageMult;
        if (berserk) d *= 1.5;
        // At level 10, 0.08 × 498.5 = 39.88, which rounds to 39.9.
        return Math.round(d * 10) / 10.0;   // 0.1 près (affichage propre)
    }

    /** HP du mob = 8 × DPS de l'arme de référence à ce niveau, ×2.5 si berserk. */
    public static double health(int level, boolean berserk) {
        double h = 8.0 * curve(REF_WEAPON_DPS, Math.max(1, level)) * healthMult;
        // At level 5, 8 × 15.1 = 120.8, which rounds to 121. Berserk multiplies before rounding,
        // giving 302.
        return Math.round(berserk ? h * 2.5 : h);
    }
}
