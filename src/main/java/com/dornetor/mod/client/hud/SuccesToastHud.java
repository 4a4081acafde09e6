/*
 * Shows an achievement toast at the top centre of the screen. receive turns a JSON message into a
 * Card and queues it, holding at most 8. render takes one card at a time, plays a sound and
 * animates it through slide-in, hold and slide-out phases timed from shownAt, then clears cur so
 * the next card starts on a later frame. Each frame redraws the whole card from small fill helpers
 * (rounded body, halo, medallion, check badge, scaled text), coloured by the card's points tier
 * and category.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.map.MapIcons;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * HUD « SUCCÈS DÉBLOQUÉ » : file d'attente, slide-in + brillance d'arrivée + badge check vert.
 * La description utilise les glyphes MC en 0.82. Anneau et contour aux couleurs du tier.
 */
public final class SuccesToastHud {

    private SuccesToastHud() {}

    /**
     * count above 1 switches the header to the plural form.
     */
    private record Card(String name, String desc, int points, String cat, boolean secret, int count) {}

    /**
     * Access is synchronized because receive may run outside the render thread; cur and shownAt
     * are touched only by render.
     */
    private static final Deque<Card> QUEUE = new ArrayDeque<>();
    private static Card cur;
    private static long shownAt;

    /**
     * Phase durations in milliseconds; a card lives 6000 ms in total.
     */
    private static final long IN = 380, HOLD = 5200, OUT = 420;
    private static final int W = 236;
    private static final int STONE = 0x1B1A21;
    private static final int STONE_2 = 0x26252E;

    /**
     * Category id maps to label and accent colour; unknown ids fall back to an empty label with
     * gold, and the empty label hides the footer category.
     */
    private static final Map<String, Object[]> CATS = Map.of(
            "premiers",    new Object[]{"Premiers pas",  0x7BD88F},
            "combat",      new Object[]{"Combat",        0xE05A4A},
            "mer",         new Object[]{"Mer et navires", 0x4FA9E0},
            "exploration", new Object[]{"Exploration",   0x3FD8C4},
            "metiers",     new Object[]{"Métiers",       0xF5BF7A},
            "quartier",    new Object[]{"Quartier",      0xB794F6},
            "magie",       new Object[]{"Magie",         0x8F8BFF},
            "evenements",  new Object[]{"Événements",    0xF06FA0},
            "secrets",     new Object[]{"Secrets",       0xA8ADB4});

    public static boolean isShowing() {
        return cur != null;
    }

    public static void receive(JsonObject o) {
        // Missing fields default to empty text, 0 points, not secret and a count of 1.
        Card c = new Card(o.has("n") ? o.get("n").getAsString() : "",
                o.has("d") ? o.get("d").getAsString() : "",
                o.has("p") ? o.get("p").getAsInt() : 0,
                o.has("c") ? o.get("c").getAsString() : "",
                o.has("s") && o.get("s").getAsBoolean(),
                o.has("k") ? o.get("k").getAsInt() : 1);
        synchronized (QUEUE) {
            // Cards arriving while 8 are already waiting are dropped.
            if (QUEUE.size() < 8) {
                QUEUE.add(c);
            }
        }
    }

