/*
 * Shared drawing helpers for full-page menus: an animated fog backdrop, panels, a title banner
 * with a chip, a spotlight and pedestal, stat cards and scaled text. Everything is static and
 * draws straight into the GuiGraphics. The only state is the suppressBackdrop flag, which any
 * caller can set to turn off backdrop. Shapes are built from 1 px fill rows. Titles use the font
 * applied by wyn.
 */
package com.dornetor.mod.client.screen.widget;

import com.dornetor.mod.client.mining.HoloDraw;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PageStyle {
	public static final int GOLD = 0xFFF5BF7A, GOLD_BRIGHT = 0xFFFFD98A, TEXT = 0xFFE6E9EF,
			BODY = 0xFFC9CFDA, DIM = 0xFFA0A8B8, FAINT = 0xFF5C6370, LOCK = 0xFF3A4150, DIVIDER = 0x40F5BF7A;
	private static final ResourceLocation FOG_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/map_fog.png");
	private static final float FOG_SPEED = 1.5F;
	/**
	 * Global and mutable: while set, every backdrop call draws nothing, including the tint.
	 */
	public static boolean suppressBackdrop;

	private PageStyle() {
	}

	public static void backdrop(GuiGraphics g, int x, int y, int w, int h) {
		if (suppressBackdrop)
			return;
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// The fog scrolls 1.5 px per second. Taking the time modulo 640 s (960 px, three texture
		// widths) keeps the value small enough for float precision without a seam, and modulo 320
		// wraps it to the texture width.
		float drift = (float) (System.currentTimeMillis() % 640_000L / 1000.0 * FOG_SPEED);
		g.blit(FOG_TEX, x, y, 0, drift % 320f, 0, w, h, 320, 320);
		RenderSystem.disableBlend();
		// Blending is enabled only for the fog blit. The dark gradient is then laid over it,
		// darker at the bottom.
		g.fillGradient(x, y, x + w, y + h, 0x70060A12, 0xB0060A12);
	}

	public static void column(GuiGraphics g, int x, int y, int w, int h, boolean lineOnRight) {
		g.fill(x, y, x + w, y + h, 0x900A0E16);
		int lx = lineOnRight ? x + w - 1 : x;
		g.fill(lx, y, lx + 1, y + h, 0x60F5BF7A);
	}

	public static int banner(GuiGraphics g, Font font, int x, int y, int w, String chip, int chipCol, String title,
			float titleScale) {
		// Height grows with the title scale: scale 1.5 gives 14 + 15 + 6 = 35. The returned height
		// lets callers place content below.
		int h = 14 + Math.round(10 * titleScale) + 6;
		g.fillGradient(x, y, x + w, y + h, 0xD0101622, 0xD0202A3C);
		g.fill(x, y, x + w, y + 1, 0xA0F5BF7A);
		g.fill(x, y + h - 1, x + w, y + h, 0xA0F5BF7A);
		int cx = x + w / 2;
		// A small downward pointer under the bottom edge, with rows 9, 7, 5 and 3 px wide.
		for (int i = 0; i < 4; i++)
			g.fill(cx - 4 + i, y + h + i, cx + 5 - i, y + h + i + 1, 0xA0F5BF7A);
		int chipW = font.width(wyn(chip)) + 26, chipH = 13;
		// The chip is centred on the banner's top edge, half above it.
		int chipX = cx - chipW / 2, chipY = y - chipH / 2;
		CustomButton.roundedFill(g, chipX, chipY, chipW, chipH, 0xFF151B28);
		CustomButton.roundedStroke(g, chipX, chipY, chipW, chipH, 0xC0F5BF7A);
		diamond(g, chipX + 9, chipY + chipH / 2, 3, chipCol);
		// A dark radius-1 diamond over the coloured radius-3 one leaves a hollow marker.
		diamond(g, chipX + 9, chipY + chipH / 2, 1, 0xFF151B28);
		g.drawString(font, wyn(chip), chipX + 17, chipY + 3, chipCol, false);
		titleCentered(g, font, title, cx, y + 12, titleScale, GOLD_BRIGHT, true);
		return h;
	}

	public static net.minecraft.network.chat.Component wyn(String s) {
		return net.minecraft.network.chat.Component.literal(s).withStyle(st -> st.withFont(HoloDraw.WYNXUS));
	}

	public static void titleCentered(GuiGraphics g, Font font, String s, int cx, int y, float sc, int col,
			boolean shadow) {
		var c = wyn(s);
		g.pose().pushPose();
		g.pose().translate(cx - font.width(c) * sc / 2f, y, 0);
		g.pose().scale(sc, sc, 1);
		g.drawString(font, c, 0, 0, col, shadow);
		g.pose().popPose();
	}

	/**
	 * Six translucent trapezoids widen toward the floor and stack, so the centre is brightest.
	 * Layer 0 runs from a half-width of 10 to 26 over 24 strips. Alpha falls by 2 per layer from
	 * 12. Within a layer, each strip's alpha rises from 35% at the top to full strength at the
	 * floor.
	 */
	public static void spotlight(GuiGraphics g, int cx, int top, int floor) {
		for (int i = 0; i < 6; i++) {
			int halfTop = 10 + i * 6, halfBottom = 26 + i * 12;
			int alpha = 12 - i * 2;
			if (alpha <= 0)
				break;
			int steps = 24;
			for (int s = 0; s < steps; s++) {
				float t0 = (float) s / steps, t1 = (float) (s + 1) / steps;
				int y0 = Math.round(top + (floor - top) * t0), y1 = Math.round(top + (floor - top) * t1);
				int hw = Math.round(halfTop + (halfBottom - halfTop) * t0);
				int shade = Math.round(alpha * (0.35f + 0.65f * t0));
				g.fill(cx - hw, y0, cx + hw, y1, (shade << 24) | 0xF5BF7A);
			}
		}
	}

	/**
	 * Layers are drawn from back to front: a shadow 3 px lower, the body, a lighter top, a gold
	 * rim, an inner ring, then gold diamonds on the left, right and front edges.
	 */
	public static void pedestal(GuiGraphics g, int cx, int floor, int rx, int ry) {
		ellipse(g, cx, floor + 3, rx + 6, ry + 3, 0x60000000);
		ellipse(g, cx, floor, rx, ry, 0xE0101622);
		ellipse(g, cx, floor - 1, rx - 6, Math.max(1, ry - 2), 0xC01D2639);
		ellipseRing(g, cx, floor, rx, ry, 0xA0F5BF7A);
		ellipseRing(g, cx, floor - 1, rx - 10, Math.max(1, ry - 3), DIVIDER);
		diamond(g, cx - rx, floor, 2, GOLD);
		diamond(g, cx + rx, floor, 2, GOLD);
		diamond(g, cx, floor + ry, 2, GOLD);
	}

	public static void ellipse(GuiGraphics g, int cx, int cy, int rx, int ry, int col) {
		for (int dy = -ry; dy <= ry; dy++) {
			// Each row's half-width is rx·√(1 − dy²/ry²). For rx 20, ry 4, dy 2 that is 17.32,
			// rounded to 17, and the fill spans 2·17 + 1 px.
			int hw = (int) Math.round(rx * Math.sqrt(1.0 - (double) (dy * dy) / (ry * ry)));
			g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
		}
	}

	public static void ellipseRing(GuiGraphics g, int cx, int cy, int rx, int ry, int col) {
		int prev = -1;
		for (int dy = -ry; dy <= ry; dy++) {
			int hw = (int) Math.round(rx * Math.sqrt(1.0 - (double) (dy * dy) / (ry * ry)));
			// Only the edge pixels are drawn. Each span covers the change in half-width from the
			// previous row, so steep parts stay connected: for rx 20, ry 4, row −4 has width 0 and
			// row −3 has width 13, so that row gets a 13 px span.
			int span = prev < 0 ? 1 : Math.max(1, Math.abs(hw - prev));
			g.fill(cx - hw, cy + dy, cx - hw + span, cy + dy + 1, col);
			g.fill(cx + hw - span + 1, cy + dy, cx + hw + 1, cy + dy + 1, col);
			prev = hw;
		}
	}

	public static void statCard(GuiGraphics g, Font font, int x, int y, int w, int h, String label, String value,
			String sub, int col) {
		g.fill(x, y, x + w, y + h, 0xC00E131E);
		g.renderOutline(x, y, w, h, 0x40F5BF7A);
		// The top stripe takes the card colour's RGB with a fixed 0xC0 alpha.
		g.fill(x, y, x + w, y + 1, col & 0xFFFFFF | 0xC0000000);
		smallCentered(g, font, label, x + w / 2, y + 4, 0xFFA0A8B8);
		// The value's scale is capped at 1.25, or 1 when a subtitle needs room. It also shrinks to
		// fit w − 6: w 60 with a value 70 px wide gives 0.77.
		float sc = Math.min(sub == null ? 1.25f : 1f, (w - 6) / (float) Math.max(1, font.width(value)));
		scaledCentered(g, font, value, x + w / 2, sub == null ? y + h / 2 : y + 11, sc, col, true);
		if (sub != null)
			smallCentered(g, font, sub, x + w / 2, y + 20, 0xFF5C6370);
	}

	public static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
		for (int dy = -r; dy <= r; dy++) {
			// Row width 2·(r − |dy|) + 1, so r 3 gives 1, 3, 5, 7, 5, 3, 1.
			int hw = r - Math.abs(dy);
			g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
		}
	}

	public static void small(GuiGraphics g, Font font, String s, int x, int y, int col) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(0.75F, 0.75F, 1);
		g.drawString(font, s, 0, 0, col, false);
		g.pose().popPose();
	}

	public static void smallCentered(GuiGraphics g, Font font, String s, int cx, int y, int col) {
		// Centres using half the width at 0.75 scale, to match small.
		small(g, font, s, cx - Math.round(font.width(s) * 0.75F / 2), y, col);
	}

	public static void scaledCentered(GuiGraphics g, Font font, String s, int cx, int y, float sc, int col,
			boolean shadow) {
		g.pose().pushPose();
		g.pose().translate(cx - font.width(s) * sc / 2f, y, 0);
		g.pose().scale(sc, sc, 1);
		g.drawString(font, s, 0, 0, col, shadow);
		g.pose().popPose();
	}
}
