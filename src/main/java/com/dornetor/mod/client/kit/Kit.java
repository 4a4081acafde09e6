/*
 * The GUI texture kit: every piece is one PNG under textures/gui/kit/ with its size in pixels and
 * the widths of its four nine-slice borders (left, top, right, bottom). nine draws a piece at any
 * size with its borders scaled by k, image stretches a whole piece, bar draws a track and a fill
 * cut at a fraction, and the named plates and panels are nine-slices of fixed pieces.
 */
package com.dornetor.mod.client.kit;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Kit de textures de l'interface : cadres nine-slice, plaques, barres, cases et boutons.
 */
public final class Kit {
    private Kit() {}

    /** Une texture du kit : taille (w, h) et bordures nine-slice (l, t, r, b) en pixels. */
    public record Piece(String path, int w, int h, int l, int t, int r, int b) {}

    // ── Cadres et plaques ──
    public static final Piece FRAME = new Piece("frame", 512, 384, 96, 120, 96, 96);
    public static final Piece DOME = new Piece("dome", 320, 96, 0, 0, 0, 0);
    public static final Piece ORNAMENT = new Piece("ornament", 256, 24, 48, 0, 48, 0);
    public static final Piece PLATE_DARK = new Piece("plate_dark", 128, 64, 24, 24, 24, 24);
    public static final Piece PLATE_BRONZE = new Piece("plate_bronze", 128, 64, 24, 24, 24, 24);
    public static final Piece GEM = new Piece("gem", 32, 32, 0, 0, 0, 0);
    // ── Inventaire ──
    public static final Piece INV_PANEL = new Piece("inv_panel", 384, 512, 64, 96, 64, 64);
    public static final Piece INV_CROWN = new Piece("inv_crown", 192, 64, 0, 0, 0, 0);
    public static final Piece INV_BANNER = new Piece("inv_banner", 256, 48, 48, 0, 48, 0);
    public static final Piece INV_PLATE_HP = new Piece("inv_plate_hp", 160, 40, 20, 0, 20, 0);
    public static final Piece INV_PLATE_GS = new Piece("inv_plate_gs", 160, 40, 20, 0, 20, 0);
    public static final Piece SLOT = new Piece("slot", 36, 36, 0, 0, 0, 0);
    public static final Piece SLOT_SEL = new Piece("slot_sel", 36, 36, 0, 0, 0, 0);
    public static final Piece SLOT_DEEP = new Piece("slot_deep", 36, 36, 0, 0, 0, 0);
    public static final Piece SLOT_LOCKED = new Piece("slot_locked", 36, 36, 0, 0, 0, 0);
    // ── Boutons, onglets, recherche, défilement ──
    public static final Piece BTN = new Piece("btn", 192, 48, 24, 0, 24, 0);
    public static final Piece BTN_HOVER = new Piece("btn_hover", 192, 48, 24, 0, 24, 0);
    public static final Piece BTN_PRESSED = new Piece("btn_pressed", 192, 48, 24, 0, 24, 0);
    public static final Piece BTN_DISABLED = new Piece("btn_disabled", 192, 48, 24, 0, 24, 0);
    public static final Piece TAB = new Piece("tab", 128, 40, 20, 0, 20, 0);
    public static final Piece TAB_ACTIVE = new Piece("tab_active", 128, 40, 20, 0, 20, 0);
    public static final Piece TAB_PLAIN = new Piece("tab_plain", 128, 40, 20, 0, 20, 0);
    public static final Piece TAB_BAR = new Piece("tab_bar", 512, 40, 40, 0, 40, 0);
    public static final Piece SEARCH = new Piece("search", 256, 40, 40, 0, 20, 0);
    public static final Piece SEARCH_ACTIVE = new Piece("search_active", 256, 40, 40, 0, 20, 0);
    public static final Piece SCROLL_TRACK = new Piece("scroll_track", 16, 128, 0, 16, 0, 16);
    public static final Piece SCROLL_THUMB = new Piece("scroll_thumb", 16, 48, 0, 12, 0, 12);
    public static final Piece ICON_LEFT = new Piece("icon_left", 32, 32, 0, 0, 0, 0);
    public static final Piece ICON_LEFT_HOVER = new Piece("icon_left_hover", 32, 32, 0, 0, 0, 0);
    public static final Piece ICON_RIGHT = new Piece("icon_right", 32, 32, 0, 0, 0, 0);
    public static final Piece ICON_RIGHT_HOVER = new Piece("icon_right_hover", 32, 32, 0, 0, 0, 0);
    // ── Barres ──
    public static final Piece BAR_TRACK = new Piece("bar_track", 256, 24, 12, 0, 12, 0);
    public static final Piece BAR_GREEN = new Piece("bar_green", 256, 24, 12, 0, 12, 0);
    public static final Piece BAR_ORANGE = new Piece("bar_orange", 256, 24, 12, 0, 12, 0);
    // ── HUD ──
    public static final Piece HUD_HP = new Piece("hud/hp", 256, 24, 12, 0, 12, 0);
    public static final Piece HUD_HP_TRACK = new Piece("hud/hp_track", 256, 24, 12, 0, 12, 0);
    public static final Piece HUD_FOOD = new Piece("hud/food", 256, 24, 12, 0, 12, 0);
    public static final Piece HUD_FOOD_TRACK = new Piece("hud/food_track", 256, 24, 12, 0, 12, 0);
    public static final Piece HUD_EFFECT = new Piece("hud/effect", 48, 48, 0, 0, 0, 0);
    public static final Piece HUD_MAP = new Piece("hud/map", 160, 160, 0, 0, 0, 0);
    public static final Piece HUD_MAP_COORDS = new Piece("hud/map_coords", 160, 32, 16, 0, 16, 0);
    public static final Piece HUD_QUESTS = new Piece("hud/quests", 256, 256, 32, 40, 32, 32);
    public static final Piece HUD_CHECK = new Piece("hud/check", 16, 16, 0, 0, 0, 0);
    public static final Piece HUD_CHECKED = new Piece("hud/checked", 16, 16, 0, 0, 0, 0);

