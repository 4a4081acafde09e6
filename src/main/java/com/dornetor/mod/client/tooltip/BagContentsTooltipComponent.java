/*
 * Draws a bag's captured items as a grid of 18-pixel cells, eight per row, inside an item tooltip.
 * onGather runs while tooltip elements are gathered and moves the BagContentsTooltip entry right
 * below the "Contient :" text line. The component built from that data sizes itself from cols()
 * and rows(), then renderImage paints all cell backgrounds before any item.
 */
package com.dornetor.mod.client.tooltip;

import com.dornetor.mod.item.BagContentsTooltip;
import com.mojang.datafixers.util.Either;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Render ("image") de l'apercu de contenu d'un sac de captures.
 */
public class BagContentsTooltipComponent implements ClientTooltipComponent {

    private static final int CELL = 18;
    private static final int COLS = 8;

    private final List<ItemStack> items;

    public BagContentsTooltipComponent(BagContentsTooltip data) {
        this.items = data.items();
    }

    /**
     * Width in cells is the item count capped at COLS and at least 1, so an empty bag still has
     * width; 11 items give 8.
     */
    private int cols() {
        return Math.min(COLS, Math.max(1, items.size()));
    }

    /**
     * Ceiling division: 11 items give (11+7)/8 = 2 rows, and an empty list gives 0.
     */
    private int rows() {
        return (items.size() + COLS - 1) / COLS;
    }

    /**
     * Deplace l'image du contenu du sac juste sous la ligne « Contient : » du tooltip.
     */
    public static void onGather(RenderTooltipEvent.GatherComponents event) {
        List<Either<FormattedText, TooltipComponent>> els = event.getTooltipElements();
        int img = -1;
        int label = -1;
        // Scans the whole list, so if several entries match, the last image and the last label
        // win.
        for (int i = 0; i < els.size(); i++) {
            Either<FormattedText, TooltipComponent> el = els.get(i);
            if (el.right().filter(c -> c instanceof BagContentsTooltip).isPresent()) {
                img = i;
            } else if (el.left().map(t -> t.getString().equals("Contient :")).orElse(false)) {
                label = i;
            }
        }
        if (img < 0 || label < 0) return;
        Either<FormattedText, TooltipComponent> moved = els.remove(img);
        // Example: label 5, image 2; removing index 2 shifts the label to 4, so the image is
        // inserted at 5, right after it. With label 2 and image 5 the label keeps its index and
        // the image lands at 3.
        if (label > img) label--; // l'indice glisse apres le retrait de l'image
        els.add(label + 1, moved); // juste sous l'en-tete « Contient : »
    }

    @Override
    public int getHeight() {
        // The extra 4 covers the 2-pixel top offset used in renderImage plus padding below; 11
        // items give 2*18+4 = 40.
        return rows() * CELL + 4;
    }

    @Override
    public int getWidth(Font font) {
        // The extra 2 covers the 1-pixel left offset plus one on the right; 11 items give 8*18+2 =
        // 146.
        return cols() * CELL + 2;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics g) {
        // Fonds des cases
        for (int i = 0; i < items.size(); i++) {
            int cx = x + 1 + (i % COLS) * CELL;
            int cy = y + 2 + (i / COLS) * CELL;
            // Each cell is filled 17 pixels square, leaving a 1-pixel gap between neighbours, and
            // a second fill lays a 1-pixel strip across its bottom row.
            g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0xC0141A26);
            g.fill(cx, cy + CELL - 2, cx + CELL - 1, cy + CELL - 1, 0x40F5BF7A);
        }
        g.flush(); // les fonds partent avant les items
        for (int i = 0; i < items.size(); i++) {
            int cx = x + 1 + (i % COLS) * CELL;
            int cy = y + 2 + (i / COLS) * CELL;
            ItemStack s = items.get(i);
            g.renderItem(s, cx, cy);
            g.renderItemDecorations(font, s, cx, cy);
        }
    }
}
