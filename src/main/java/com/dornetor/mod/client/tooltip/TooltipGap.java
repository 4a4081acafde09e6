/*
 * Adds a fixed blank band below an item tooltip's name line. onGather inserts a TooltipGap entry
 * at index 1, and its Client renderer reserves HEIGHT pixels with zero width.
 */
package com.dornetor.mod.client.tooltip;

import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Espace vertical explicite insere sous la premiere ligne d'un tooltip d'item.
 */
public record TooltipGap() implements TooltipComponent {

    /** Hauteur de l'espace, en pixels. */
    public static final int HEIGHT = 6;

    public static void onGather(RenderTooltipEvent.GatherComponents e) {
        List<Either<FormattedText, TooltipComponent>> els = e.getTooltipElements();
        // Ligne 0 = nom : l'espace s'insere en 2e position.
        if (els.size() >= 2 && !e.getItemStack().isEmpty()) {
            els.add(1, Either.right(new TooltipGap()));
        }
    }

    // Rendu client : un espace vide de HEIGHT pixels, sans largeur.
    public record Client(TooltipGap data) implements ClientTooltipComponent {
        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public int getWidth(Font font) {
            // Zero width means the gap never widens the tooltip box.
            return 0;
        }
    }
}
