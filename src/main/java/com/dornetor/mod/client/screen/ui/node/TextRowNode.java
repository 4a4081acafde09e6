/*
 * Draws one text row without shadow: the label at the box's left edge and, when value is non-null,
 * the value ending flush at the right edge.
 */
package com.dornetor.mod.client.screen.ui.node;

import com.dornetor.mod.client.screen.ui.UICanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A label/value row: label left-aligned, value right-aligned, full width. */
public final class TextRowNode extends Node {

    private final String label;
    private final String value;
    private final int labelColor;
    private final int valueColor;

    public TextRowNode(String label, String value, int labelColor, int valueColor) {
        this.label = label;
        this.value = value;
        this.labelColor = labelColor;
        this.valueColor = valueColor;
        // The preset height survives layout, which only fills sizes of zero or less; width stays 0
        // and takes the available width.
        height(11);
    }

    @Override
    protected void drawSelf(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, label, x, y, labelColor, false);
        if (value != null) {
            // Example: width 100 and a 30 px value put the value at x + 70.
            int vw = font.width(value);
            g.drawString(font, value, x + width - vw, y, valueColor, false);
        }
    }
}
