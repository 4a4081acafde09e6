/*
 * Draws the kit pieces of the spell base, the hotbar key caps and the title plates, sizing each
 * from its source dimensions. Every drawing method calls g.flush() before it draws a kit image.
 * socle() and soclePad() share the same factor, (s+2)/77, which maps SOCLE_CASE's 77-pixel source
 * onto a tile drawn at s+2. Before it measures a key label, key() turns it into a digit with
 * digit().
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.kit.Kit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Pièces du kit « socle » pour le HUD : cases, socle de sortilèges, touches et
 * plaquettes d'intitulé.
 */
public final class HudTiles {
	public static final int BRONZE = 0xFFB07A42;
	public static final int BRONZE_DARK = 0xFF5A3A22;
	public static final int BRONZE_LIGHT = 0xFFE0A866;

	private HudTiles() {}

	// Pièces du kit : chemin, taille de la source et bords de 9-slice.
	private static final Kit.Piece CASE = new Kit.Piece("v5/case", 105, 105, 0, 0, 0, 0);
	private static final Kit.Piece SOCLE_CASE = new Kit.Piece("v5/socle_case", 77, 77, 0, 0, 0, 0);
	private static final Kit.Piece SOCLE = new Kit.Piece("v5/socle_bande", 457, 111, 28, 0, 28, 0);
	private static final Kit.Piece SOCLE_GEM = new Kit.Piece("v5/socle_gemme", 141, 29, 0, 0, 0, 0);
	private static final Kit.Piece KEY = new Kit.Piece("v5/touche", 57, 56, 16, 0, 16, 0);
	private static final Kit.Piece KEY_WIDE = new Kit.Piece("v5/touche_large", 88, 53, 16, 0, 16, 0);
	private static final Kit.Piece MOUSE_RIGHT = new Kit.Piece("v5/souris_droite", 67, 93, 0, 0, 0, 0);
	private static final Kit.Piece PLATE = new Kit.Piece("v5/plaquette", 112, 42, 16, 0, 16, 0);

	/** Hauteur d'une touche. */
	public static final int KEY_H = 8;

	// ---- Cases ---------------------------------------------------------------
	/** Case entière, avec un liseré d'accent en pied si accent != 0. */
	public static void tile(GuiGraphics g, int x, int y, int s, int accent) {
		g.flush();
		Kit.image(g, CASE, x, y, s, s);
		// One-pixel accent line, inset 3 px from the sides and 2 px above the bottom edge; accent
		// 0 means none.
		if (accent != 0) g.fill(x + 3, y + s - 3, x + s - 3, y + s - 2, accent);
	}

	/** Fond d'un sortilège : le cadre « socle » de la case, légèrement agrandi. */
	public static void spellTile(GuiGraphics g, int x, int y, int s) {
		g.flush();
		// Drawn at s+2, which is why socle() and soclePad() use (s+2)/77 as their scale.
		Kit.image(g, SOCLE_CASE, x - 1, y - 1, s + 2, s + 2);
	}

	// ---- Socle des sortilèges : bande + gemme --------------------------------

	/** Socle de largeur w partant de x0, dimensionné sur une case s, gemme centrée au-dessus. */
	public static void socle(GuiGraphics g, int x0, int y, int w, int s) {
		g.flush();
		// Source lengths are multiplied by k. For s=20, k=22/77≈0.286, so the band is
		// round(31.7)=32 tall and starts round(4.29)+1=5 px above y. The gem is 40×8 and sits 6 px
		// above the band.
		float k = (s + 2) / 77f; // échelle rapportée au cadre de la case
		int top = y - 1 - Math.round(15f * k);
		int h = Math.round(111f * k);
		Kit.nine(g, SOCLE, x0, top, w, h, k);
		int gw = Math.round(141f * k);
		int gh = Math.round(29f * k);
		Kit.image(g, SOCLE_GEM, x0 + w / 2 - gw / 2, top - Math.round(20f * k), gw, gh);
	}

