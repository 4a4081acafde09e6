/*
 * Draws full-page building blocks over kit pieces: a screen veil, a scaled pedestal image,
 * inventory-style columns, gold section headings and a name plate. The layout helpers return the y
 * where the next content should start, so callers stack elements by chaining those results. column
 * and columnBottom together give the usable vertical range inside a column.
 */
package com.dornetor.mod.client.kit;

import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.screen.widget.PageStyle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Glyphes pleine-page du kit, exposés en primitives réutilisables : une plaque au nom gravé
 * ({@code namePlate}), le socle ({@code socle}), le voile de fond, les colonnes et les
 * titres de section.
 */
public final class KitPage {

    private KitPage() {}

    // ======================================================== KIT — TABLE

    /** Socle de l'aperçu (512×160). */
    public static final Kit.Piece SOCLE = new Kit.Piece("socle", 512, 160, 0, 0, 0, 0);
    /** Obscurcissement autour du menu. */
    public static final int BACKDROP = 0xC4161A23;
    /** Facteur de peau des colonnes. */
    public static final float COL_K = 0.22f;
    /** Marge interne standard du menu. */
    public static final int MARGIN = 8;

    /** Bandeau de NOM posé sur une plaque sombre, précédé d'une puce à gemme.
     *  Retourne la hauteur consommée depuis {@code y}. */
    public static int namePlate(GuiGraphics g, Font font, int cx, int y, int w, String chip,
                                int chipCol, String title, float ts) {
        Component c = PageStyle.wyn(chip);
        // gemme à GAUCHE de la puce, centrées ENSEMBLE
        int cw = font.width(c) + 10;
        // The chip width includes 10 px for the gem and gap. Centring that whole width keeps gem
        // and text centred as one unit, with the text starting 7 px after the gem's left.
        PageStyle.diamond(g, cx - cw / 2, y + 4, 3, chipCol);
        g.drawString(font, c, cx - cw / 2 + 7, y, chipCol, true);
        y += 12;
        // Plate height grows with the title scale: ts = 1 gives 22 px.
        int ph = Math.round(10f * ts) + 12;
        Kit.darkPlate(g, cx - w / 2, y, w, ph, ph / (float) Kit.PLATE_DARK.h() * 1.6f);
        PageStyle.titleCentered(g, font, title, cx, y + ph / 2 - Math.round(4f * ts) + 1, ts, 0xFFFFD98A, true);
        // This equals ph + 12, the chip row plus the plate: 34 px for ts = 1.
        return y + ph - (y - 12);
    }

    /** Socle centré en {@code cx} : largeur = 2·r agrandie du rapport 512/440, posé sur
     *  {@code floor} à 78/160 de sa hauteur. */
    public static void socle(GuiGraphics g, int cx, int floor, int r) {
        // Example: r = 110 gives w = round(220 × 512/440) = 256 and h = 80, and the image top sits
        // 39 px above floor.
        int w = Math.round(r * 2 * 512 / 440f);
        int h = Math.round((float) (w * SOCLE.h()) / SOCLE.w()); // ratio de la pièce
        Kit.image(g, SOCLE, cx - w / 2, floor - Math.round(h * 78 / 160f), w, h);
    }

    /** Voile translucide sur tout l'écran. */
    public static void backdrop(GuiGraphics g, int w, int h) {
        g.fill(0, 0, w, h, BACKDROP);
    }

    /** COLONNE du menu : panneau d'inventaire du kit mis à l'échelle {@link #COL_K} + {@code title}
     *  doré centré. Retourne l'y où commence le CONTENU ; le bas de la colonne est donné par
     *  {@link #columnBottom}. */
    public static int column(GuiGraphics g, Font font, int x, int y, int w, int h, String title) {
        Kit.invPanel(g, x, y, w, h, COL_K);
        if (title != null && !title.isEmpty()) {
            // round(21.56) − 5 places the title 17 px below the column top.
            PageStyle.titleCentered(g, font, title, x + w / 2, y + Math.round(21.56f) - 5, 1f, 0xFFFFD98A, true);
        }
        // contenu sous le bandeau, avec 4 px de marge
        return y + Math.round(Kit.INV_PANEL.t() * COL_K) + 4;
    }

    /** Bas utile de la colonne : {@code y + h − INV_PANEL.b()·COL_K·0.6}. */
    public static int columnBottom(int y, int h) {
        // Only 60 % of the scaled bottom border height is taken off the column's bottom.
        return y + h - Math.round(Kit.INV_PANEL.b() * COL_K * 0.6f);
    }

    /** Petit titre de section doré + son filet orné en dessous ; retourne l'y où commence le
     *  contenu. */
    public static int section(GuiGraphics g, Font font, String title, int x, int w, int y) {
        float ts = 0.85f;
        g.pose().pushPose();
        g.pose().translate(x + 10, y + 4, 0f);
        g.pose().scale(ts, ts, 1f);
        g.drawString(font, title, 0, 0, 0xFFFFD98A, true);
        g.pose().popPose();
        // flush avant le filet : le titre en attente est dessiné avant l'ornement
        g.flush();
        Kit.ornament(g, x + 6, y + 15, w - 12, 7);
        // The title, the ornament (at y + 15, 7 px high) and the spacing take 28 px in total.
        return y + 28;
    }

    /** Intertitre de zone SANS cadre, dans le vocabulaire doré de la page. */
    public static void heading(GuiGraphics g, Font font, String title, int x, int y, int w) {
        float ts = 0.8f;
        g.pose().pushPose();
        // The title sits 6 px above y and the ornament 4 px below it, reaching 4 px past each side
        // of w; unlike section, nothing is returned.
        g.pose().translate(x, y - 6, 0f);
        g.pose().scale(ts, ts, 1f);
        g.drawString(font, HoloDraw.wyn(title), 0, 0, 0xFFFFD98A, true);
        g.pose().popPose();
        g.flush();
        Kit.ornament(g, x - 4, y + 4, w + 8, 6);
    }
}
