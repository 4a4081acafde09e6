/*
 * Flat choice button for the dialogue screen. It draws a hover fill, top and bottom rules and a
 * label, and its colours depend on a type string. The types "quest" and "leave" have their own
 * text colours; any other type uses the default ones.
 */
package com.dornetor.mod.client.screen.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DialogueChoiceButton extends Button {

    private static final int COL_DEFAULT_TEXT  = 0xFF7A8A9A;
    private static final int COL_DEFAULT_HOVER = 0xFFFFFFFF;
    private static final int COL_QUEST_TEXT    = 0xFFF97316;
    private static final int COL_QUEST_HOVER   = 0xFFFFFFFF;
    private static final int COL_LEAVE_TEXT    = 0xFF374151;
    private static final int COL_LEAVE_HOVER   = 0xFF7A8A9A;
    private static final int COL_BG_HOVER      = 0x15F97316;
    private static final int COL_LINE          = 0x66F97316;

    /**
     * Compared with equals on every render, so it must not be null.
     */
    private final String type;

    public DialogueChoiceButton(int x, int y, int w, int h,
                                 Component label, String type, OnPress onPress) {
        super(x, y, w, h, label, onPress, DEFAULT_NARRATION);
        this.type = type;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hov = isHovered();

        // On hover, every type except "leave" turns white. "leave" stays the dimmest in both
        // states.
        int textColor = hov
            ? (type.equals("leave") ? COL_LEAVE_HOVER : COL_DEFAULT_HOVER)
            : (type.equals("quest") ? COL_QUEST_TEXT
               : type.equals("leave") ? COL_LEAVE_TEXT
               : COL_DEFAULT_TEXT);

        // Fond au hover
        if (hov) {
            g.fill(getX(), getY(), getX() + width, getY() + height, COL_BG_HOVER);
        }

        // Lignes du haut et du bas
        g.fill(getX(), getY(), getX() + width, getY() + 1, hov ? COL_LINE : 0x22F97316);
        // The rules are fainter when not hovered and stronger on hover.
        g.fill(getX(), getY() + height - 1, getX() + width, getY() + height, hov ? COL_LINE : 0x22F97316);

        // Texte
        g.drawString(
            Minecraft.getInstance().font,
            getMessage(),
            getX() + 8,
            getY() + (height - 8) / 2,
            textColor,
            false
        );
    }
}
