/*
 * Renders an item stats tooltip at three-quarter size. It draws a gray subtitle and level line, a
 * divider, up to three labelled stat sections with right-aligned values, and an optional bonus
 * list. getHeight and getWidth compute the layout in unscaled content space, using the same
 * constants renderImage advances by, then multiply by SCALE so the tooltip box matches what is
 * drawn. onRegisterFactories also ties the client's other tooltip data types to their renderers.
 */
package com.dornetor.mod.client.tooltip;

import com.dornetor.mod.client.chat.ChatItemIcon;
import com.dornetor.mod.client.gear.GearSheet;
import com.dornetor.mod.item.BagContentsTooltip;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;

/**
 * Rendu client du tooltip de stats (« STATS DE BASE / PRINCIPALES / SECONDAIRES / BONUS »).
 *
 * Le contenu est dessine a l'echelle SCALE :
 *  - getHeight/Width = taille du CONTENU x SCALE ;
 *  - renderImage = dessine le contenu sous ce transform.
 */
public record FoxStatsTooltipComponent(FoxStatsTooltipData data) implements ClientTooltipComponent {

    /** Rendu en texte reduit via un transform. */
    private static final float SCALE = 0.75F;

    /**
     * Each register call maps a TooltipComponent data class to the client component factory that
     * draws it; a data type without an entry has no renderer.
     */
    public static void onRegisterFactories(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(FoxStatsTooltipData.class, FoxStatsTooltipComponent::new);
        event.register(TooltipGap.class, TooltipGap.Client::new);
        event.register(GearSheet.class, GearSheet.Client::new);
        event.register(BagContentsTooltip.class, BagContentsTooltipComponent::new);
        event.register(ChatItemIcon.Data.class, ChatItemIcon.Client::new);
    }

    // ---- Couleurs et dimensions (espace CONTENU, avant mise a l'echelle) ----
    private static final int GRAY = 0xFFA0A8B8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int ACCENT = 0xFFF97316; // orange
    private static final int XP_GREEN = 0xFF48BB78; // vert (section Secondaires)
    private static final int GOLD = 0xFFFFD700; // jaune (section Bonus)
    private static final int DIVIDER = 0xFF5C574E; // trait separateur

    private static final int LINE_H = 10;
    private static final int SECTION_GAP = 4;  // espace entre les sections
    private static final int VALUE_GAP = 12;

    @Override
    public int getHeight() {
        // Example: 3 base rows, 2 primary, no secondary and 1 bonus give 27 + 44 + 34 + 0 + 20 =
        // 125, which becomes 94 after scaling and rounding.
        return Math.round(unscaledHeight() * SCALE);
    }

    private int unscaledHeight() {
        // Mirror exact du renderImage : hauteur = somme des lignes dessinees.
        // Header : sous-titre (LINE_H) + niveau (LINE_H + 2), puis trait+gap (5) avant 1re section.
        int h = 2 * LINE_H + 2 + 5;

        h += sectionHeight(data.baseStats());
        h += sectionHeight(data.primaryStats());
        h += sectionHeight(data.secondaryStats());

        if (!data.bonuses().isEmpty()) {
            // One line for the BONUS header plus one per bonus, with no trailing SECTION_GAP,
            // because renderImage adds none after the bonuses.
            h += LINE_H + data.bonuses().size() * LINE_H;
        }
        return h;
    }

    private int sectionHeight(List<FoxStatsTooltipData.Row> rows) {
        // An empty list costs nothing, since renderSection then draws nothing and returns y
        // unchanged. Otherwise it counts the header line, the rows and the trailing gap; 2 rows
        // give 10 + 20 + 4 = 34.
        return rows.isEmpty() ? 0 : LINE_H + rows.size() * LINE_H + SECTION_GAP;
    }

    @Override
    public int getWidth(Font font) {
        return Math.round(unscaledWidth(font) * SCALE);
    }

