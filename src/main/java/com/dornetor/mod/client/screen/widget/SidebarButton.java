package com.dornetor.mod.client.screen.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Flat sidebar nav row: label + accent bar + left-pointing triangle on hover. */
public class SidebarButton extends Button {

    private static final int COL_TEXT = 0xFFA0A8B8;
    private static final int COL_TEXT_HOVER = 0xFFFFFFFF;

    private static final int COL_ACCENT = 0xFF3AAE88; // green nav highlight shared by the accent bar & the triangle
    private static final int HOVER_SHIFT = 5;
    private static final int TICK_W = 2;
    private static final int TRI_W = 6;
    private static final int TRI_H = 8;

    public SidebarButton(int x, int y, int width, int height, Component text, OnPress onPress) {
        super(x, y, width, height, text, onPress, DEFAULT_NARRATION);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        boolean hov = isHovered();
        int textCol = hov ? COL_TEXT_HOVER : COL_TEXT;
        // Only height is read; the row width is not used for layout, so long labels can draw past
        // the button.
        int x = getX(), y = getY(), h = height;

        int textY = y + (h - 8) / 2;
        // Vertical accent bar inside the row's left edge (hover only)
        if (hov) {
            g.fill(x, y + 2, x + TICK_W, y + h - 2, COL_ACCENT);
        }

        // Hover shifts the whole content (text + arrow) right together, so the
        // arrow trails the label instead of chasing a growing gap.
        int textX = x + 10 + (hov ? HOVER_SHIFT : 0);
        Font font = Minecraft.getInstance().font;
        g.drawString(font, getMessage(), textX, textY, textCol, false);

        if (hov) {
            // Small solid left-pointing triangle, just past the text.
            int textW = font.width(getMessage());
            // The triangle is placed after the shifted text, so both move together on hover.
            int triX = textX + textW + 8;
            int triY = y + (h - TRI_H) / 2;
            drawLeftTriangle(g, triX, triY, TRI_W, TRI_H, COL_ACCENT);
        }
    }

    private static void drawLeftTriangle(GuiGraphics g, int x, int y, int w, int h, int color) {
        float half = h / 2.0f;
        for (int row = 0; row < h; row++) {
            // Distance from the middle row → taper toward the left apex.
            float t = Math.abs(row - half + 0.5f) / half; // ~0 at center, ~1 at top/bottom
            int inset = Math.round(t * w);
            g.fill(x + inset, y + row, x + w, y + row + 1, color);
        }
    }
}
