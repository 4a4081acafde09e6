/*
 * Client-side static store for the HUD: a mana pair, a satiety snapshot and the true maximum
 * health. setSatiety copies every satiety field from one SatietyPacket and only then calls
 * FoodUseClient.onSatietySync. HudRenderer reads these values through the getters on every frame.
 * Until a setter runs, the defaults mean empty satiety, no cooldown, no bonus, and the vanilla
 * maximum health.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.farming.FoodUseClient;
import com.dornetor.mod.network.SatietyPacket;

/**
 * État client du HUD : mana, données de faim/satiété pour la barre de faim custom,
 * alimentées par le {@link com.dornetor.mod.network.SatietyPacket SatietyPacket}, et PV max vrais.
 */
public class HudState {

    private static int mana = 0;
    private static int maxMana = 100;

    public static int getMana() {
        return mana;
    }

    public static int getMaxMana() {
        return maxMana;
    }

    /**
     * Both values are stored as given, with no clamping.
     */
    public static void setMana(int current, int max) {
        mana = current;
        maxMana = max;
    }

    // --- Satiété (jusqu'à 3 barres de 100) ---
    private static float sat = 0f;
    private static float healRate = 0f;     // soin rapide /s
    private static int mealCooldown = 0;    // secondes restantes
    /**
     * The default of 1 keeps the cooldown fraction's divisor non-zero before any packet arrives.
     */
    private static int mealCooldownMax = 1; // cooldown total de la collation actuelle (au moins 1)
    private static String fedKind = "";     // famille bonifiée : "hp" | "dmg" | autre (vitesse)
    private static float fedPct = 0f;
    private static int fedSecs = 0;         // secondes restantes du bonus

    public static float getSatiety() { return sat; }
    /** Soin rapide /s (affiché au-dessus de la barre de faim quand > 0). */
    public static float getSatietyHealRate() { return healRate; }
    /** Secondes avant de pouvoir re-manger (0 = prêt). */
    public static int getMealCooldown() { return mealCooldown; }

    /** Cooldown total de la collation actuelle, au moins 1. */
    public static int getMealCooldownMax() { return mealCooldownMax; }
    /** Famille de la collation active : "hp" | "dmg" | autre (vitesse) | "" (aucune). */
    public static String getFedKind() { return fedKind; }
    /** Pourcentage d'augmentation de la collation active. */
    public static float getFedPct() { return fedPct; }
    /** Secondes restantes du bonus actif. */
    public static int getFedSecs() { return fedSecs; }

    public static void setSatiety(SatietyPacket p) {
        sat = p.sat(); healRate = p.healRate();
        mealCooldown = p.mealCooldown();
        // The floor of 1 protects HudRenderer's cd / max division even if the packet sends 0.
        mealCooldownMax = Math.max(1, p.mealCooldownMax());
        fedKind = p.fedKind(); fedPct = p.fedPct(); fedSecs = p.fedSecs();
        // This is called after all fields are assigned, so the callee sees the new snapshot.
        FoodUseClient.onSatietySync();
    }

    // PV max vrais (-1 = inconnu : la barre de vie utilise alors le max vanilla).
    private static double maxHealthTrue = -1d;
    public static double getMaxHealthTrue() { return maxHealthTrue; }
    /**
     * Any value is stored; HudRenderer treats a value of 0 or below as unknown and falls back to
     * the vanilla maximum.
     */
    public static void setMaxHealthTrue(double max) { maxHealthTrue = max; }
}
