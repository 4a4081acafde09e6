/*
 * Draws the mod's themed GUI pieces from a few pixel-fill primitives, all on the caller's
 * GuiGraphics. lerp blends ARGB colours and inset computes how far a row pulls in from each side
 * for a given corner radius. roundRect and roundBorder build filled and outlined rounded
 * rectangles from one-pixel-high fills using those two helpers. Panels, buttons, sliders, chips
 * and keycaps are layered from those two calls in a fixed back-to-front order. Text widgets push,
 * translate and scale the pose and always pop it again, so the caller's transform is left
 * unchanged.
 */
package com.dornetor.mod.client.screen.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shared "Wynxus" theme primitives: the display font, glassy round-rect panels
 * with luminous borders, a faceted gem, section headers, buttons, sliders and chips. */
public final class WynxusStyle {
    private WynxusStyle() {}

    public static final int ORANGE = 0xFFFE8C01;      // core accent
    public static final int ORANGE_DARK = 0xFFD25000;
    public static final int ORANGE_LIGHT = 0xFFFFAF05;
    public static final int WHITE = 0xFFF4F4F6;
    public static final int GREY = 0xFF9A9AA6;
    public static final int FAINT = 0xFF6E6D78;
    public static final int GOOD = 0xFF7BD88F;
    public static final int DANGER = 0xFFE5484D;

    /**
     * Translucent fill colours (alpha below FF) for panel glass, blended from top to bottom by
     * roundRect.
     */
    public static final int GLASS_TOP = 0xD826252D;
    public static final int GLASS_BOTTOM = 0xE0121116;

