/*
 * Draws a selectable choice card, the spinning 3D item model it holds, and a point-in-rectangle
 * test for hit detection. card draws its layers in order: an optional bronze highlight frame, the
 * dark plate, an accent line, the item via item3d, the name shrunk to fit, up to four wrapped
 * subtitle lines and an optional corner badge. Every offset comes from one scale factor measured
 * against the 96×104 reference glyph. Text is drawn at z 300 and the badge at z 400, so both stay
 * in front of the model drawn at z 150. Each pose change is pushed and popped in pairs, so the
 * caller's pose stack is left as it was.
 */
package com.dornetor.mod.client.kit;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * <b>Kit</b> — primitive de l'IG :
 * <ul>
 *   <li><b>kit/card</b> : carte de choix — plaque + modèle 3D de l'icône qui tourne + nom +
 *       réplique + filet d'accent.</li>
 * </ul>
 * Géométrie des 9-slices dans {@link Kit}.
 */
public final class KitCards {

    /** Largeur de référence du glyphe de carte. */
    public static final int W = 96;
    /** Hauteur de référence du glyphe de carte. */
    public static final int H = 104;

    private KitCards() {}

    // ===================================================================== KIT : CARTE DE CHOIX

    /**
     * Carte de choix : la plaque + le modèle 3D de l'icône qui tourne + nom + réplique +
     * filet d'accent coloré.
     *
     * @param icon        pile d'item rendue en 3D (null = pas de modèle)
     * @param name        titre
     * @param sub         réplique
     * @param rgb         couleur d'accent 0x00RRGGBB
     * @param badge       étiquette optionnelle, peut être null
     * @param t           temps d'animation
     */
    public static void card(GuiGraphics g, Font font, int x, int y, int w, int h,
                            ItemStack icon, String name, String sub, int rgb, boolean hov, boolean sel,
                            String badge, float t) {
        // Uniform scale against the reference size, limited by the tighter axis: a 96×130 card
        // gives min(1.25, 1.0) = 1.0, so layout offsets keep their reference values.
        float s = Math.min(h / (float) H, w / (float) W);
        // on « descend » un peu la carte pour la présenter à hauteur d'écran
        int dy = Math.round((h - H * s) * 0.30f);
        // A quarter-plus of the spare height goes above the content: with h = 130 and s = 1, dy =
        // round(26 × 0.3) = 8. The plates and accent line add dy back (y − dy, h + dy), so they
        // still cover the caller's full rectangle while the model, name and subtitle start 8 px
        // lower.
        y += dy; h -= dy;

        // cadre bronze sous la plaque au survol / à la sélection
        if (hov || sel) {
            // The bronze frame extends 2 px past every edge and is drawn before the dark plate so
            // the plate sits on top of it.
            Kit.nine(g, Kit.PLATE_BRONZE, x - 2, y - dy - 2, w + 4, h + dy + 4, 0.2f);
        }
        // plaque de la carte : bandeau sombre
        Kit.darkPlate(g, x, y - dy, w, h + dy, 0.2f);

        // Forces full alpha onto the 0x00RRGGBB accent, since a zero alpha byte would make the
        // fill and the text invisible.
        int col = 0xFF000000 | rgb;

        // filet d'accent coloré en haut
        g.fill(x + 10, y - dy + 7, x + w - 10, y - dy + 8, col);

        // ---- le MODÈLE 3D qui tourne : rapide au survol, lent à la sélection, fixe sinon ----
        float angle = hov ? t * 120f : (sel ? t * 30f : 30f);
        // Hover bobs ±2 px on a sine of 4t, and the angle above turns 120° per unit of t while
        // hovered, 30° when only selected, and otherwise rests at a fixed 30°.
        float bob = hov ? (float) Math.sin(t * 4f) * 2f : 0f; // léger « flottement » au survol
        if (icon != null && !icon.isEmpty()) {
            // The model centre sits 34 reference px below the shifted top and grows from 40 to 46
            // scaled units when hovered.
            item3d(g, icon, x + w / 2f, y + 34f * s + bob, (hov ? 46f : 40f) * s, angle);
        }

        // ---- nom, réduit pour tenir dans la largeur ----
        float ns = Math.min(1f, (w - 10f) / Math.max(1, font.width(name)));
        g.pose().pushPose();
        // The name is only ever scaled down, never up, to fit w − 10: a 120 px name on a 96 px
        // card gets 86/120 ≈ 0.72. The Math.max guard keeps an empty name from dividing by zero,
        // and the translate centres the scaled width.
        g.pose().translate(x + w / 2f - font.width(name) * ns / 2f, y + 62f * s, 300);
        g.pose().scale(ns, ns, 1f);
        g.drawString(font, name, 0, 0, (hov || sel) ? col : 0xFFF3E6CF, true);
        g.pose().popPose();

        // ---- réplique centrée ----
        if (sub != null && !sub.isEmpty()) {
            float ss = 0.7f;
            final int lh = 10;
            // zone réelle entre la ligne du nom et le bas de la plaque : de 1 à 4 lignes,
            // on tronque au lieu de dessiner au-dessous du cadre
            int repY = Math.round(75f * s);
            // Line budget comes from the space below repY at 7 px per scaled line: with h = 122
            // and s = 1, (122 − 75 − 4)/7 = 6, capped to 4, and at least one line is always
            // allowed.
            int repMax = Math.max(1, Math.min(4, (int) ((h - repY - 4) / (lh * ss))));
            // Wrap width is in unscaled font units so lines fill w − 12 after the 0.7 scale:
            // 84/0.7 = 120 for a 96 px card.
            List<FormattedCharSequence> lines =
                    font.split(Component.literal(sub), Math.round((w - 12) / ss));
            g.pose().pushPose();
            g.pose().translate(x + 6, y + repY, 300);
            g.pose().scale(ss, ss, 1f);
            int yy = 0;
            for (int i = 0; i < Math.min(repMax, lines.size()); i++) {
                int lw = font.width(lines.get(i));
                // Centres each line inside the scaled column; wrapped lines beyond repMax are not
                // drawn.
                g.drawString(font, lines.get(i), Math.round((w - 12) / ss / 2f - lw / 2f), yy, 0xFFA0A8B8, false);
                yy += lh;
            }
            g.pose().popPose();
        }

        // ---- étiquette (coin haut-droit) ----
        if (badge != null && !badge.isEmpty()) {
            g.pose().pushPose();
            // Right-aligns the badge at 0.6 scale, 8 px from the right edge, measured from the
            // plate top rather than from the shifted content.
            g.pose().translate(x + w - 8 - font.width(badge) * 0.6f, y - dy + 11, 400);
            g.pose().scale(0.6f, 0.6f, 1f);
            g.drawString(font, badge, 0, 0, col, false);
            g.pose().popPose();
        }
    }