    /** Tier de l'entrée selon le poids en points. */
    private static Object[] tier(int pts) {
        // Thresholds are inclusive: 100 is Légendaire, 60 is Or, 24 is Bronze.
        if (pts >= 100) return new Object[]{"Légendaire", 0xFF8A2A};
        if (pts >= 50)  return new Object[]{"Or", 0xFFC94A};
        if (pts >= 25)  return new Object[]{"Argent", 0xC9D3DE};
        return new Object[]{"Bronze", 0xC98A55};
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        long now = System.currentTimeMillis();
        // A new card takes the current time as its start and plays the sound once.
        if (cur == null) {
            synchronized (QUEUE) {
                cur = QUEUE.poll();
            }
            if (cur == null) {
                return;
            }
            shownAt = now;
            FoxSounds.play("saga.completed");
        }
        long t = now - shownAt;
        // The finished card is cleared and nothing is drawn this frame; the next queued card
        // starts on the following frame.
        if (t > IN + HOLD + OUT) {
            cur = null;
            return;
        }
        // Eased progress rises 0 to 1 during IN, holds, then falls; at t=190
        // ease(0.5)=1-0.125=0.875.
        float slide = t < IN ? ease(t / (float) IN)
                : t < IN + HOLD ? 1f
                : 1f - ease((t - IN - HOLD) / (float) OUT);
        // The 1.4 factor gives full opacity once slide passes about 0.71, so the card is opaque
        // for most of its travel; near-invisible frames are skipped.
        float a = Mth.clamp(slide * 1.4f, 0f, 1f);
        if (a < 0.03f) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        // The pose is scaled by sc, so layout uses the unscaled width to centre the card.
        int vw = Math.round(g.guiWidth() / sc);

        Object[] tier = tier(cur.points());
        int tc = (int) tier[1];
        Object[] cat = CATS.getOrDefault(cur.cat(), new Object[]{"", 0xFFC94A});
        int cc = (int) cat[1];
        String name = cur.secret() && cur.count() <= 1 ? cur.name() : cur.name();

        int ih = 40;
        int textX = ih + 18;
        int textW = W - textX - 12;
        // Description lines are drawn at 0.82 scale, so the wrap width is widened to match: textW
        // is 236-58-12=166, wrapped at 202.
        List<FormattedCharSequence> desc = font.split(Component.literal(cur.desc()), Math.round(textW / 0.82f));
        if (desc.size() > 2) {
            desc = desc.subList(0, 2);
        }
        // Two description lines give 40+16+12=68; with none, the 62 minimum from the medallion
        // applies.
        int h = 40 + desc.size() * 8 + 12;
        h = Math.max(h, ih + 12 + 10);

        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        int x0 = vw / 2 - W / 2;
        // At slide 0 the card sits fully above the screen at -h-6; at slide 1 its top is at y=10.
        int y0 = Math.round(-h - 6 + (h + 16) * slide);
        int x1 = x0 + W, y1 = y0 + h;
        // The body stays slightly translucent (235) while text and medallion use full opacity.
        int A = Math.round(a * 235) << 24, A2 = Math.round(a * 255) << 24;

        // --- Chrome : corps à coins arrondis, halo par couches internes, contour et filet aux couleurs du tier ---
        round(g, x0, y0, x1, y1, 5, A | STONE);
        // Eight rectangles anchored at the top-left shrink by ninths, so their alphas (26 down to
        // 5 at full fade) stack into a glow strongest in that corner; the loop stops once the
        // faded alpha rounds to zero.
        for (int k = 0; k < 8; k++) {
            int ga = Math.round(a * (26 - k * 3));
            if (ga <= 0) break;
            round(g, x0 + 1, y0 + 1, x0 + 1 + (W - 2) * (8 - k) / 9, y0 + 1 + (h - 2) * (8 - k) / 9, 4, (ga << 24) | cc);
        }
        outline(g, x0, y0, x1, y1, 5, Math.round(a * 140) << 24 | tc);
        // A 1-pixel tier-coloured rule just below the body, inset 18 on each side.
        g.fill(x0 + 18, y1, x1 - 18, y1 + 1, Math.round(a * 90) << 24 | tc);

        // --- Médaillon + badge check ---
        int mx = x0 + 29, my = y0 + h / 2;
        disc(g, mx, my, 19, Math.round(a * 120) << 24 | tc);
        disc(g, mx, my, 17, A2 | tc);
        disc(g, mx, my, 15, A2 | mix(STONE_2, tc, 0.22f));
        disc(g, mx - 3, my - 4, 8, Math.round(a * 50) << 24 | tc);
        // Batched fills are flushed before setting the shader colour so the alpha applies only to
        // the icon; it is reset to opaque right after.
        g.flush();
        RenderSystem.setShaderColor(1, 1, 1, a);
        MapIcons.draw(g, cur.secret() ? "point_interet" : "leader", mx, my, 18);
        g.flush();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // The badge sits on the medallion's lower-right edge.
        disc(g, mx + 12, my + 12, 6, A2 | 0x1B1A21);
        disc(g, mx + 12, my + 12, 5, A2 | 0x3FBF6F);
        check(g, mx + 12, my + 12, A2 | 0x0B1A10);

        // --- Textes : titre → nom → description → pied points/tier/catégorie ---
        int ty = y0 + 9;
        String head = cur.count() > 1 ? cur.count() + " SUCCÈS DÉBLOQUÉS"
                : cur.secret() ? "SUCCÈS SECRET DÉBLOQUÉ" : "SUCCÈS DÉBLOQUÉ";
        small(g, font, WynxusStyle.wyn(head), x0 + textX, ty, 0.68f, A2 | tc);
        ty += 9;
        Component nm = WynxusStyle.wyn(name);
        // Shrinks the name only when it is wider than textW; Math.max avoids dividing by zero for
        // an empty name, and the line advance shrinks with it.
        float ns = Math.min(1f, (float) textW / Math.max(1, font.width(nm)));
        small(g, font, nm, x0 + textX, ty, ns, A2 | 0xF4F1EA);
        ty += Math.round(10 * ns) + 2;
        for (FormattedCharSequence l : desc) {
            g.pose().pushPose();
            g.pose().translate(x0 + textX, ty, 0f);
            g.pose().scale(0.82f, 0.82f, 1f);
            g.drawString(font, l, 0, 0, (Math.round(a * 160) << 24) | 0xFFFFFF, false);
            g.pose().popPose();
            ty += 8;
        }
        ty += 3;
        String pts = "+" + cur.points();
        int px = x0 + textX;
        small(g, font, WynxusStyle.wyn(pts), px, ty, 0.78f, A2 | tc);
        // Each footer piece advances x by its scaled width plus a 6-unit gap.
        px += Math.round(font.width(WynxusStyle.wyn(pts)) * 0.78f) + 6;
        small(g, font, Component.literal((String) tier[0]), px, ty + 1, 0.7f, Math.round(a * 170) << 24 | 0xFFFFFF);
        px += Math.round(font.width((String) tier[0]) * 0.7f) + 6;
        if (!((String) cat[0]).isEmpty()) {
            small(g, font, Component.literal("· " + cat[0]), px, ty + 1, 0.7f, Math.round(a * 220) << 24 | cc);
        }

        // --- Brillance glissante traversant la carte à l'arrivée (1 passe) ---
        long st = t - IN - 120;
        if (st > 0 && st < 700) {
            float f = st / 700f;
            int sx = x0 - 30 + Math.round((W + 60) * f);
            for (int i = 0; i < 14; i++) {
                int xx = sx + i;
                // Triangular profile: column 7 gets alpha a*22, fading to 0 at columns 0 and 14;
                // columns outside the card's inner 2-unit margin are skipped.
                int ia = Math.round(a * 22 * (1f - Math.abs(i - 7) / 7f));
                if (xx > x0 + 2 && xx < x1 - 2 && ia > 0) {
                    g.fill(xx, y0 + 1, xx + 1, y1 - 1, ia << 24 | 0xFFFFFF);
                }
            }
        }
        g.pose().popPose();
    }