    /** The display font. */
    public static final ResourceLocation FONT =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "wynxus");

    /**
     * Wraps plain text in a literal component whose style uses FONT, so any drawString call
     * renders it in the display font.
     */
    public static Component wyn(String s) {
        return Component.literal(s).withStyle(st -> st.withFont(FONT));
    }

    // ---- color + rounding primitives --------------------------------------

    private static int lerp(int a, int b, float t) {
        // Blends all four 8-bit channels, alpha included, at shifts 0, 8, 16 and 24; the unsigned
        // shift keeps the alpha byte from sign-extending, and callers pass t in [0,1] so each
        // channel stays within 0–255.
        int r = 0;
        for (int sh = 0; sh <= 24; sh += 8) {
            int ca = (a >>> sh) & 0xFF;
            int cb = (b >>> sh) & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << sh;
        }
        return r;
    }

    /** Horizontal inset of row i (counted from the nearer edge) for corner radius r. */
    private static int inset(int i, int r) {
        // Rows at or below the radius are not indented; other rows sample the circle at the pixel
        // centre (d = r - i - 0.5). For example, r=7 and i=0 give d=6.5, sqrt(49-42.25)≈2.60, so
        // the inset is round(4.40)=4; i=6 gives about 0.02, so 0.
        if (i >= r) return 0;
        double d = r - i - 0.5;
        return (int) Math.round(r - Math.sqrt(Math.max(0.0, r * r - d * d)));
    }

    /** Filled rounded rect with a vertical gradient. */
    public static void roundRect(GuiGraphics g, int x0, int y0, int x1, int y1, int r,
                                 int top, int bottom) {
        // h is at least 1 so the gradient divisor is never zero; t reaches (h-1)/h on the last
        // row, so the bottom colour is approached but never fully reached.
        int h = Math.max(1, y1 - y0);
        // Clamps the radius to half the shorter side, so the two corner curves of a small rect
        // cannot overlap.
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) / 2);
        for (int y = y0; y < y1; y++) {
            // i is the distance to the nearer horizontal edge, so top and bottom corners mirror
            // each other.
            int i = Math.min(y - y0, y1 - 1 - y);
            int in = inset(i, r);
            g.fill(x0 + in, y, x1 - in, y + 1, lerp(top, bottom, (float) (y - y0) / h));
        }
    }

    /** 1px rounded border along the rect's outline. */
    public static void roundBorder(GuiGraphics g, int x0, int y0, int x1, int y1, int r,
                                   int top, int bottom) {
        int h = Math.max(1, y1 - y0);
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) / 2);
        // prev starts at the top row's inset so the first middle row joins up with the top edge.
        int prev = inset(0, r);
        for (int y = y0; y < y1; y++) {
            int i = Math.min(y - y0, y1 - 1 - y);
            int in = inset(i, r);
            int c = lerp(top, bottom, (float) (y - y0) / h);
            // The top and bottom rows are drawn across their full inset width to close the
            // outline.
            if (y == y0 || y == y1 - 1) {
                g.fill(x0 + in, y, x1 - in, y + 1, c);
            } else {
                // Each side spans from the smaller to the larger of this row's and the previous
                // row's inset, plus one pixel, so steep steps in the curve stay connected with no
                // gaps.
                int a = Math.min(in, prev), b = Math.max(in, prev) + 1;
                g.fill(x0 + a, y, x0 + b, y + 1, c);
                g.fill(x1 - b, y, x1 - a, y + 1, c);
            }
            prev = in;
        }
    }

    // ---- layout pieces ------------------------------------------------------

    /** Glassy panel: rounded dark vertical-gradient fill + luminous gradient border. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // soft shadow
        roundRect(g, x - 1, y - 1, x + w + 1, y + h + 1, 8, 0x50000000, 0x70000000);
        // rounded vertical-gradient glass
        roundRect(g, x, y, x + w, y + h, 7, GLASS_TOP, GLASS_BOTTOM);
        // subtle top highlight
        g.fillGradient(x + 6, y + 2, x + w - 6, y + 30, 0x2CFE8C01, 0x00FE8C01);
        // luminous gradient border
        roundBorder(g, x, y, x + w, y + h, 7, ORANGE_LIGHT, ORANGE_DARK);
    }

    /** Faceted gem ("cut" rhombus) centered at (cx,cy) with half-size s. */
    public static void gem(GuiGraphics g, int cx, int cy, int s) {
        // Outer white rhombus: row width shrinks with distance from the centre row, scaled by
        // 0.62, so the shape is taller than wide; s=6 gives a centre half-width of round(3.72)=4,
        // which is 9 pixels.
        for (int i = -s; i <= s; i++) {
            int half = Math.round((s - Math.abs(i)) * 0.62f);
            g.fill(cx - half, cy + i, cx + half + 1, cy + i + 1, WHITE);
        }
        // The inner facet is at least 1 so tiny gems still show a coloured core; rows above the
        // centre use the lighter orange.
        int k = Math.max(1, Math.round(s * 0.55f));
        for (int i = -k; i <= k; i++) {
            int half = Math.round((k - Math.abs(i)) * 0.45f);
            g.fill(cx - half, cy + i, cx + half + 1, cy + i + 1,
                    i < 0 ? ORANGE_LIGHT : ORANGE);
        }
    }

    /** Section header: a faceted accent gem, a large title in the Wynxus font,
     * a small orange sub-line, and a fading gradient rule. Returns the y just
     * under the rule. */
    public static int header(GuiGraphics g, Font font, int x, int y, int w, String title, String sub, float scale) {
        // faceted accent gem at the title's left edge
        gem(g, x + 16, y + 14, 6);
        // large title
        g.pose().pushPose();
        // Lifts the title by 4 scaled units so the enlarged text sits roughly centred on the gem
        // at y+14.
        g.pose().translate(x + 28, y + 14 - 4.0f * scale, 0);
        g.pose().scale(scale, scale, 1);
        g.drawString(font, wyn(title), 0, 0, WHITE, false);
        g.pose().popPose();
        // optional small orange sub-line
        if (sub != null) {
            // The sub-line starts after the title's width measured after scaling, plus a 4-pixel
            // gap (x+32 versus x+28).
            int tw = Math.round(font.width(wyn(title)) * scale);
            g.pose().pushPose();
            g.pose().translate(x + 32 + tw, y + 14 - 2.5f, 0);
            g.pose().scale(0.7f, 0.7f, 1);
            g.drawString(font, wyn(sub), 0, 0, ORANGE, false);
            g.pose().popPose();
        }
        // gradient rule fading toward the right
        int ly = y + 26;
        // The rule spans w-24 pixels starting 12 in; when w is 24 or less the loop never runs, so
        // the division below is never by zero.
        for (int i = 0; i < w - 24; i++) {
            float t = (float) i / (w - 24);
            g.fill(x + 12 + i, ly, x + 13 + i, ly + 1, lerp(0x90FE8C01, 0x00FE8C01, t));
        }
        // y+27, one row below the rule.
        return ly + 1;
    }

    /** Small orange section label. */
    public static void label(GuiGraphics g, Font font, String s, int x, int y) {
        // Text is drawn at 0.7 scale around the translated origin, so x and y stay in unscaled
        // screen pixels.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.7f, 0.7f, 1);
        g.drawString(font, wyn(s), 0, 0, ORANGE, false);
        g.pose().popPose();
    }

    /** Thin line, brightest in the middle and fading to both ends. */
    public static void separator(GuiGraphics g, int x, int y, int w) {
        for (int i = 0; i < w; i++) {
            // t is 0 at the middle and rises toward 1 at both ends, so the alpha fades outward; a
            // zero width draws nothing.
            float t = Math.abs((float) i / w - 0.5f) * 2;
            g.fill(x + i, y, x + i + 1, y + 1, lerp(0x40FFFFFF, 0x00FFFFFF, t));
        }
    }

    /** Rounded button. style 0 = ghost, 1 = solid (primary), 2 = danger. */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              String label, int style, boolean hover, boolean left) {
        // The radius is capped at half the height so short buttons still have a valid corner.
        int r = Math.min(5, h / 2);
        int textColor;
        // Any style other than 1 or 2 falls through to the ghost look.
        if (style == 1) { // solid orange primary, bright hover
            // The solid button is drawn column by column for a left-to-right gradient; each column
            // is shortened by the corner inset of its nearer side edge.
            for (int i = 0; i < w; i++) {
                float t = (float) i / Math.max(1, w - 1);
                int c = lerp(hover ? ORANGE : ORANGE_DARK,
                        hover ? 0xFFFFC850 : ORANGE_LIGHT, t);
                int in = Math.max(inset(Math.min(i, w - 1 - i), r), 0);
                g.fill(x + i, y + in, x + i + 1, y + h - in, c);
            }
            textColor = 0xFF141318;
        } else {
            // Ghost and danger buttons are a flat translucent fill, and the tint is stronger on
            // hover.
            int tint = style == 2 ? (hover ? 0x40E5484D : 0x18E5484D)
                    : (hover ? 0x34FE8C01 : 0x14FFFFFF);
            roundRect(g, x, y, x + w, y + h, r, tint, tint);
            int bc = style == 2 ? (hover ? DANGER : 0x60E5484D)
                    : (hover ? ORANGE_LIGHT : 0x40FFFFFF);
            roundBorder(g, x, y, x + w, y + h, r, bc, style == 2 ? bc : (hover ? ORANGE_DARK : 0x28FFFFFF));
            textColor = style == 2 ? (hover ? 0xFFFF8A8A : 0xFFE89A9A)
                    : (hover ? 0xFFFFFFFF : WHITE);
        }
        // Centres an 8-pixel text line vertically in the button.
        int ty = y + (h - 8) / 2;
        if (left) {
            // Left-aligned labels get a small gem marker, larger on hover, but only on non-solid
            // buttons; the text starts 20 pixels in either way.
            if (style != 1) gem(g, x + 10, ty + 3, hover ? 3 : 2);
            g.drawString(font, label, x + 20, ty, textColor, false);
        } else {
            g.drawString(font, label, x + (w - font.width(label)) / 2, ty, textColor, false);
        }
    }

    /** Tooltip-style key hint: "label" + a glassy rounded keycap. Returns width. */
    public static int keyHint(GuiGraphics g, Font font, int x, int y, String key, String what,
                              boolean draw) {
        // The keycap is 4 pixels wider than the key text on each side.
        int kw = font.width(key) + 8;
        int ww = font.width(what);
        if (draw) {
            g.drawString(font, what, x, y + 2, GREY, false);
            int kx = x + ww + 5;
            roundRect(g, kx, y, kx + kw, y + 12, 3, 0x22FFFFFF, 0x10FFFFFF);
            roundBorder(g, kx, y, kx + kw, y + 12, 3, 0x70FFAF05, 0x70D25000);
            g.drawString(font, key, kx + 4, y + 2, WHITE, false);
        }
        // The width is returned even when draw is false, so callers can measure a hint before
        // placing it.
        return ww + 5 + kw;
    }

    /** Slim gradient track + rounded thumb for slider widgets. */
    public static void slider(GuiGraphics g, int x0, int x1, int y, float v) {
        // Full-length dim track, drawn first so the filled part and the thumb cover it.
        roundRect(g, x0, y, x1, y + 4, 2, 0x26FFFFFF, 0x26FFFFFF);
        // v is used as a 0–1 fraction; x0=0, x1=100 and v=0.25 put the thumb at x=25.
        int kx = x0 + Math.round((x1 - x0) * v);
        // Fill colours come from the whole track length, so a given pixel keeps its colour as v
        // changes.
        for (int i = x0; i < kx; i++) {
            int c = lerp(ORANGE_DARK, ORANGE_LIGHT, (float) (i - x0) / Math.max(1, x1 - x0));
            g.fill(i, y, i + 1, y + 4, c);
        }
        // The thumb is 8 wide and 10 tall, centred on kx and extending 3 pixels above and below
        // the track.
        roundRect(g, kx - 4, y - 3, kx + 4, y + 7, 4, 0xFFFFFFFF, 0xFFDADAE0);
        roundBorder(g, kx - 4, y - 3, kx + 4, y + 7, 4, ORANGE_LIGHT, ORANGE_DARK);
    }

    /** Toggle chip, right-aligned at xr: glassy, orange border + tint when active.
     * Returns the chip's width. */
    public static int chip(GuiGraphics g, Font font, String s, int xr, int y, boolean on) {
        // 5 pixels of padding on each side of the text; the chip extends leftward from xr.
        int w = font.width(s) + 10;
        roundRect(g, xr - w, y - 2, xr, y + 10, 5,
                on ? 0x34FE8C01 : 0x18FFFFFF, on ? 0x24FE8C01 : 0x10FFFFFF);
        roundBorder(g, xr - w, y - 2, xr, y + 10, 5,
                on ? 0xC0FFAF05 : 0x30FFFFFF,
                on ? 0xC0D25000 : 0x20FFFFFF);
        g.drawString(font, s, xr - w + 5, y, on ? ORANGE_LIGHT : WHITE, false);
        // Callers can subtract this from xr to place the next chip to the left.
        return w;
    }
}
