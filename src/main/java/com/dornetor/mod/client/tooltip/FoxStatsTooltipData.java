package com.dornetor.mod.client.tooltip;

import java.util.List;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Données prêtes à dessiner : le bilan d'un item, lisible d'un coup d'œil.
 * {@link FoxDynamicTooltip} les produit depuis les PDC ;
 * {@link #mockAssassinHood()} sert de maquette.
 */
public record FoxStatsTooltipData(
        String itemName,
        String subtitle,
        int rarityColor,
        int level,
        List<Row> baseStats,
        List<Row> primaryStats,
        List<Row> secondaryStats,
        List<Bonus> bonuses
) implements TooltipComponent {

    /**
     * Label and value are display strings, shown without parsing.
     */
    public record Row(String label, String value) {}

    /** Bonus : phrase complète avec signe inclus ("+ 3 % Vitesse…"). */
    public record Bonus(String text) {}

    /** Couleur légendaire #ffa84a, utilisée par défaut. */
    public static final int LEGENDARY_COLOR = 0xFFFFA84A;

    /** Casque maquette. */
    public static FoxStatsTooltipData mockAssassinHood() {
        // Fixed sample data, independent of any item.
        return new FoxStatsTooltipData(
                "Iron Assassin Hood",
                "Casque - Cuir",
                LEGENDARY_COLOR,
                50,
                List.of(new Row("Armure", "90"), new Row("Points de vie", "700")),
                List.of(new Row("Endurance", "80"), new Row("Agilité", "64")),
                List.of(
                        new Row("Coup critique", "24"),
                        new Row("Hâte", "24"),
                        new Row("Polyvalence", "24")),
                List.of(
                        new Bonus("+ 3 % Vitesse de déplacement"),
                        new Bonus("+ 3 % Chance de critique")));
    }
}
