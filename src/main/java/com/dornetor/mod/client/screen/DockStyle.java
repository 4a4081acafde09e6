/*
 * Palette and drawing helpers shared by the dock panels. title draws the marker and filet and
 * returns the y where content starts, and callers chain their layout from that value. The other
 * helpers paint fixed shapes from pixel fills.
 */
package com.dornetor.mod.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Charte partagée des panneaux de poste : cadre nocturne, titre à losanges + filet, couleurs. */
final class DockStyle {

    static final int ACCENT = 0xFFF5BF7A;
    static final int TITLE = 0xFFFFE9C2;
    static final int TEXT = 0xFFE6E9EF;
    static final int DIM = 0xFFA0A8B8;
    static final int DONE = 0xFF7BD88F;
    static final int WARN = 0xFFFFB35C;
    static final int NOTE = 0xFF7FD3FF;
    static final int FAINT = 0xFF5C6370;
    static final int FADE = 26;

    private DockStyle() {}

    /** Panneau nocturne (corps + fondu à droite). */
    static void frame(GuiGraphics g, int x, int y, int w, int h) {
        int right = x + w;
        g.fill(x - 8, y - 5, right + 4, y + h + 3, 0x900B0F18);
        // 13 bands, each 2 px wide, with alpha falling from round(0x90 × 13/14) = 134 down to
        // round(0x90 / 14) = 10. 0xB0F18 is the body colour's RGB without its leading zero.
        for (int i = 0; i < 13; i++) {        // fondu à droite, alpha décroissant par bandes de 2 px
            int al = Math.round(0x90 * (1.0F - (i + 1) / 14.0F));
            g.fill(right + 4 + i * 2, y - 5, right + 6 + i * 2, y + h + 3, (al << 24) | 0xB0F18);
        }
    }

    /** Titre à losanges + filet ; renvoie le y du contenu. */
    static int title(GuiGraphics g, Font font, String title, int x, int y, int w) {
        diamond(g, x + 4, y + 3, 3, ACCENT);
        diamond(g, x + 4, y + 3, 1, 0xFF151A24);
        g.drawString(font, title, x + 12, y, TITLE, true);
        y += 11;
        filet(g, x, y, w);
        // Content starts 17 px below the given y: 11 for the title line plus 6 after the filet.
        return y + 6;
    }

    /** Filet horizontal en dégradé (s'estompe vers la droite). */
    static void filet(GuiGraphics g, int x, int y, int w) {
        int fx0 = x - 8, fx1 = x + w + 4 + FADE;
        for (int xx = fx0; xx < fx1; xx++) {
            // Alpha falls linearly from 0xD0 at the left end toward 0x30 at the right, one pixel
            // column per fill.
            int al = Math.round(0xD0 - (float) ((0xD0 - 0x30) * (xx - fx0)) / (fx1 - fx0));
            g.fill(xx, y, xx + 1, y + 1, (al << 24) | 0xF5BF7A);
        }
    }

    /** Jauge fine. */
    static void bar(GuiGraphics g, int x, int y, int w, float k, int color) {
        g.fill(x, y, x + w, y + 3, 0xFF2C251B);
        // k is clamped to 0..1; for w = 190 and k = 0.5 the filled part is 95 px.
        g.fill(x, y, x + Math.round(w * Math.max(0f, Math.min(1f, k))), y + 3, color);
    }

    /** Losange rempli. */
    static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        // Each row is 2·half + 1 wide, so r = 2 gives rows of 1, 3, 5, 3 and 1 px.
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }
}