    private static float ease(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Cubic ease-out: fast start, slow finish; input is clamped so out-of-range times return 0
        // or 1.
        return 1f - (float) Math.pow(1 - x, 3);
    }

    private static void small(GuiGraphics g, Font font, Component c, int x, int y, float s, int col) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(s, s, 1f);
        g.drawString(font, c, 0, 0, col, true);
        g.pose().popPose();
    }

    /**
     * Linear per-channel RGB blend; alpha is dropped, so callers OR it in afterwards.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16 & 0xFF) * (1 - t)) + ((b >> 16 & 0xFF) * t));
        int gg = Math.round(((a >> 8 & 0xFF) * (1 - t)) + ((b >> 8 & 0xFF) * t));
        int bb = Math.round(((a & 0xFF) * (1 - t)) + ((b & 0xFF) * t));
        return r << 16 | gg << 8 | bb;
    }

    private static void disc(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.5 slightly widens each row so small discs look round; a row spans 2*hw+1
            // pixels centred on cx.
            int hw = (int) Math.round(Math.sqrt((double) r * r - dy * dy + 0.5));
            g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }

    /** Coche pixel-perfect. */
    private static void check(GuiGraphics g, int cx, int cy, int col) {
        g.fill(cx - 3, cy, cx - 2, cy + 1, col);
        g.fill(cx - 2, cy + 1, cx - 1, cy + 2, col);
        g.fill(cx - 1, cy + 2, cx, cy + 3, col);
        g.fill(cx, cy + 1, cx + 1, cy + 2, col);
        g.fill(cx + 1, cy, cx + 2, cy + 1, col);
        g.fill(cx + 2, cy - 1, cx + 3, cy, col);
        g.fill(cx + 3, cy - 2, cx + 4, cy - 1, col);
    }

    /** Rectangle à coins arrondis (aplat simple si trop petit pour le rayon). */
    private static void round(GuiGraphics g, int x0, int y0, int x1, int y1, int r, int col) {
        // Too small for the radius, the shape falls back to a plain rectangle so corner rows
        // cannot overlap.
        if (x1 - x0 < r * 2 || y1 - y0 < r * 2) {
            g.fill(x0, y0, x1, y1, col);
            return;
        }
        g.fill(x0 + r, y0, x1 - r, y1, col);
        for (int dy = 0; dy < r; dy++) {
            // Inset of each corner row, measured at the row's centre; for r=5, dy=0 gives
            // sqrt(25-20.25)≈2.18, rounded to 2, so in=3.
            int in = r - (int) Math.round(Math.sqrt((double) r * r - (r - dy - 0.5) * (r - dy - 0.5)));
            g.fill(x0 + in, y0 + dy, x0 + r, y0 + dy + 1, col);
            g.fill(x1 - r, y0 + dy, x1 - in, y0 + dy + 1, col);
            g.fill(x0 + in, y1 - dy - 1, x0 + r, y1 - dy, col);
            g.fill(x1 - r, y1 - dy - 1, x1 - in, y1 - dy, col);
        }
        g.fill(x0, y0 + r, x0 + r, y1 - r, col);
        g.fill(x1 - r, y0 + r, x1, y1 - r, col);
    }

    /** Contour 1px à coins arrondis. */
    private static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int r, int col) {
        // The straight edges stop r from each corner, and the corners then draw one pixel per row
        // at the same inset round uses, so the outline follows the body's edge.
        g.fill(x0 + r, y0, x1 - r, y0 + 1, col);
        g.fill(x0 + r, y1 - 1, x1 - r, y1, col);
        g.fill(x0, y0 + r, x0 + 1, y1 - r, col);
        g.fill(x1 - 1, y0 + r, x1, y1 - r, col);
        for (int dy = 0; dy < r; dy++) {
            int in = r - (int) Math.round(Math.sqrt((double) r * r - (r - dy - 0.5) * (r - dy - 0.5)));
            g.fill(x0 + in, y0 + dy, x0 + in + 1, y0 + dy + 1, col);
            g.fill(x1 - in - 1, y0 + dy, x1 - in, y0 + dy + 1, col);
            g.fill(x0 + in, y1 - dy - 1, x0 + in + 1, y1 - dy, col);
            g.fill(x1 - in - 1, y1 - dy - 1, x1 - in, y1 - dy, col);
        }
    }
}