    /**
     * Widest content line in unscaled pixels. renderImage reuses it for the divider length and as
     * the right edge for values, so changing it moves both.
     */
    private int unscaledWidth(Font font) {
        int w = font.width(data.itemName());
        w = Math.max(w, font.width(data.subtitle()));
        w = Math.max(w, font.width("Niveau " + data.level()));
        w = Math.max(w, rowsWidth(font, "STATS DE BASE", data.baseStats()));
        w = Math.max(w, rowsWidth(font, "PRINCIPALES", data.primaryStats()));
        w = Math.max(w, rowsWidth(font, "SECONDAIRES", data.secondaryStats()));
        w = Math.max(w, font.width("BONUS"));
        for (FoxStatsTooltipData.Bonus b : data.bonuses()) {
            w = Math.max(w, font.width(b.text()));
        }
        return w;
    }

    private int rowsWidth(Font font, String header, List<FoxStatsTooltipData.Row> rows) {
        int w = font.width(header);
        for (FoxStatsTooltipData.Row r : rows) {
            // VALUE_GAP is reserved between label and value so right alignment never lets them
            // touch.
            w = Math.max(w, font.width(r.label()) + VALUE_GAP + font.width(r.value()));
        }
        return w;
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics gg) {
        // Recomputed here rather than taken from getWidth, because getWidth is already scaled and
        // rounded.
        int width = unscaledWidth(font);

        gg.pose().pushPose();
        gg.pose().scale(SCALE, SCALE, 1.0F);
        // After scale(0.75) every coordinate is multiplied by 0.75, so the screen origin is
        // divided first; x = 100 becomes 133, drawn at 99.75.
        int sx = Math.round(x / SCALE); // origine en coords ecran -> ramenee en coords scalees
        int sy = Math.round(y / SCALE);
        int cy = sy;

        // ---- Texte tooltip = gris (sous-titre + niveau)
        gg.drawString(font, data.subtitle(), sx, cy, GRAY, false);
        cy += LINE_H;
        gg.drawString(font, "Niveau " + data.level(), sx, cy, GRAY, false);
        cy += LINE_H + 2;

        // ---- Separateur
        gg.hLine(sx, sx + width, cy, DIVIDER);
        // Matches the 5 that unscaledHeight adds after the divider.
        cy += 5;

        // ---- Sections
        cy = renderSection(gg, font, sx, cy, width, "STATS DE BASE", ACCENT, data.baseStats());
        cy = renderSection(gg, font, sx, cy, width, "PRINCIPALES", ACCENT, data.primaryStats());
        cy = renderSection(gg, font, sx, cy, width, "SECONDAIRES", XP_GREEN, data.secondaryStats());

        // ---- Bonus (jaune)
        if (!data.bonuses().isEmpty()) {
            gg.drawString(font, "BONUS", sx, cy, GOLD, false);
            cy += LINE_H;
            for (FoxStatsTooltipData.Bonus b : data.bonuses()) {
                gg.drawString(font, b.text(), sx, cy, GOLD, false);
                cy += LINE_H;
            }
        }

        // Popping restores the pose so later tooltip components draw unscaled.
        gg.pose().popPose();
    }

    /** Header d'axe + lignes label ... valeur alignee a droite (colonne a largeur fixe). */
    private int renderSection(GuiGraphics gg, Font font, int x, int y, int width,
                              String header, int headerColor, List<FoxStatsTooltipData.Row> rows) {
        if (rows.isEmpty()) {
            return y;
        }
        gg.drawString(font, header, x, y, headerColor, false);
        int cy = y + LINE_H;
        for (FoxStatsTooltipData.Row r : rows) {
            // label a gauche, valeur collee au bord droit
            gg.drawString(font, r.label(), x, cy, WHITE, false);
            int valueWidth = font.width(r.value());
            // The value starts at width minus its own width, so its right edge lines up with the
            // end of the divider.
            gg.drawString(font, r.value(), x + width - valueWidth, cy, WHITE, false);
            cy += LINE_H;
        }
        // Returns where the next section starts, including SECTION_GAP, which unscaledHeight
        // counts the same way.
        return cy + SECTION_GAP;
    }
}
