package com.dornetor.mod.client.story;

import com.dornetor.mod.client.map.MapIcons;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

/**
 * Dessine la route active sur une carte 2D : pointillés depuis le joueur et icône de la cible.
 */
public final class RouteMapDraw {

    /** Dernier marqueur de cible dessiné (centre et taille), valable pour le dernier rendu. */
    public static int lastTargetX, lastTargetY, lastTargetSize;
    /**
     * False when no target marker was drawn on the last pass that had a target.
     */
    public static boolean lastTargetDrawn;

    private static final int COL_ROUTE = 0xFFFFC83D;
    private static final int COL_ROUTE_SHADOW = 0xA0000000;

    private RouteMapDraw() {}

    /**
     * @param clip* rectangle de coupe écran ; le marqueur de cible y est ramené s'il en sort.
     */
    public static void draw(GuiGraphics g, double centerX, double centerY, double viewX, double viewZ,
                            float pxPerBlock, int clipX1, int clipY1, int clipX2, int clipY2) {
        if (!RouteState.active()) return;

        // le trait n'est dessiné que depuis le joueur (le tronçon déjà parcouru est effacé)
        Minecraft mc = Minecraft.getInstance();
        // One-slot out-parameter that receives the distance already travelled from ahead.
        double[] base = new double[1];
        List<Vec3> pts = mc.player != null
                ? RouteState.ahead(mc.player.position(), base)
                : RouteState.points();
        // Pointillés espacés en blocs ; la distance déjà parcourue (base) cale la phase pour que
        // les points ne glissent pas quand le joueur avance.
        double stepBlocks = Math.max(0.5, 3.0 / (double) pxPerBlock);
        // Offset to the first dot so dots stay fixed in the world. Example: step 2, base 5.5 gives
        // carry 0.5.
        double carry = (stepBlocks - (base[0] % stepBlocks)) % stepBlocks;
        for (int i = 0; i < pts.size() - 1; i++) {
            Vec3 a = pts.get(i);
            Vec3 b = pts.get(i + 1);
            double len = Math.hypot(b.x - a.x, b.z - a.z);
            if (len < 1e-4) continue;
            double ax = centerX + (a.x - viewX) * pxPerBlock, ay = centerY + (a.z - viewZ) * pxPerBlock;
            double bx = centerX + (b.x - viewX) * pxPerBlock, by = centerY + (b.z - viewZ) * pxPerBlock;
            // A 4 px margin keeps dots near the clip edge. The segment is tested by its bounding
            // box only.
            boolean visible = !(Math.max(ax, bx) < clipX1 - 4 || Math.min(ax, bx) > clipX2 + 4
                    || Math.max(ay, by) < clipY1 - 4 || Math.min(ay, by) > clipY2 + 4);
            double s = carry;
            for (; s < len; s += stepBlocks) {
                if (!visible) continue;               // les points consomment la phase même hors champ
                double t = s / len;
                int px = (int) Math.round(ax + (bx - ax) * t);
                int py = (int) Math.round(ay + (by - ay) * t);
                g.fill(px - 1, py - 1, px + 2, py + 2, COL_ROUTE_SHADOW);
                g.fill(px, py, px + 1, py + 1, COL_ROUTE);
            }
            // Leftover distance carries into the next segment so spacing stays even across
            // vertices.
            carry = s - len;
        }

        Vec3 t = RouteState.target();
        if (t == null) return;

        // Marqueur de la cible : icône de la quête, taille proportionnée à la zone de coupe.
        lastTargetDrawn = false;
        int tx = (int) Math.round(centerX + (t.x - viewX) * pxPerBlock);
        int ty = (int) Math.round(centerY + (t.z - viewZ) * pxPerBlock);
        // Marker size is one seventh of the smaller clip side, held within 10..18 px.
        int size = Math.max(10, Math.min(18, Math.min(clipX2 - clipX1, clipY2 - clipY1) / 7));
        int half = size / 2;
        // Cible hors champ : le marqueur est ramené au bord de la zone.
        tx = Math.max(clipX1 + half, Math.min(clipX2 - half, tx));
        ty = Math.max(clipY1 + half, Math.min(clipY2 - half, ty));
        MapIcons.draw(g, MapIcons.questIcon(RouteState.questId()), tx, ty, size);
        lastTargetX = tx;
        lastTargetY = ty;
        lastTargetSize = size;
        lastTargetDrawn = true;
    }
}
