/*
 * Draws the top-right minimap once per frame after the GUI pass. render picks the 3D diorama
 * unless a dungeon map is active, there is no level, or an earlier 3D attempt threw. Any such
 * failure sets the static broken3d flag, so every later frame takes the 2D path. The whole widget
 * is drawn under one pose scale from scale(), and width/bottom reuse that factor so other HUD
 * pieces can stack beside or under it. Both paths draw the map content clipped to the square, then
 * draw teammate heads, the own head, the Kit frame, the compass and the coordinate strip unclipped
 * on top.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.client.ElvaniaSettings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.RouteMapDraw;
import com.dornetor.mod.network.PartyStatsPacket;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;

/**
 * Minimap HUD at the top-right : terrain diorama (or 2D dungeon map), waypoint
 * and quest markers, player heads, compass letters and coordinates.
 */
public final class MinimapHud {

    /**
     * Static-only holder; never instantiated.
     */
    private MinimapHud() {
    }

    // Minimap frame (Kit art) : the inner map square is SIZE gui px wide and
    // the frame is scaled by SIZE/531. IntroQuestHud stacks under it.
    private static final int SIZE = 72;

    /**
     * All early returns happen before pushPose, so none of them needs a matching popPose; every
     * later exit pops exactly once.
     */
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (mc.screen != null || mc.options.hideGui) {
            return;
        }
        if (com.dornetor.mod.client.intro.IntroQuestHud.locked()) {
            return; // intro lock : no HUD element over the lesson
        }
        GuiGraphics g = event.getGuiGraphics();
        LocalPlayer p = mc.player;
        Font font = mc.font;
        // Example: a 480x270 gui gives min(480/590, 270/332) ≈ 0.813, and every coordinate below
        // is in this scaled space.
        float sc = scale(g.guiWidth(), g.guiHeight());
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1.0F);

        int half = SIZE / 2;
        // the square plus the compass letters around it, kept MARGIN px away
        // from the top-right screen corner
        int boundHalf = half + 1 + 5;
        // guiWidth is divided by sc so the square lands MARGIN px from the right edge after
        // scaling; boundHalf = 36 + 1 + 5 = 42, so with a 480 px gui at sc ≈ 0.813 the unscaled
        // width is 590 and cx = 590 - 3 - 42 = 545, cy = 45.
        int cx = Math.round(g.guiWidth() / sc) - MARGIN - boundHalf;
        int cy = MARGIN + boundHalf;
        int MM = SIZE;

        // DUNGEON = 2D map centred on the player ; otherwise the 3D diorama.
        if (!DungeonMapDraw.active() && mc.level != null && !broken3d) {
            try {
                render3d(g, mc, p, font, cx, cy, half, sc);
            } catch (Throwable t) {
                broken3d = true; // 2D fallback from now on
                LogUtils.getLogger().error("Minicarte désactivée", t);
                mc.getMainRenderTarget().bindWrite(true); // undo any half-bound FBO
            }
            // X/Y/Z strip under the frame. Caller's pushPose still open.
            drawCoords(g, font, p, cx - half - 2, cy + half + 5 + 1, MM + 4);
            // Closes the pushPose from render; the return keeps the 2D branch from drawing a
            // second map on top.
            g.pose().popPose();
            return;
        }

        // --- 2D FALLBACK : dungeon map clipped to the square ------------
        g.fill(cx - half, cy - half, cx + half, cy + half, MAP_BG);
        // screen position of world (0, 0) ; every overlay mark is offset
        // from it. Marks are not clamped : callers scissor to the square.
        double contOriginX = cx - p.getX() * PX_PER_BLOCK;
        double contOriginZ = cy - p.getZ() * PX_PER_BLOCK;
        // The square is given as is: the scissor rectangle goes through the pose scale pushed
        // above, like cx/cy.
        g.enableScissor(cx - half, cy - half, cx + half, cy + half);
        DungeonMapDraw.draw(g, cx, cy, p.getX(), p.getZ(), PX_PER_BLOCK, 7, false);
        RouteMapDraw.draw(g, cx, cy, p.getX(), p.getZ(), PX_PER_BLOCK, cx - half, cy - half, cx + half, cy + half);

        if (ClientWaypointState.isSet()) {
            // Example: a pin 50 blocks east maps to 29 px from centre, under half - 4 = 32, so it
            // is drawn; at 60 blocks it maps to 35 px and is skipped.
            int wx = (int) Math.round(cx + (ClientWaypointState.x() - p.getX()) * PX_PER_BLOCK);
            int wy = (int) Math.round(cy + (ClientWaypointState.z() - p.getZ()) * PX_PER_BLOCK);
            // only drawn when the pin fits well inside the square
            if (Math.abs(wx - cx) < half - 4 && Math.abs(wy - cy) < half - 6) {
                MapIcons.draw(g, "waypoint_personnel", wx, wy - 4, 10);
            }
        }
        QuestMapMark.draw(g, cx, cy, p.getX(), p.getZ(), PX_PER_BLOCK, 8, false, cx - half, cy - half, cx + half, cy + half);
        g.disableScissor();
        // Drawn after disableScissor, so these heads are not clipped; drawTeammateArrows culls
        // them itself with the same half bounds.
        drawTeammateArrows(g, mc, contOriginX, contOriginZ, cx, cy, half); // team overlay
        // The map is centred on the player, so the own head always sits at the exact centre.
        PlayerHeadMarker.drawSelf(g, cx, cy, HEAD, p.getYRot()); // yaw = visual rotation only
        // The frame comes after the map so the map only shows through its aperture.
        drawKitFrame(g, cx - half, cy - half, SIZE);
        drawCompass(g, font, cx, cy, half);
        drawCoords(g, font, p, cx - half - 2, cy + half + 5 + 1, MM + 4);
        g.pose().popPose();
    }

    // --- 3D DIORAMA ----------------------------------------------------------

    /** Set once the 3D render failed : the 2D fallback is used from then on. */
    private static boolean broken3d;
    /** 3D px per block baseline the zoom levels are derived from. */
    private static final float PX_3D = 0.66f;

    /**
     * One shared cloud layer reused across frames by every render3d call.
     */
    private static final MapClouds CLOUDS = new MapClouds();

    /** Diorama view into the 72px square : baked terrain, clouds, border,
     *  route, markers, waypoint and quest mark clipped to the square, then
     *  other players, teammates, own head, frame and compass on top. */
    private static void render3d(GuiGraphics g, Minecraft mc, LocalPlayer p, Font font,
                                 int cx, int cy, int half, float sc) {
        // Position and yaw are interpolated with the partial tick, so the diorama moves smoothly
        // between game ticks.
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
        double px = net.minecraft.util.Mth.lerp(pt, p.xo, p.getX());
        double pz = net.minecraft.util.Mth.lerp(pt, p.zo, p.getZ());
        float yaw = p.getViewYRot(pt);

        // POWER-OF-TWO pixel grid relative to the physical pixel, so the
        // scene slides in whole pixels while panning. px is SNAPPED to that grid.
        float real = sc * (float) mc.getWindow().getGuiScale();   // physical px per gui px
        // The zoom setting is clamped to 0..3 so it always indexes the four-entry step array
        // below.
        int zl = Math.max(0, Math.min(  3, ElvaniaSettings.get().minimapZoom));
        // camera zoom levels (4 steps) : each step = x2 ; clamped to [x0.25, x8].
        int e = Math.round((float) (Math.log(PX_3D * real) / Math.log(2)))
                + new int[]{1, 0, -1, -2}[zl];
        float pr = (float) Math.pow(2, Math.max(-2, Math.min(3, e)));
        float ppu = pr / real;                      // gui px / block
        // Multiplying by pr, rounding and dividing back snaps X to steps of one physical pixel:
        // whole blocks at pr = 1, half blocks at pr = 2.
        px = Math.round(px * pr) / (double) pr;     // grid-aligned player X
        // snap the projected vertical map coordinate to the same grid
        double mapV = Math.round((pz * DioramaView.SIN_E - DioramaView.groundLevel(p) * DioramaView.COS_E)
                * pr) / (double) pr;
        // camY is solved back from the snapped value so that pz * SIN_E - camY * COS_E equals
        // mapV, keeping the vertical scroll on the same physical-pixel grid as X.
        double camY = (pz * DioramaView.SIN_E - mapV) / DioramaView.COS_E;
        DioramaView v = new DioramaView(cx, cy, px, camY, pz, ppu);

        int x0 = cx - half, y0 = cy - half, x1 = cx + half, y1 = cy + half;
        g.fill(x0, y0, x1, y1, MAP_BG);
        // flush the batched gui geometry FIRST so everything drawn after
        // stacks on top.
        g.flush();

        // The square as is, as in the 2D path; everything up to disableScissor is clipped to it.
        g.enableScissor(x0, y0, x1, y1);

        // The raw tile and cloud draws bypass GuiGraphics batching, so they take the current pose
        // matrix directly.
        Matrix4f m = g.pose().last().pose();
        // baked terrain tiles, then the clouds over them
        BakedTiles.draw(m, v.viewX, v.centerV, ppu, cx, cy, x0, y0, x1, y1, real, true);
        CLOUDS.draw(m, v.viewX, v.centerV, ppu, cx, cy, x0, y0, x1, y1, true);

        v.drawBorder(g, 70, x0, y0, x1, y1, FRAME);

        v.drawRoute(g, p, x0, y0, x1, y1, 10);
        v.drawMarkers(g, x0, y0, x1, y1, 8, COMPASS_COL, 8);
        if (ClientWaypointState.isSet()) {
            float[] q = v.ground(ClientWaypointState.x(), ClientWaypointState.z());
            // only drawn when the pin fits well inside the square
            if (q[0] > x0 + 4 && q[0] < x1 - 4 && q[1] > y0 + 6 && q[1] < y1 - 4) {
                MapIcons.draw(g, "waypoint_personnel", Math.round(q[0]), Math.round(q[1]) - 4, 10);
            }
        }
        if (QuestMapMark.active()) {
            float[] q = QuestMapMark.pos(v);
            QuestMapMark.drawAt(g, q[0], q[1], 8, false, x0, y0, x1, y1);
        }
        // Scissor ends here; the players drawn next are culled by their centre position, not
        // clipped, so heads near the edge may overhang the square.
        g.disableScissor();
        // other players come AFTER so they stack above the terrain / route /
        // waypoint ; cull the ones that lie OUTSIDE the square.
        ClientMapOthers.draw(g, (x, y, z) -> {
            float[] f = v.onTerrain(x, z);
            return new int[]{Math.round(f[0]), Math.round(f[1])};
        }, 5, 11, 0f,
                (qx, qy) -> Math.abs(qx.intValue() - cx) <= half && Math.abs(qy.intValue() - cy) <= half);
        // teammates : head in their team colour with a yaw pointer
        java.util.List<PartyStatsPacket.Member> others = TeamArrowColors.otherMembers();
        for (int i = 0; i < others.size(); i++) {
            PartyStatsPacket.Member t = others.get(i);
            float[] q = v.onTerrain(t.x(), t.z());
            if (Math.abs(q[0] - cx) > half || Math.abs(q[1] - cy) > half) continue;
            // Colour index i follows the order of otherMembers, the same indexing the 2D path
            // uses, so a teammate keeps its colour in both modes.
            PlayerHeadMarker.draw(g, t.uuid(), t.username(),
                    Math.round(q[0]), Math.round(q[1]), HEAD, TeamArrowColors.colorFor(i), t.yaw());
        }
        // The own head uses the interpolated yaw, so its pointer turns smoothly with the camera.
        PlayerHeadMarker.drawSelf(g, cx, cy, HEAD, yaw);
        drawKitFrame(g, cx - half, cy - half, SIZE); // minimap frame over the map
        drawCompass(g, font, cx, cy, half);         // N/S/O/E
    }

    /** Blit a full texture to a float rect ; premultiplied flag matches
     *  the origin of the pixels (baked texture). */
    public static void blitTexture(GuiGraphics g, int tex, float x, float y, float w, float h, boolean premult) {
        // With premult the colour already carries alpha, so the source factor is ONE; without it
        // blending is turned off and the texture overwrites the map.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tex);
        if (premult) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        } else {
            RenderSystem.disableBlend();
        }
        RenderSystem.disableDepthTest();
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // v = 0 is at the bottom edge (y + h) and v = 1 at the top, so the texture is mapped
        // upside down compared with a normal gui blit.
        b.addVertex(m, x,     y + h, 0).setUv(0, 0);
        b.addVertex(m, x + w, y + h, 0).setUv(1, 0);
        b.addVertex(m, x + w, y,     0).setUv(1, 1);
        b.addVertex(m, x,     y,     0).setUv(0, 1);
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Blend is reset to the default whichever branch ran, so later gui draws see the usual
        // state.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Minimap frame (Kit.HUD_MAP) drawn over the whole top-right square : the
     * map shows through the inner aperture. Scaled by SIZE/531 so the frame art
     * matches the square at cx-36..cx+36.
     */
    private static void drawKitFrame(GuiGraphics g, int x, int y, int size) {
        Kit.Piece p = Kit.HUD_MAP;
        // Example: 72 / 531 ≈ 0.136 gui px per art pixel.
        float k = size / 531.0f;            // frame export scale
        g.pose().pushPose();                   // nest under the caller's scale
        // The aperture starts 49 x 64 art pixels into the image, about 6.6 x 8.7 gui px, so the
        // art is shifted up-left by that much to line its hole up with the square.
        g.pose().translate(x - 49 * k, y - 64 * k, 0f); // aperture offset inside the art
        g.pose().scale(k, k, 1.0f);
        Kit.image(g, p, 0, 0, p.w(), p.h());
        g.pose().popPose();
    }

    private static final int COORDS_H = 10;     // X/Y/Z strip height (gui px)

    /** X/Y/Z strip under the frame : Kit panel art stretched to the strip
     *  width, with the live block position drawn over it. contW = strip width
     *  (gui px, caller decides). Gui-space caller transform open. */
    private static void drawCoords(GuiGraphics g, Font font, LocalPlayer p, int x, int y, int contW) {
        // The panel is 3 px wider on each side than the strip and 3 px taller than COORDS_H.
        Kit.nine(g, Kit.HUD_MAP_COORDS, x - 3, y + 1, contW + 6, COORDS_H + 3, 0.10655738f);
        // label + value groups, centred across the strip
        String[] labels = {"X", "Y", "Z"};
        String[] values = {String.valueOf(p.getBlockX()), String.valueOf(p.getBlockY()), String.valueOf(p.getBlockZ())};
        float sc = 0.55f;
        int total = 0;
        for (int i = 0; i < 3; i++) {
            // Each group is (label width + 2 + value width) scaled by 0.55 and rounded, plus a 6
            // px gap after the first two groups only; the sum centres the row.
            total += Math.round((font.width(labels[i]) + 2 + font.width(values[i])) * sc) + (i < 2 ? 6 : 0);
        }
        float tx = x + (contW - total) / 2f;
        // Text height is 8 * 0.55 = 4.4 px, so in the 13 px panel the baseline offset is (13 -
        // 4.4) / 2 = 4.3 px below y + 1.
        float ty = y + 1 + (COORDS_H + 3 - 8f * sc) / 2f;
        for (int i = 0; i < 3; i++) {
            g.pose().pushPose();
            g.pose().translate(tx, ty, 0);
            g.pose().scale(sc, sc, 1);
            g.drawString(font, labels[i], 0, 0, 0xFFE2B062, false);
            g.drawString(font, values[i], font.width(labels[i]) + 2, 0, 0xFFF3E6CF, false);
            g.pose().popPose();
            // Advances by the unrounded scaled group width plus the same 6 px gap used in total.
            tx += (font.width(labels[i]) + 2 + font.width(values[i])) * sc + 6f;
        }
    }

    /** Scale applied to the whole minimap ; callers stacking under it
     *  (width / bottom) use the same factor. */
    public static float scale(int guiW, int guiH) {
        // 590 x 332 gui px is the size at which the minimap reaches full scale; smaller screens
        // shrink it, never below 0.5 (for example 295 x 166).
        return Math.max(0.5f, Math.min(1f, Math.min(guiW / 590f, guiH / 332f)));
    }

    public static int width(int guiW, int guiH) {
        if (com.dornetor.mod.client.intro.IntroQuestHud.locked()) return 0; // not drawn in intro flow
        int boundHalf = SIZE / 2 + 1 + 5;
        // (6 + 84) * scale: 90 px at full scale; it returns 0 during the intro lock because render
        // draws nothing then.
        return Math.round((6 + boundHalf * 2) * scale(guiW, guiH));
    }

    /** Gui-space y below the minimap and its coordinates strip. */
    public static int bottom(int guiW, int guiH) {
        if (com.dornetor.mod.client.intro.IntroQuestHud.locked()) return Math.round(MARGIN * scale(guiW, guiH)); // only the screen margin
        int boundHalf = SIZE / 2 + 1 + 5;
        // At full scale: 3 + 84 + 1 + 10 = 98 gui px.
        return Math.round((MARGIN + boundHalf * 2 + COORDS_GAP + COORDS_H) * scale(guiW, guiH));
    }

    /** Head marker size (map px). */
    private static final int HEAD = 5;
    private static final int MARGIN = 3;        // gap to the screen edge

    /**
     * At 0.58 px per block the 36 px half square shows about 62 blocks each way from the player.
     */
    private static final float PX_PER_BLOCK = 0.58f;    // 2D fallback scale

    private static final int MAP_BG = 0xFF0E121A; // map background

    private static final int FRAME = 2;         // gui px, bord du losange 3D (plus fin)

    /**
     * Uses the same origin-plus-offset projection as the 2D waypoint, so teammates line up with
     * the dungeon map.
     */
    private static void drawTeammateArrows(GuiGraphics g, Minecraft mc, double contOriginX, double contOriginZ, int cx, int cy, int half) {
        // teammate heads in their team colour
        java.util.List<PartyStatsPacket.Member> others = TeamArrowColors.otherMembers();
        for (int i = 0; i < others.size(); i++) {
            PartyStatsPacket.Member teammate = others.get(i);
            int tx = (int) Math.round(contOriginX + teammate.x() * PX_PER_BLOCK);
            int ty = (int) Math.round(contOriginZ + teammate.z() * PX_PER_BLOCK);
            if (Math.abs(tx - cx) > half || Math.abs(ty - cy) > half) continue; // outside the square : not drawn
            PlayerHeadMarker.draw(g, teammate.uuid(), teammate.username(), tx, ty, HEAD, TeamArrowColors.colorFor(i), teammate.yaw());
        }
    }

    private static final int COMPASS_COL = 0xFFFFFFFF;

    private static final float COMPASS_SCALE = 0.85f;

    /**
     * Letters sit just outside the square edge at half plus 2 to 3 px; the small fractional
     * offsets balance them visually around the square.
     */
    private static void drawCompass(GuiGraphics g, Font font, int cx, int cy, int half) {
        // Cardinals like the full map, WHITE letters with a drop shadow
        letter(g, font, "N", cx, cy - half - 3f);
        letter(g, font, "S", cx, cy + half + 2.2f);
        letter(g, font, "O", cx - half - 2.3f, cy + 0.3f);
        letter(g, font, "E", cx + half + 2.4f, cy + 0.3f);
    }

    /** One WHITE letter, shadowed and centered in gui space (WynxusStyle) */
    private static void letter(GuiGraphics g, Font font, String s, float x, float y) {
        FormattedCharSequence text = WynxusStyle.wyn(s).getVisualOrderText();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(COMPASS_SCALE, COMPASS_SCALE, 1f);
        // Shifting by half the width centres the letter horizontally; -4 roughly centres it
        // vertically before the 0.85 scale is applied.
        g.drawString(font, text, -font.width(text) / 2f, -4f, COMPASS_COL, true);
        g.pose().popPose();
    }

    // Authored gui-space layout values.
    private static final int PLATE = 10;        // map px
    private static final int COMPASS_OFF = 1;   // map px
    private static final int COMPASS_HALF = 5;
    private static final int COORDS_GAP = 1;    // gap between the frame and the coordinates strip

}
