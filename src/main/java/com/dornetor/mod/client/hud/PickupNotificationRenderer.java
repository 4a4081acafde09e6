/*
 * On each HUD post-render, takes a snapshot of the pickup lines and draws them right-aligned,
 * stacking upward from just above the shortcuts HUD with the newest line lowest. Each line is
 * drawn at 0.7 scale with a translucent box, an item icon, text and an optional rarity edge, and
 * fades out over its last 500 ms.
 */
package com.dornetor.mod.client.hud;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Rendu des notifications d'objets, empilées au-dessus des raccourcis en bas à droite de l'écran.
 * Chaque type d'objet garde UNE ligne "x3 Objet" qui se cumule et s'efface en fondu avant d'expirer.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public class PickupNotificationRenderer {


    /** Échelle de la ligne. */
    private static final float SCALE = 0.7f;
    private static final int ICON_SIZE = 16;
    /** Hauteur d'une boîte de ligne (avant échelle), pour empiler proprement. */
    private static final int BOX_H = ICON_SIZE + 4;
    /** Espace entre les lignes empilées. */
    private static final int LINE_GAP = 3;
    /** Pas vertical entre deux lignes à l'échelle (BOX_H × SCALE + LINE_GAP). */
    private static final int LINE_H = (int) (BOX_H * SCALE + LINE_GAP);
    /** Marge à droite de l'écran. */
    private static final int MARGIN_RIGHT = 6;
    /** Marge sous la pile quand aucun sort n'est suivi (légèrement au-dessus de la barre). */
    private static final int MARGIN_BOT_NO_SPELLS = 23;
    /** Durée du fondu de sortie (en ms). */
    private static final long FADE_MS = 500L;

    private static final int COL_TEXT = 0xFFEEEEEE;
    /**
     * Only the RGB is used; the alpha is replaced by up to 128 scaled by the fade.
     */
    private static final int COL_BG = 0x80000000;

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.screen != null) return;
        List<PickupNotificationHud.Entry> entries = PickupNotificationHud.snapshot();
        if (entries.isEmpty()) return;

        GuiGraphics g = event.getGuiGraphics();
        long now = System.currentTimeMillis();

        // Empiler vers le haut depuis juste au-dessus des raccourcis, la ligne la plus récente en bas.
        int y = ShortcutsHud.topGui(g)- 14-2;
        // Iterating from the last entry places the newest line at the starting y and older lines
        // above it.
        for (int i = entries.size() - 1; i >= 0; i--) {
            PickupNotificationHud.Entry entry = entries.get(i);
            long remaining = entry.expiresAtMs() - now;
            // Example: 250 ms left gives alpha 0.5.
            float alpha = remaining < FADE_MS ? Math.max(0f, remaining / (float) FADE_MS) : 1f;
            // A fully faded line is skipped without taking up a row, so the next line moves into
            // its slot.
            if (alpha <= 0f) continue;
            drawEntry(g, mc, entry, MARGIN_RIGHT, y, alpha);
            y -= LINE_H;
        }
    }

    private static void drawEntry(GuiGraphics g, Minecraft mc, PickupNotificationHud.Entry entry, int marginRight, int y, float alpha) {
        Item item = BuiltInRegistries.ITEM.get(entry.itemId());
        ItemStack stack = new ItemStack(item);
        // Example money text: "+12 pièces  ·  bourse 340"; a negative change keeps its own minus
        // sign.
        String text = entry.money()
                // Variation de solde : le delta, puis le solde de la bourse.
                ? (entry.count() > 0 ? "+" : "") + entry.count() + " pièces  ·  bourse " + entry.purse()
                : "x" + entry.count() + " " + stack.getHoverName().getString();
        int textW = mc.font.width(text);
        int contentW = BOX_H + textW;
        // Right-aligns the scaled width: text 80 px wide gives contentW 100, which is 70 after
        // scaling, so x = guiWidth - 76.
        int x = g.guiWidth() - marginRight - (int) (contentW * SCALE);
        int bgAlpha = ((int) (128 * alpha)) << 24;
        int textAlpha = ((int) (255 * alpha)) << 24;

        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(SCALE, SCALE, 1f);
        // The box runs from -2 to contentW across and from -2 to 18 down in unscaled units, around
        // the 16 px icon at the origin.
        g.fill(-2, -2, contentW, BOX_H - 2, bgAlpha | (COL_BG & 0x00FFFFFF));

        // Liseré de rareté : dégradé horizontal qui s'estompe vers la droite depuis le bord gauche de la
        // boîte, plus une bande pleine juste à gauche ; le tout suit le fondu de la ligne.
        int rC = entry.rarityColor();
        if (rC != 0) {
            int rgb = rC & 0x00FFFFFF;
            int boxTop = -2;
            int boxBottom = BOX_H - 2;
            int barW = 2;
            int strips = 12;
            for (int i = 0; i < strips; i++) {
                int a = Math.round(112.0f * alpha * (1.0f - i / (float) strips));
                // Twelve 2 px strips cover 24 px from the box's left edge; at full alpha their
                // opacity falls from 112 to round(112/12) = 9.
                g.fill(boxTop + i * barW, boxTop, boxTop + (i + 1) * barW, boxBottom, (a << 24) | rgb);
            }
            // Bande pleine à gauche de la boîte.
            g.fill(boxTop - barW, boxTop, boxTop, boxBottom, (((int) (255.0f * alpha)) << 24) | rgb);
        }

        g.renderItem(stack, 0, 0);
        // The text starts right after the icon's box width, 4 px down, and fades with the line.
        if ((textAlpha & 0xFC000000) != 0) g.drawString(mc.font, text, BOX_H, 4, textAlpha | 0x00EEEEEE, false);
        g.pose().popPose();
    }
}
