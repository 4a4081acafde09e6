/*
 * Draws keyboard and mouse prompts such as a label followed by a key cap. keyWidth, width and draw
 * all use the same size rules, so callers can measure a hint before drawing it. mouse() turns
 * certain uppercase labels into mouse images. Every other string is drawn as text on a key cap
 * sized to the text.
 */
package com.dornetor.mod.client.screen.widget;

import com.dornetor.mod.client.kit.Kit;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class KeyHint {
	public static final int KEY_H = 11;
	private static final int KEY_FILL = 0xFFD8DCE4;
	private static final int KEY_EDGE = 0xFF8A93A3;
	private static final int KEY_TEXT = 0xFF151B28;
	private static final int LABEL_COL = 0xFFC9CFDA;

	private KeyHint() {
	}

	public static String keyName(KeyMapping key) {
		return key.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
	}

	private static final Kit.Piece K_KEY = new Kit.Piece("v5/touche", 57, 56, 16, 0, 16, 0);
	private static final Kit.Piece K_WIDE = new Kit.Piece("v5/touche_large", 88, 53, 16, 0, 16, 0);
	private static final Kit.Piece K_SPACE = new Kit.Piece("v5/touche_espace", 151, 53, 20, 0, 20, 0);

	/**
	 * Matching is case-insensitive because the key is uppercased first. null means the string is
	 * drawn as a keyboard key.
	 */
	private static Kit.Piece mouse(String key) {
		return switch (key.toUpperCase(Locale.ROOT)) {
		case "CLIC GAUCHE", "CLIC" -> new Kit.Piece("v5/souris_gauche", 67, 93, 0, 0, 0, 0);
		case "CLIC DROIT" -> new Kit.Piece("v5/souris_droite", 67, 93, 0, 0, 0, 0);
		case "MOLETTE", "DÉFILER" -> new Kit.Piece("v5/souris_molette", 74, 99, 0, 0, 0, 0);
		case "CLIC GAUCHE + GLISSER", "GLISSER", "DÉPLACER" -> new Kit.Piece("v5/souris_deplacer", 74, 99, 0, 0, 0, 0);
		default -> null;
		};
	}

	public static int keyWidth(Font font, String key) {
		Kit.Piece m = mouse(key);
		// Mouse images are 14 px tall, with width kept to the image's aspect: 67×93 gives round(14
		// × 67 / 93) = 10.
		if (m != null)
			return Math.round((float) (14 * m.w()) / m.h());
		if (key.equalsIgnoreCase("ESPACE"))
			return Math.max(33, Math.round(font.width(key) * 0.7F) + 10);
		// Caps fit text drawn at 0.7 scale plus 7 px of margin, with an 11 px minimum. Text 6 px
		// wide gives round(4.2) + 7 = 11.
		return Math.max(11, Math.round(font.width(key) * 0.7F) + 7);
	}

	public static int key(GuiGraphics g, Font font, int x, int y, String key, int alpha) {
		int w = keyWidth(font, key);
		// Flushes pending batched draws before the key art is blitted.
		g.flush();
		Kit.Piece m = mouse(key);
		if (m != null) {
			// Mouse images start 2 px above y and are 14 px tall, so they stand out past the 11 px
			// key row.
			Kit.image(g, m, x, y - 2, w, 14);
			return w;
		}
		// Caps up to 12 px use the square piece and wider ones use the wide piece. "ESPACE" always
		// uses the space bar piece.
		Kit.Piece p = key.equalsIgnoreCase("ESPACE") ? K_SPACE : w <= 12 ? K_KEY : K_WIDE;
		Kit.nine(g, p, x, y, w, KEY_H, 6.6000004F / p.h());
		float sc = 0.7F;
		g.pose().pushPose();
		g.pose().translate(x + (w - font.width(key) * sc) / 2f, y + (KEY_H - 7 * sc) / 2f, 0);
		g.pose().scale(sc, sc, 1);
		g.drawString(font, key, 0, 0, withAlpha(0xFFFFD98A, alpha), true);
		g.pose().popPose();
		return w;
	}

	public static void keyBox(GuiGraphics g, int x, int y, int w, int alpha) {
		// Two overlapping fills leave the four corner pixels empty, which rounds the box. The
		// bottom 2 rows are redrawn in the darker edge colour.
		g.fill(x + 1, y, x + w - 1, y + KEY_H, withAlpha(KEY_FILL, alpha));
		g.fill(x, y + 1, x + w, y + KEY_H - 1, withAlpha(KEY_FILL, alpha));
		g.fill(x + 1, y + KEY_H - 2, x + w - 1, y + KEY_H, withAlpha(KEY_EDGE, alpha));
	}

	public static int width(Font font, String label, String key) {
		// Adds the label plus a 5 px gap, matching the advance in draw. An empty label adds
		// nothing.
		return (label.isEmpty() ? 0 : font.width(label) + 5) + keyWidth(font, key);
	}

	public static int draw(GuiGraphics g, Font font, int x, int y, String label, String key) {
		return draw(g, font, x, y, label, key, 255);
	}

	public static int draw(GuiGraphics g, Font font, int x, int y, String label, String key, int alpha) {
		int cx = x;
		if (!label.isEmpty()) {
			g.drawString(font, label, cx, y + 2, withAlpha(LABEL_COL, alpha), true);
			cx += font.width(label) + 5;
		}
		cx += key(g, font, cx, y, key, alpha);
		return cx - x;
	}

	private static int withAlpha(int argb, int alpha) {
		int base = argb >>> 24 & 0xFF;
		// Scales the colour's own alpha by alpha/255, clamped to 0..255. 0xFF with alpha 128 gives
		// 0x80.
		return (base * Math.max(0, Math.min(255, alpha)) / 255) << 24 | (argb & 0xFFFFFF);
	}
}