    // =================================================================== KIT : ITEM 3D (Item3D)

    /**
     * Rendu 3D réel d'un item : la pile est dessinée comme un modèle 3D (FIXED), inclinée
     * sur l'axe X et tournée sur l'axe Y. Dessin direct (ItemRenderer) puis restauration de
     * l'éclairage d'IG 2D.
     */
    public static void item3d(GuiGraphics g, ItemStack st, float cx, float cy, float size, float angle) {
        Minecraft mc = Minecraft.getInstance();
        // Flushes pending GUI batches before switching to 3D lighting, so earlier 2D draws are not
        // rendered with it.
        g.flush();
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(cx, cy, 150);
        // The negative Y scale turns screen-down into model-up; size is the model's pixel extent
        // per unit.
        ps.scale(size, -size, size);                       // 3D + axe Y en haut
        ps.mulPose(Axis.XP.rotationDegrees(22f)); // inclinaison légère
        ps.mulPose(Axis.YP.rotationDegrees(angle)); // la rotation
        Lighting.setupFor3DItems();
        // 0xF000F0 is the packed full-bright light value, so the model looks the same whatever the
        // world light.
        mc.getItemRenderer().renderStatic(st,
                ItemDisplayContext.FIXED, 0xF000F0,
                OverlayTexture.NO_OVERLAY,
                ps, g.bufferSource(), mc.level, 0);
        // The second flush draws the model's buffered vertices while 3D lighting is still active;
        // the default GUI 3D item lighting is then restored for later GUI items.
        g.flush();
        Lighting.setupFor3DItems();
        ps.popPose();
    }

    /** Point (mx,my) dans la cellule (x,y,w,h). */
    public static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Bounds are half-open: a point exactly on x + w or y + h lies outside, so adjacent cells
        // never both claim it.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
