/*
 * Scales the kit's nine-slice frame, dome and button pieces to arbitrary sizes and draws engraved
 * panels and buttons with them. frameK turns a panel height into a scale k, and headerH and inset
 * convert frame border thicknesses with that same k. Code that places content inside a panel must
 * therefore use the k the panel was drawn with. Button wraps the static button drawing in a
 * clickable widget whose label, style and action all come from an EditorForm.Btn.
 */
package com.dornetor.mod.client.kit;

import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.story.editor.EditorForm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Frames et boutons <i>gravés</i> dessinés avec le kit ({@link Kit}), boutons alimentés par
 * {@link EditorForm}.
 */
public final class KitGui {

    /** Hauteur d'une touche. */
    public static final int KEY_H = 15;

    private KitGui() {}

    /** Échelle d'un cadre, linéaire en la hauteur et bornée entre 0.16 et 0.26. */
    public static float frameK(int h) {
        // Linear in height, then clamped: h = 200 gives 0.2, any height under 160 gives 0.16 and
        // any height over 260 gives 0.26.
        return Math.max(0.16f, Math.min(0.26f, h / 1000f));
    }

    /** Hauteur de l'en-tête = {@code t} du FRAME scalé. */
    public static int headerH(float k) {
        return Math.round(Kit.FRAME.t() * k);
    }

    /** Retrait intérieur : trois quarts de l'épaisseur gauche du FRAME scalée. */
    public static int inset(float k) {
        return Math.round(Kit.FRAME.l() * k * 0.75f);
    }

    /** Largeur d'une indication de touche. */
    public static int keyHintWidth(Font font, String label, String key) {
        return KeyHint.width(font, label, key);
    }

    public static int keyHint(GuiGraphics g, Font font, int x, int y,
                              String label, String key) {
        // Shifts the hint down 2 px and passes back whatever KeyHint.draw returns.
        return KeyHint.draw(g, font, x, y + 2, label, key);
    }

    /** FRAME GRAVÉ + dôme + bandeau de titre ; titre à gauche, sous-titre à droite. */
    public static void panel(GuiGraphics g, Font font, int x, int y, int w, int h,
                             float k, String title, String subtitle) {
        // 1) vitre d'abord, le FRAME par-dessus : la vitre se glisse SOUS l'arête du cadre
        int in = Math.round(30f * k);
        // With k = 0.2 the glass is inset 6 px on the sides and bottom and starts 12 px down,
        // leaving the top for the header band.
        g.fill(x + in, y + Math.round(60f * k), x + w - in, y + h - in,
                0xF2111216); // verre très sombre
        Kit.nine(g, Kit.FRAME, x, y, w, h, k);
        // 2) dôme centré sur l'axe
        int dW = Math.round(Kit.DOME.w() * k);
        int dH = Math.round(Kit.DOME.h() * k);
        // The dome is centred horizontally and its top sits on the panel's y.
        Kit.image(g, Kit.DOME, x + (w - dW) / 2, y - Math.round(0f * k), dW, dH);
        // 3) titre à gauche + sous-titre à droite sur la bande du dôme
        int bandCy = y + Math.round(80f * k);
        Component t = HoloDraw.wyn(title);
        // The title starts 52·k in from the left, and the band centre is 80·k down; with k = 0.2
        // that is x + 10 and y + 16.
        int tx = x + Math.round(52f * k);
        g.drawString(font, t, tx, bandCy - 4, 0xFFF3E6CF, true);
        if (subtitle != null && !subtitle.isEmpty()) {
            Component s = HoloDraw.wyn(subtitle);
            float ss = 0.6f;
            int sw = Math.round(font.width(s) * ss);
            g.pose().pushPose();
            // The subtitle is right-aligned so that its scaled width ends 56·k before the right
            // edge.
            g.pose().translate(x + w - Math.round(56f * k) - sw, bandCy - 2, 0);
            g.pose().scale(ss, ss, 1f);
            g.drawString(font, s, 0, 0, 0xFFA38248, false);
            g.pose().popPose();
        }
    }

    /** Bouton gravé : pièce normale, pressée (style 1) ou survolée ; échelle {@code k = h / hauteur
     *  de la pièce}. Le style 2 utilise des couleurs de texte rouges. */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              String text, int style, boolean hover, boolean alignLeft) {
        // Hover takes priority over style 1, so a hovered pressed button shows the hover piece.
        Kit.Piece p = hover ? Kit.BTN_HOVER : (style == 1 ? Kit.BTN_PRESSED : Kit.BTN);
        // survol : la pièce déborde de 2 px (à l'échelle de la pièce) de chaque côté
        int pad = hover ? 2 : 0;
        // k maps the piece height, minus the hover overhang on both sides, onto h. The face
        // therefore stays h tall, and pp is that 2 px overhang at the button's scale, drawn
        // outside the rectangle.
        float k = (float) h / (p.h() - 2 * pad);
        int pp = Math.round(pad * k);
        Kit.nine(g, p, x - pp, y - pp, w + 2 * pp, h + 2 * pp, k);
        int col = style == 2 ? (hover ? 0xFFFF8A7A : 0xFFE0645A)
                : (hover || style == 1 ? 0xFFF3E6CF : 0xFFE2B062);
        // texte : réduit pour tenir entre les marges ; marge réduite pour les libellés très courts
        int tw = font.width(text);
        int padX = Math.round(30f * k);
        // Labels of one or two characters cap the side margin at 12 % of w, so narrow buttons
        // still leave them room.
        if (text.length() <= 2) padX = Math.min(padX, Math.round(w * 0.12f));
        // Text is only ever shrunk, never enlarged; the Math.max guard keeps an empty label from
        // dividing by zero.
        float sc = Math.min(1.0f, (w - 2f * padX) / Math.max(1, tw));
        float tx = alignLeft ? x + padX : x + (w - tw * sc) / 2f;
        g.pose().pushPose();
        // Vertical centring assumes an 8 px glyph height scaled by sc.
        g.pose().translate(tx, y + (h - 8F * sc) / 2f, 0);
        g.pose().scale(sc, sc, 1f);
        g.drawString(font, text, 0, 0, col, true);
        g.pose().popPose();
    }

    /** Bouton gravé cliquable : la face vient de {@link #button}, l'action de
     *  {@link EditorForm.Btn}. */
    public static class Button extends AbstractButton {
        private final EditorForm.Btn btn;
        private final boolean left;
        public Button(int x, int y, int w, int h, EditorForm.Btn btn, boolean left) {
            super(x, y, w, h, Component.literal(btn.label()));
            this.btn = btn;
            this.left = left;
        }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // A hovered widget and a keyboard-focused one both draw the hover face.
            KitGui.button(g, Minecraft.getInstance().font, getX(), getY(), width, height,
                    btn.label(), btn.style(), isHoveredOrFocused(), left);
        }
        /**
         * Runs the form's action directly; the widget keeps no state of its own beyond the Btn.
         */
        @Override public void onPress() { btn.action().run(); }
        @Override protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }

}
