/*
 * Client-side helpers for station renderers. They provide a 12-block proximity check against the
 * local player, tick-to-text formatters for countdowns and durations, and a camera-facing floating
 * label that draws a translucent backing plate first and then the coloured text over it.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.claude.ClaudeTune;
import com.dornetor.mod.client.render.HoloLate;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;

/** Helpers partagés par les rendus de station : test de distance, et une plaque
 * flottante minimale (fond semi-transparent) tournée vers la caméra. */
public final class StationLabel {

    /**
     * Kept squared so near() can compare against squared distance without a square root; this is a
     * 12-block radius.
     */
    private static final double MAX_DIST_SQR = 12.0 * 12.0;

    private StationLabel() {}

    /**
     * Returns false when there is no local player; otherwise distance is measured to the block
     * centre, so 11.9 blocks from the centre counts as near.
     */
    public static boolean near(BlockPos pos) {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) < MAX_DIST_SQR;
    }

    /** "M:SS" depuis un compteur en ticks (arrondi à la seconde supérieure). */
    public static String clock(int ticks) {
        // Adding 19 before dividing rounds up to the next second: 61 ticks gives 4 s and prints
        // 0:04, 1200 ticks prints 1:00, and 0 prints 0:00.
        int s = (ticks + 19) / 20;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** "45 s" ou "2 min 30" depuis un compteur en ticks. */
    public static String duration(int ticks) {
        // Rounds to the nearest second instead of up: 150 ticks is 7.5 and becomes 8 s, 3700 ticks
        // is 185 s and prints 3 min 05, and 1200 ticks prints 1 min without seconds.
        int s = Math.round(ticks / 20f);
        if (s < 60) return s + " s";
        return (s / 60) + " min" + (s % 60 == 0 ? "" : " " + (s % 60 < 10 ? "0" : "") + (s % 60));
    }

    public static void draw(PoseStack pose, MultiBufferSource buffers, double x, double y, double z,
                            String text, int color, float scale) {
        // Le rendu peut être reporté en fin de calque ; dans ce cas on s'arrête ici.
        if (HoloLate.defer(pose, (p, b) -> draw(p, b, x, y, z, text, color, scale))) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        pose.pushPose();
        pose.translate(x, y, z);
        // Suit la vue : texte toujours lisible, jamais de côté ni inversé (quelle que soit la face visée).
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips the font's downward Y axis so the text reads upright in the
        // world.
        pose.scale(scale, -scale, scale);

        // Takes the background opacity from the options (0.4 by default), scales it to 0-255 and
        // shifts it into the alpha byte of an otherwise black colour.
        int bg = (int) (mc.options.getBackgroundOpacity(0.4F) * 255f) << 24;
        float tx = -font.width(text) / 2f;
        // Plaque translucide (comme un nametag discret), légèrement en retrait du texte.
        pose.pushPose();
        // Pushes the plate back along the label's Z by a tunable value keyed label.bgz, default
        // -2.
        pose.translate(0, 0, ClaudeTune.get("label.bgz", -2.0f));
        // This first pass draws nearly invisible text only to get the background plate; the second
        // pass has polygon offset and no background and draws the visible text on top. Both use
        // full brightness light 0xF000F0.
        font.drawInBatch(text, tx, 0, 0x04FFFFFF, false, pose.last().pose(), buffers,
            Font.DisplayMode.NORMAL, bg, 0xF000F0);
        pose.popPose();
        font.drawInBatch(text, tx, 0, color, false, pose.last().pose(), buffers,
            Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);

        pose.popPose();
    }
}
