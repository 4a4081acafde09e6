package com.dornetor.mod.client.tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Transforme l'item au survol du joueur en {@link FoxStatsTooltipData},
 * directement depuis les PDC posés par le plugin. Aucun inventaire à lire :
 * tout ce qu'il faut est déjà dans l'item.
 *
 * <p>Aucune dépendance au plugin ici : les clés sont chaînes en dur,
 * volontairement, préfixées par {@code NS}.</p>
 */
public final class FoxDynamicTooltip {

    private static final String NS = "foxdeathrpg";

    private FoxDynamicTooltip() {}

    /** Les PDC vivent dans le compound {@code PublicBukkitValues}, sinon à la racine. */
    public static Optional<FoxStatsTooltipData> build(ItemStack stack) {
        // Items without custom data get no stats sheet and keep the vanilla tooltip.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return Optional.empty();
        // Works on a copy, so reading here never changes the stack's data.
        CompoundTag outer = cd.copyTag();
        // Le compound PDC vit sous "PublicBukkitValues" ; à défaut, on lit la racine.
        CompoundTag tag = outer.contains("PublicBukkitValues")
                ? outer.getCompound("PublicBukkitValues") : outer;

        // eq_item marks the stack as equipment; without it every other key is ignored.
        if (!tag.contains(NS + ":eq_item")) return Optional.empty();

        // Missing keys read as "" or 0, so an item with only eq_item still builds a sheet with
        // level 0 and no rows.
        String subtitle = tag.getString(NS + ":eq_tt_subtitle");
        int level = tag.getInt(NS + ":eq_level");
        // The rarity colour falls back to the legendary one only when the key is absent.
        int rarityColor = tag.contains(NS + ":eq_tt_color")
                ? tag.getInt(NS + ":eq_tt_color")
                : FoxStatsTooltipData.LEGENDARY_COLOR;

        List<FoxStatsTooltipData.Row> base = parseRows(tag.getString(NS + ":eq_tt_base"));
        List<FoxStatsTooltipData.Row> primary = parseRows(tag.getString(NS + ":eq_tt_principal"));
        List<FoxStatsTooltipData.Row> secondary = parseRows(tag.getString(NS + ":eq_tt_secondary"));
        List<FoxStatsTooltipData.Bonus> bonuses = parseBonuses(tag.getString(NS + ":eq_tt_bonus"));

        // The sheet takes the stack's displayed name, not a PDC value.
        String itemName = stack.getHoverName().getString();
        return Optional.of(new FoxStatsTooltipData(
                itemName, subtitle, rarityColor, level,
                base, primary, secondary, bonuses));
    }

    // ---- parsing -----------------------------------------------------------

    /** `Label:Valeur|Label:Valeur` → lignes. */
    private static List<FoxStatsTooltipData.Row> parseRows(String raw) {
        List<FoxStatsTooltipData.Row> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        // The pipe is escaped because split takes a regex.
        for (String part : raw.split("\\|")) {
            // Splits on the first colon only, so "Dégâts:10:20" gives label "Dégâts" and value
            // "10:20". A part with no colon is dropped.
            int idx = part.indexOf(':');
            if (idx < 0) continue;
            out.add(new FoxStatsTooltipData.Row(
                    part.substring(0, idx), part.substring(idx + 1)));
        }
        return out;
    }

    /**
     * `+ 3 % Vitesse de déplacement|+ 3 % Chance de critique` → liste de
     * Bonus, affichés tels quels. Pas de ":" ici : un bonus n'a pas de
     * valeur séparée.
     */
    private static List<FoxStatsTooltipData.Bonus> parseBonuses(String raw) {
        List<FoxStatsTooltipData.Bonus> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        // Every part is kept, including empty ones between two pipes.
        for (String part : raw.split("\\|")) {
            out.add(new FoxStatsTooltipData.Bonus(part));
        }
        return out;
    }
}
