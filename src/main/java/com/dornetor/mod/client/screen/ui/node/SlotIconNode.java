/*
 * Draws a slot frame over the node's laid-out box, then, when an icon is set, scales the whole
 * icon texture to iconSize and centers it in the box.
 */
package com.dornetor.mod.client.screen.ui.node;

import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A slot frame with an optional centered icon; highlighted when hovered. */
public final class SlotIconNode extends Node {

    private final ResourceLocation icon;
    private final int iconSize;
    private final int texSize;

    public SlotIconNode(ResourceLocation icon, int iconSize, int texSize) {
        this.icon = icon;
        this.iconSize = iconSize;
        this.texSize = texSize;
    }

    @Override
    protected void drawSelf(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {
        // Hover is recomputed here with the same half-open box test as Node.draw, because that
        // tracked flag is private.
        boolean hovered = refMx >= x && refMx < x + width && refMy >= y && refMy < y + height;
        CustomButton.slot(g, x, y, width, height, hovered);
        if (icon != null) {
            // Example: width 20 and iconSize 16 give padX 2; odd leftovers round down, and an icon
            // larger than the box gets negative padding.
            int padX = (width - iconSize) / 2;
            int padY = (height - iconSize) / 2;
            g.blit(icon, x + padX, y + padY, iconSize, iconSize,
                    0f, 0f, texSize, texSize, texSize, texSize);
        }
    }
}
