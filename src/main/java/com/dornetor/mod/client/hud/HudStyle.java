/*
 * Shared drawing helpers for the HUD: a gold colour palette, three-slice gauge rendering from
 * 800×30 bar sprites, and flat framed panels, plates and slots drawn as filled rectangles or kit
 * images. bar() builds on slice3(), which turns blending on and always turns it off again in a
 * finally block. bar() also sets the shader colour and a scissor rectangle and restores both
 * before it returns, so callers can draw anything afterwards without leftover state. scale()
 * forwards to the minimap so every HUD element sizes itself the same way.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.map.MinimapHud;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Primitives visuelles communes du HUD : panneaux, plaques, emplacements et
 * jauges à indicateur de traîne.
 */
public final class HudStyle {
	private HudStyle() {}

	// Palette
	public static final int GOLD = 0xFFF5BF7A;
	public static final int GOLD_BRIGHT = 0xFFFFD98A;
	public static final int TEXT = 0xFFE6E9EF;
	public static final int TEXT_DIM = 0xFFA0A8B8;

	// Sprites de la barre (800×30 chacun) : cadre, remplissages et traîne.
	private static ResourceLocation tex(String name) {
		return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/" + name + ".png");
	}

	/**
	 * Each sprite holds the whole bar at source size; bar() draws a sprite across the full width
	 * and clips it, so the art never squashes as the value changes.
	 */
	public static final ResourceLocation BAR_FRAME = tex("levelbar_frame");
	public static final ResourceLocation FILL_HP = tex("levelbar_fill_hp");
	public static final ResourceLocation FILL_MANA = tex("levelbar_fill_mana");
	public static final ResourceLocation FILL_XP = tex("levelbar_fill_xp");
	public static final ResourceLocation FILL_TRAIL = tex("levelbar_fill_trail");

	// Dimensions de la texture source de la barre.
	private static final int BAR_TEX_W = 800;
	private static final int BAR_TEX_H = 30;
	/**
	 * Source pixels kept unscaled horizontally at each end; slice3() scales them only by the ratio
	 * of displayed height to BAR_TEX_H.
	 */
	private static final int BAR_SRC_CAP = 16; // cap gauche/droite dans la source

	/** Panneau texturé commun. */
	public static void panel(GuiGraphics g, int x, int y, int w, int h) {
		CustomButton.texturedPanel(g, null, x, y, w, h, 0, 0);
	}

	/**
	 * Une jauge : cadre, zone de traîne semi-transparente (entre la valeur
	 * actuelle et la traîne), puis remplissage, chacun découpé au ciseau.
	 */
	public static void bar(GuiGraphics g, int x, int y, int w, int h,
			ResourceLocation fill, float progress, float trailProgress) {
		// Order matters: frame first, then trail, then fill, so the fill covers the trail where
		// they overlap.
		slice3(g, BAR_FRAME, x, y, w, h);
		// Both widths are clamped to 0..1 before rounding. For w=100, progress 0.4 and trail 0.7
		// this gives fillW=40 and trailW=70, so the trail shows over x+40..x+70.
		int trailW = Math.round(w * clamp(trailProgress));
		int fillW = Math.round(w * clamp(progress));
		// A trail only appears while it lags above the current value; when trailProgress is at or
		// below progress, nothing is drawn.
		if (trailW > fillW) {
			g.enableScissor(x + fillW, y, x + trailW, y + h);
			RenderSystem.setShaderColor(1f, 1f, 1f, 0.75f);
			slice3(g, FILL_TRAIL, x, y, w, h);
			// Reset to opaque so later draws are not left at 75 % alpha.
			RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
			g.disableScissor();
		}
		if (fillW > 0) {
			g.enableScissor(x, y, x + fillW, y + h);
			slice3(g, fill, x, y, w, h);
			g.disableScissor();
		}
	}

	/**
	 * Rendu en 3 tranches : on ne redimensionne que le milieu, jamais les
	 * extrémités. Le cap de la source est mis à l'échelle de la hauteur affichée.
	 */
	public static void slice3(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h) {
		// Displayed cap width is the 16-pixel source cap scaled by h/30, at least 1. For h=15 that
		// is round(8.0)=8.
		int cap = Math.max(1, Math.round(h * BAR_SRC_CAP / (float) BAR_TEX_H));
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		try {
			// With h=15, any w up to 16 stretches the whole texture in one blit, because two caps
			// would not leave room for a middle.
			if (w <= cap * 2) { // trop étroit pour trois tranches : étirement simple
				g.blit(tex, x, y, w, h, 0.0F, 0.0F, BAR_TEX_W, BAR_TEX_H, BAR_TEX_W, BAR_TEX_H);
				return;
			}
			// The middle source band is 800−32 = 768 pixels wide, starting at u=16. Only this band
			// is stretched to w−2·cap.
			int midSrc = BAR_TEX_W - 2 * BAR_SRC_CAP;
			g.blit(tex, x, y, cap, h, 0.0F, 0.0F, BAR_SRC_CAP, BAR_TEX_H, BAR_TEX_W, BAR_TEX_H);
			g.blit(tex, x + cap, y, w - 2 * cap, h, BAR_SRC_CAP, 0.0F, midSrc, BAR_TEX_H, BAR_TEX_W, BAR_TEX_H);
			g.blit(tex, x + w - cap, y, cap, h, BAR_TEX_W - BAR_SRC_CAP, 0.0F, BAR_SRC_CAP, BAR_TEX_H, BAR_TEX_W, BAR_TEX_H);
		} finally {
			RenderSystem.disableBlend();
		}
	}