    /** Cadres d'infobulle par rang de rareté (0 = commun) ; tout autre rang prend le cadre commun. */
    private static final Piece[] TOOLTIPS = new Piece[6];
    private static final Piece[] TOOLTIP_LINES = new Piece[6];
    static {
        for (int i = 0; i < TOOLTIPS.length; i++) {
            TOOLTIPS[i] = new Piece("tooltip/frame_" + i, 128, 128, 32, 32, 32, 32);
            TOOLTIP_LINES[i] = new Piece("tooltip/line_" + i, 128, 8, 16, 0, 16, 0);
        }
    }

    public static Piece tooltip(int rank) {
        return TOOLTIPS[rank >= 0 && rank < TOOLTIPS.length ? rank : 0];
    }

    public static Piece tooltipLine(int rank) {
        return TOOLTIP_LINES[rank >= 0 && rank < TOOLTIP_LINES.length ? rank : 0];
    }

    private static ResourceLocation tex(Piece p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/" + p.path() + ".png");
    }

    /** Type de rendu des textures du kit dans le monde (position, couleur, UV, lumière). */
    public static RenderType type(ResourceLocation texture) {
        return RenderType.text(texture);
    }

    /** Une zone (u0..u1, v0..v1 en pixels de la texture) étirée sur le rectangle donné. */
    private static void part(GuiGraphics g, Piece p, int x, int y, int w, int h, int u, int v, int uw, int vh) {
        if (w <= 0 || h <= 0 || uw <= 0 || vh <= 0) return;
        g.blit(tex(p), x, y, w, h, u, v, uw, vh, p.w(), p.h());
    }

    /** La pièce entière étirée sur le rectangle. */
    public static void image(GuiGraphics g, Piece p, int x, int y, int w, int h) {
        part(g, p, x, y, w, h, 0, 0, p.w(), p.h());
    }

    /** Nine-slice : coins à l'échelle k, bords et centre étirés. */
    public static void nine(GuiGraphics g, Piece p, int x, int y, int w, int h, float k) {
        int l = Math.min(Math.round(p.l() * k), w / 2), r = Math.min(Math.round(p.r() * k), w / 2);
        int t = Math.min(Math.round(p.t() * k), h / 2), b = Math.min(Math.round(p.b() * k), h / 2);
        int cw = p.w() - p.l() - p.r(), ch = p.h() - p.t() - p.b();
        int mw = w - l - r, mh = h - t - b;
        part(g, p, x, y, l, t, 0, 0, p.l(), p.t());
        part(g, p, x + l, y, mw, t, p.l(), 0, cw, p.t());
        part(g, p, x + w - r, y, r, t, p.w() - p.r(), 0, p.r(), p.t());
        part(g, p, x, y + t, l, mh, 0, p.t(), p.l(), ch);
        part(g, p, x + l, y + t, mw, mh, p.l(), p.t(), cw, ch);
        part(g, p, x + w - r, y + t, r, mh, p.w() - p.r(), p.t(), p.r(), ch);
        part(g, p, x, y + h - b, l, b, 0, p.h() - p.b(), p.l(), p.b());
        part(g, p, x + l, y + h - b, mw, b, p.l(), p.h() - p.b(), cw, p.b());
        part(g, p, x + w - r, y + h - b, r, b, p.w() - p.r(), p.h() - p.b(), p.r(), p.b());
    }

