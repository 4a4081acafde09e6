/*
 * Pure damage-reduction formulas for armour, toughness and magic resistance, with negative inputs
 * clamped to zero.
 */
package com.dornetor.mod.gear;

/**
 * Formules de combat :
 * <ul>
 *   <li>Physique = réduction d'armure EXPONENTIELLE plafonnée à 75 %,
 *       puis toughness en % de DÉGÂTS RESTANTS (-1 % par point,
 *       plafond 35 %). Les réductions se multiplient.</li>
 *   <li>Magique = 0,7 × RM / (RM + 65).</li>
 * </ul>
 * Fonctions pures (pas d'événement).
 */
public final class GearCombat {
    private GearCombat() {}

    /** Plafond de réduction physique par armure. */
    private static final double ARMOR_MAX = 0.75;

    /**
     * Fraction des dégâts éliminée par l'armure physique : courbe
     * exponentielle qui tend vers {@link #ARMOR_MAX}.
     */
    public static double armorReduction(double armor) {
        double a = Math.max(0, armor);
        // Example: armor 115 gives 0.75 × (1 − e^−1) ≈ 0.474; armor 0 gives 0.
        return ARMOR_MAX * (1 - Math.exp(-Math.pow(a / 115.0, 0.62)));
    }

    /** Toughness : -1 % des dégâts restants par point, plafond 35 %. */
    public static double toughnessReduction(double toughness) {
        // Example: 20 toughness cuts 20 %; any value from 35 up stays at 0.35.
        return Math.min(Math.max(0, toughness) / 100.0, 0.35);
    }

    /** Résistance magique : 35 % à 65, 52,5 % à 195. */
    public static double magicReduction(double rm) {
        double r = Math.max(0, rm);
        return 0.7 * r / (r + 65.0);
    }

    /** Dégâts physiques après armure et toughness. */
    public static float physical(float damage, double armor, double toughness) {
        // Example: 10 damage with 115 armor and 20 toughness gives 10 × 0.526 × 0.8 ≈ 4.21.
        return (float) (damage
                * (1 - armorReduction(armor))
                * (1 - toughnessReduction(toughness)));
    }
}
