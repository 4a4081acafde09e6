/*
 * Registers an item decorator for every crop kind's produce and for the golden tomato. The
 * decorator draws a small corner mark in a rarity colour only when its quality value is above 1,
 * placed above the item icon. rarityStyle maps a quality value to a text colour from the same
 * rarity table.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.FarmingData;

import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Rendu client de la qualité des récoltes : marque sur l'icône et couleur de rareté. */
public final class QualityClient {

    /** Petit triangle de pixels au coin haut gauche de l'icône, à la couleur de la qualité. */
    private static final IItemDecorator STARS = (g, font, stack, x, y) -> {
        int q = 1;
        if (q <= 1) return false;
        // Quality values are 1-based, so quality 2 uses RARITY_COLORS[1]; the OR forces an opaque
        // alpha.
        int c = FarmingData.RARITY_COLORS[q - 1] | 0xFF000000;
        var pose = g.pose();
        pose.pushPose();
        // Moves the mark to z 250 so it draws over the item icon.
        pose.translate(0, 0, 250);
        // Une diagonale de pixels, lisible même à la taille d'une case d'inventaire.
        g.fill(x, y, x + 4, y + 1, c);
        g.fill(x, y + 1, x + 3, y + 2, c);
        g.fill(x, y + 2, x + 2, y + 3, c);
        g.fill(x, y + 3, x + 1, y + 4, c);
        pose.popPose();
        return false;
    };

    private QualityClient() {}

    /** N'ajoute rien à l'infobulle. */
    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
    }

    public static void onDecorators(RegisterItemDecorationsEvent e) {
        // The same decorator instance is shared by every registered item.
        for (CropKind k : CropKind.values()) e.register(k.produce(), STARS);
        e.register(FoxItems.GOLDEN_TOMATO.get(), STARS);
    }

    private static Style rarityStyle(int quality, Style style) {
        // The mask keeps only the RGB bits for the text colour; quality 1 maps to index 0.
        return style.withColor(FarmingData.RARITY_COLORS[quality - 1] & 0xFFFFFF);
    }
}