	/** Retrait latéral du socle pour une case s : son bord de 9-slice mis à l'échelle. */
	public static int soclePad(int s) {
		// The 28-pixel 9-slice edge of SOCLE scaled by the same k, plus one. For s=20 that is
		// round(8.0)+1 = 9.
		return Math.round(28 * (s + 2) / 77f) + 1;
	}

	// ---- Touche (hotbar) -----------------------------------------------------

	/**
	 * Touche de hauteur KEY_H centrée en cx, élargie selon le texte, gravure
	 * dorée dessus ; sans libellé, la silhouette du bouton droit de la souris.
	 */
	public static void key(GuiGraphics g, Font font, String label, int cx, int y) {
		label = digit(label);
		// Texte réduit pour tenir dans la touche.
		final float sc = 0.62f;
		int tw = Math.round(font.width(label) * sc);
		int h = KEY_H;
		int x0 = cx;
		g.flush();
		// An empty label, including a null one that digit() returned as "", draws the mouse icon
		// instead of a key. Its height is 10 and its width round(10·67/93)=7, with its bottom on
		// the key's bottom edge.
		if (label.isEmpty()) { // touche droite de la souris
			int mh = 10;
			int mw = Math.round(mh * 67f / 93f);
			Kit.image(g, MOUSE_RIGHT, cx - mw / 2, y + h - mh, mw, mh);
			return;
		}
		// Gabarit carré si le texte tient, sinon touche large. Largeurs paires =
		// milieu centré au pixel près.
		int w = Math.max(h, tw + 4);
		Kit.Piece kp = (w <= h + 1) ? KEY : KEY_WIDE;
		if (kp == KEY) w = h;
		// Odd widths are bumped to even so cx − w/2 centres the key exactly.
		if (w % 2 == 1) w++;
		Kit.nine(g, kp, cx - w / 2, y, w, h, 0.6f * h / kp.h());
		g.pose().pushPose();
		// The 8f here is the hard-coded key height. At sc=0.62 the text is lowered by
		// (8−4.34)/2≈1.83 so the shrunk glyphs sit vertically centred.
		g.pose().translate(cx - font.width(label) * sc / 2f, y + (8f - 7f * sc) / 2f, 0f);
		g.pose().scale(sc, sc, 1f);
		g.drawString(font, label, 0, 0, 0xFFFFD98A, true);
		g.pose().popPose();
	}

	/** Les touches 1..9 rendent leur chiffre physique sous AZERTY sans Maj. */
	public static String digit(String s) {
		if (s == null) return "";
		// Trimmed input is looked up against the unshifted AZERTY number-row characters; anything
		// else comes back trimmed and unchanged.
		return switch (s.trim()) {
			case "&" -> "1"; case "é", "É" -> "2"; case "\"" -> "3"; case "'" -> "4";
			case "(" -> "5"; case "-" -> "6"; case "è", "È" -> "7"; case "_" -> "8";
			case "ç", "Ç" -> "9"; case "à", "À" -> "0";
			default -> s.trim();
		};
	}

	// ---- Plaquette d'intitulé -------------------------------------------------

	/**
	 * Intitulé centré en cx sur une plaquette en 9-slice, texte à l'échelle sc.
	 * Retourne la hauteur dessinée.
	 */
	public static int label(GuiGraphics g, Font font, String text, int cx, int y, int color, float sc) {
		int tw = Math.round(font.width(text) * sc);
		// Width is at least 10. The plate is then drawn 1 px wider on each side than w.
		int w = Math.max(10, tw + 5);
		// For sc=0.8, h = round(7.2)+2 = 9. The plate's scale argument is h over PLATE's source
		// height of 42.
		int h = Math.round(9f * sc) + 2;
		int x = cx - w / 2;
		g.flush();
		Kit.nine(g, PLATE, x - 1, y, w + 2, h, h / (float) PLATE.h());
		g.pose().pushPose();
		g.pose().translate(cx - tw / 2f, y + 1.5f, 0f);
		g.pose().scale(sc, sc, 1f);
		g.drawString(font, text, 0, 0, color, true);
		g.pose().popPose();
		// The height is returned so callers can stack several labels.
		return h;
	}
}
