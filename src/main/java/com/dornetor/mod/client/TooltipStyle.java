/*
 * Restyles item tooltips during RenderTooltipEvent.Color. onColor picks a border colour from the
 * item's rarity, then asks frame() to draw a kit nine-slice frame sized to the tooltip's
 * components. When frame() draws, the vanilla background and border are set to zero so only the
 * kit frame shows. Otherwise the flat BG colour and the rarity border are used.
 */
package com.dornetor.mod.client;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.tooltip.FoxStatsTooltipData;
import com.dornetor.mod.client.tooltip.TooltipGap;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Châssis des infobulles au thème kit, bordure à la couleur de rareté de l'item.
 */
public final class TooltipStyle {

    private static final int BG = 0xFF070910;
    /** Bordure par défaut, quand l'item n'a pas de rareté. */
    private static final int DEFAULT_BORDER = 0xFFF5BF7A;

    public static void onColor(RenderTooltipEvent.Color event) {
        // Couleur de rareté : celle de FoxStatsTooltipData si l'image est la nôtre,
        // sinon calcul direct via ItemRarity.
        int border = DEFAULT_BORDER;
        var image = event.getItemStack().getTooltipImage();
        if (image.isPresent() && image.get() instanceof FoxStatsTooltipData d) {
            border = d.rarityColor();
        } else {
            ItemRarity r = ItemRarity.of(event.getItemStack());
            // Rank 0 keeps DEFAULT_BORDER; only rank 1 and above use the rarity colour.
            if (r.rank() >= 1) border = r.color();
        }
        // Le cadre kit est dessiné par frame() : fond et bordure vanilla sont alors supprimés.
        if (frame(event)) { event.setBackground(0); event.setBorderStart(0); event.setBorderEnd(0); return; }
        event.setBackground(BG);
        event.setBorderStart(border);
        event.setBorderEnd(border);
    }

    /** Cadre kit nine-slice autour du contenu, poussé en Z au-dessus de l'infobulle.
     *  Renvoie false (→ vanilla) s'il n'y a aucune ligne. */
    private static boolean frame(RenderTooltipEvent.Color e) {
        var comps = e.getComponents();
        if (comps.isEmpty()) return false;
        // w is the widest component and h the sum of heights, less 2 for a single line. For
        // example, widths 50 and 80 with heights 10 and 12 give w 80 and h 22.
        int w = 0, h = comps.size() == 1 ? -2 : 0;
        for (var c : comps) { w = Math.max(w, c.getWidth(e.getFont())); h += c.getHeight(); }
        int rank = e.getItemStack().isEmpty() ? -1 : ItemRarity.of(e.getItemStack()).rank();
        float k = 0.2f;
        // With k at 0.2, pad is round(3.2)+3 = 6 and in is round(2.0) = 2. The fill therefore sits
        // 2 px inside a frame that reaches 6 px beyond the content on each side.
        int pad = Math.round(16f * k) + 3;
        GuiGraphics g = e.getGraphics();
        g.pose().pushPose();
        g.pose().translate(0, 0, 399f);
        int in = Math.round(10f * k);
        g.fill(e.getX() - pad + in, e.getY() - pad + in,
                e.getX() + w + pad - in, e.getY() + h + pad - in, 0xF2121317);
        Kit.nine(g, Kit.tooltip(rank), e.getX() - pad, e.getY() - pad,
                w + 2 * pad, h + 2 * pad, k);
        if (comps.size() > 1 && comps.get(1) instanceof TooltipGap.Client) {
            // Liseré sous la première ligne quand elle est suivie d'un TooltipGap.
            Kit.image(g, Kit.tooltipLine(rank), e.getX() - 2, e.getY() + 10, w + 4, 3);
        }
        // This pop matches the push above, so the Z offset does not leak into later drawing.
        g.pose().popPose();
        return true;
    }
}
