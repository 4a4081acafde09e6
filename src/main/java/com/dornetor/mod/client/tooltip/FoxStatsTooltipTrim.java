package com.dornetor.mod.client.tooltip;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Sur les items portant une fiche de stats, ne garde que la ligne du nom
 * dans le tooltip texte : la fiche affiche le reste.
 */
public final class FoxStatsTooltipTrim {

    public static void onTooltip(ItemTooltipEvent event) {
        // Only items whose tooltip image is a FoxStatsTooltipData are trimmed; others pass
        // through.
        boolean hasStatsSheet = event.getItemStack().getTooltipImage()
                .filter(t -> t instanceof FoxStatsTooltipData).isPresent();
        if (!hasStatsSheet) return;
        List<Component> tip = event.getToolTip();
        // Keeps line 0, the item name, and drops everything else, which the stats sheet shows.
        if (tip.size() > 1) {
            Component name = tip.get(0);
            tip.clear();
            tip.add(name);
        }
    }
}