	/** Cadre fin doré sur fond sombre. */
	public static void frame(GuiGraphics g, int x, int y, int w, int h) {
		// Drawn outermost first: a dark ring 2 px outside the rectangle, a gold ring 1 px outside,
		// then the inner fill. The result spills 2 px beyond x,y,w,h.
		g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF080B12);
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, GOLD);
		g.fill(x, y, x + w, y + h, 0xE60E121A);
	}

	/** Plaque : remplissage sombre bordé d'un filet doré. */
	public static void plate(GuiGraphics g, int x, int y, int w, int h) {
		// Unlike frame(), the four 1-pixel gold edges lie inside the given rectangle.
		g.fill(x, y, x + w, y + h, 0xE60E121A);
		g.fill(x, y, x + w, y + 1, GOLD);
		g.fill(x, y + h - 1, x + w, y + h, GOLD);
		g.fill(x, y, x + 1, y + h, GOLD);
		g.fill(x + w - 1, y, x + w, y + h, GOLD);
	}

	/** Emplacement carré, entouré d'un halo doré si sélectionné. */
	public static void slot(GuiGraphics g, int x, int y, int size, boolean selected) {
		if (selected) {
			// Both halo layers reuse GOLD's RGB at lower alpha and extend up to 2 px outside the
			// slot.
			g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0x30F5BF7A);
			g.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0x60F5BF7A);
		}
		CustomButton.slot(g, x, y, size, size, selected);
	}

	/** Échelle partagée : suit celle du minimap. */
	public static float scale(int guiW, int guiH) {
		return MinimapHud.scale(guiW, guiH);
	}

	/**
	 * Plaque translucide : devient plus opaque vers le bas, filet doré biseauté
	 * en haut et filets latéraux.
	 */
	public static void plate(GuiGraphics g, int x0, int y0, int x1, int y1, int bevel) {
		for (int dy = 0; dy < y1 - y0; dy++) {
			// The inset shrinks by one pixel per row until it reaches zero at dy = bevel, which
			// cuts diagonal corners off the top.
			int inset = Math.max(0, bevel - dy);
			// Alpha rises by 2 per row from 0xA8 and caps at 0xE0 once dy reaches 28, so tall
			// plates stay uniform below that row.
			int a = 0xA8 + Math.min(0x38, dy * 2);
			g.fill(x0 + inset, y0 + dy, x1 - inset, y0 + dy + 1, (a << 24) | 0x0a0e16);
		}
		g.fill(x0 + bevel, y0, x1 - bevel, y0 + 1, 0xC0F5BF7A);           // biseau haut
		for (int i = 0; i < bevel; i++) {
			// Diagonal gold pixels follow the cut corners, one per row on each side, down to row
			// bevel.
			g.fill(x0 + bevel - 1 - i, y0 + 1 + i, x0 + bevel - i, y0 + 2 + i, 0xC0F5BF7A);
			g.fill(x1 - bevel + i, y0 + 1 + i, x1 - bevel + i + 1, y0 + 2 + i, 0xC0F5BF7A);
		}
		// The side lines start just below the bevel so they meet the diagonal without overlap.
		g.fill(x0, y0 + bevel + 1, x0 + 1, y1, 0x60F5BF7A);               // filet latéral
		g.fill(x1 - 1, y0 + bevel + 1, x1, y1, 0x60F5BF7A);
	}

	/**
	 * Emplacement de la hotbar : sprite de case, sprite de sélection si
	 * sélectionné, surbrillance au survol.
	 */
	public static void hotbarSlot(GuiGraphics g, int x, int y, int size, boolean selected, boolean hovered) {
		// Sprite de case légèrement agrandi, puis sprite de sélection.
		com.dornetor.mod.client.kit.Kit.image(g, com.dornetor.mod.client.kit.Kit.SLOT,
				x - 1, y - 1, size + 2, size + 2);
		if (selected) {
			com.dornetor.mod.client.kit.Kit.Piece s = com.dornetor.mod.client.kit.Kit.SLOT_SEL;
			com.dornetor.mod.client.kit.Kit.image(g, s,
					x - 2, y - 2, size + 4, size + 4);
		}
		// Surbrillance du curseur (hors sélection pour ne pas l'écraser).
		if (hovered && !selected) {
			// Inset by 1 px inside the slot so the hover tint stays within the sprite's border.
			g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0x18_FFFFFF);
		}
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}
}