    /**
     * Piste puis remplissage coupé à {@code frac} ; {@code trail} (valeur affichée en retard) est
     * dessiné en transparence lorsqu'il dépasse le remplissage.
     */
    public static void bar(GuiGraphics g, Piece track, Piece fill, int x, int y, int w, int h,
                           float frac, float trail) {
        float k = h / (float) track.h();
        nine(g, track, x, y, w, h, k);
        if (trail > frac) {
            g.setColor(1f, 1f, 1f, 0.4f);
            cut(g, fill, x, y, w, h, k, trail);
            g.setColor(1f, 1f, 1f, 1f);
        }
        cut(g, fill, x, y, w, h, k, frac);
    }

    private static void cut(GuiGraphics g, Piece fill, int x, int y, int w, int h, float k, float frac) {
        int fw = Math.round(w * Math.max(0f, Math.min(1f, frac)));
        if (fw <= 0) return;
        g.enableScissor(x, y, x + fw, y + h);
        nine(g, fill, x, y, w, h, k);
        g.disableScissor();
    }

    public static void darkPlate(GuiGraphics g, int x, int y, int w, int h, float k) {
        nine(g, PLATE_DARK, x, y, w, h, k);
    }

    /** Le seul fond de la plaque sombre, sans ses bordures. */
    public static void darkPlateFill(GuiGraphics g, int x, int y, int w, int h, float k) {
        Piece p = PLATE_DARK;
        part(g, p, x, y, w, h, p.l(), p.t(), p.w() - p.l() - p.r(), p.h() - p.t() - p.b());
    }

    public static void invPanel(GuiGraphics g, int x, int y, int w, int h, float k) {
        nine(g, INV_PANEL, x, y, w, h, k);
    }

    /** Filet ornemental à la hauteur donnée. */
    public static void ornament(GuiGraphics g, int x, int y, int w, int h) {
        nine(g, ORNAMENT, x, y, w, h, h / (float) ORNAMENT.h());
    }

    /** Découpe les dessins suivants au rectangle ; l'appelant la retire par disableScissor. */
    public static void scissor(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.enableScissor(x0, y0, x1, y1);
    }

    /** Quadrilatère texturé de la pièce entière, dans l'espace de {@code mat}. */
    public static void fill(Matrix4f mat, MultiBufferSource buffers, Piece p, float x0, float y0,
                            float x1, float y1, float z, int argb) {
        quad(buffers.getBuffer(type(tex(p))), mat, x0, y0, x1, y1, 0f, 0f, 1f, 1f, z, argb);
    }

    /** La pièce entière étirée, dans l'espace de {@code mat} (panneaux holographiques). */
    public static void image(Matrix4f mat, MultiBufferSource buffers, Piece p, float x0, float y0,
                             float x1, float y1, float z, int argb) {
        fill(mat, buffers, p, x0, y0, x1, y1, z, argb);
    }

    /** Nine-slice dans l'espace de {@code mat} : bordures à l'échelle k. */
    public static void nine(Matrix4f mat, MultiBufferSource buffers, Piece p, float x0, float y0,
                            float x1, float y1, float k, float z, int argb) {
        VertexConsumer vc = buffers.getBuffer(type(tex(p)));
        float w = x1 - x0, h = y1 - y0;
        float[] xs = {x0, x0 + Math.min(p.l() * k, w / 2), x1 - Math.min(p.r() * k, w / 2), x1};
        float[] ys = {y0, y0 + Math.min(p.t() * k, h / 2), y1 - Math.min(p.b() * k, h / 2), y1};
        float[] us = {0f, p.l() / (float) p.w(), 1f - p.r() / (float) p.w(), 1f};
        float[] vs = {0f, p.t() / (float) p.h(), 1f - p.b() / (float) p.h(), 1f};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (xs[i + 1] > xs[i] && ys[j + 1] > ys[j]) {
                    quad(vc, mat, xs[i], ys[j], xs[i + 1], ys[j + 1], us[i], vs[j], us[i + 1], vs[j + 1], z, argb);
                }
            }
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f mat, float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1, float z, int argb) {
        int light = LightTexture.FULL_BRIGHT;
        vc.addVertex(mat, x0, y0, z).setUv(u0, v0).setColor(argb).setLight(light);
        vc.addVertex(mat, x0, y1, z).setUv(u0, v1).setColor(argb).setLight(light);
        vc.addVertex(mat, x1, y1, z).setUv(u1, v1).setColor(argb).setLight(light);
        vc.addVertex(mat, x1, y0, z).setUv(u1, v0).setColor(argb).setLight(light);
    }
}
