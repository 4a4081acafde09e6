/*
 * Draws a square button: both constructors give it equal width and height, and each frame it fills
 * the cut-corner shape from CustomButton.roundedFill, translucent black at rest or opaque orange
 * on hover, then draws the label centered in gray or white.
 */
package com.dornetor.mod.client.screen.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Small rounded icon button in the {@link CustomButton} style; label renders centered. */
public class IconButton extends Button {

    /**
     * Side length used by the constructor that takes no size.
     */
    public static final int SIZE = 20;

    private static final int COL_BG = 0x80000000;
    private static final int COL_BG_HOVER = 0xFFF97316;
    private static final int COL_TEXT = 0xFF6B7280;      // idle icon — steel gray
    private static final int COL_TEXT_HOVER = 0xFFFFFFFF;

    public IconButton(int x, int y, Component icon, OnPress onPress) {
        super(x, y, SIZE, SIZE, icon, onPress, DEFAULT_NARRATION);
    }

    public IconButton(int x, int y, int size, Component icon, OnPress onPress) {
        super(x, y, size, size, icon, onPress, DEFAULT_NARRATION);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        boolean hov = isHovered();
        int bg = hov ? COL_BG_HOVER : COL_BG;
        int text = hov ? COL_TEXT_HOVER : COL_TEXT;
        int x = getX(), y = getY(), w = width, h = height;

        CustomButton.roundedFill(g, x, y, w, h, bg);

        Minecraft mc = Minecraft.getInstance();
        // Treats the label as 8 px tall, so on a 20 px button (20 - 8) / 2 puts the text top 6 px
        // down.
        g.drawCenteredString(mc.font, getMessage(), x + w / 2, y + (h - 8) / 2, text);
    }
}
