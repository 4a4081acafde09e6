/*
 * Shows a region name as spaced, animated capital letters near the top of the screen, with gem
 * icons and fading gold lines. receive() stores the title and arms a pending flag. render() runs
 * every frame and holds the animation back until no screen, quest toast or SuccesToastHud toast is
 * showing. The first free frame fixes start and plays a sound. From then on, elapsed time drives a
 * fade envelope and an eased entry that widens the letter spacing and unrolls the lines. Once the
 * envelope ends, title goes back to null.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.story.QuestToastHud;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * « Titre de l'île » : le nom de la région s'affiche en haut de l'écran avec un
 * son, une fois qu'aucun menu ni toast n'est visible.
 */
public final class IslandTitleHud {
	private IslandTitleHud() {}

	/**
	 * Also cleared by render() once the envelope has finished, which stops all further drawing.
	 */
	private static String title; // non null = affiché (ou en attente de créneau)
	private static long start = -1; // -1 = pas encore démarré

	// Enveloppe (ms)
	private static final long IN = 900, HOLD = 4200, OUT = 1300;

	private static final int CREAM = 0xF6EAD2;
	private static final ResourceLocation DIVIDER =
			ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/divider.png");
	private static final ResourceLocation GEM =
			ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/divider_small.png");
	private static final int DIV_W = 247, DIV_H = 33;
	private static final int GEM_W = 152, GEM_H = 50;

	/** Gemme 75×75. */
	private static final ResourceLocation GEM_ICON =
			ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/gem.png");

	public static void receive(JsonObject o) {
		// A missing "t" gives an empty string. Blank titles return before pending is armed.
		String t = o.has("t") ? o.get("t").getAsString() : "";
		if (t.isBlank()) return;
		title = t;
		// On attend qu'aucun menu ni toast ne soit affiché ; l'enveloppe ne
		// démarre qu'avec le son.
		pending = true;
		// Reset so any running animation stops until the new title gets its free frame.
		start = -1;
	}

	private static boolean pending;

	public static void render(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (title == null || mc.player == null || mc.options.hideGui) return;
		long now = System.currentTimeMillis();
		if (pending) {
			// Attente d'un écran libre : pas de menu ni de toast en cours.
			if (mc.screen != null
					|| QuestToastHud.isShowing() || SuccesToastHud.isShowing())
				return;
			// The start time is taken on the first free frame rather than when receive() ran, so
			// the whole envelope plays in full after any wait.
			pending = false;
			start = now;
			mc.getSoundManager().play(SimpleSoundInstance.forUI(
					SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.55f));
		}
		if (start < 0) return; // pas encore démarré
		long t = now - start;
		if (t > IN + HOLD + OUT) { title = null; return; }
		// Fades in linearly, holds at 1, then fades out. At t=5700 ms, a = 1 − 600/1300 ≈ 0.54.
		float a = t < IN ? t / (float) IN
				: t < IN + HOLD ? 1f
				: 1f - (t - IN - HOLD) / (float) OUT;
		a = Mth.clamp(a, 0f, 1f);
		// Progression de l'entrée, adoucie en fin de course.
		float ease = 1f - (float) Math.pow(1f - Math.min(1f, t / (float) IN), 3);
		// Frames that are nearly invisible are skipped, though the envelope keeps running.
		if (a < 0.03f) return;

		GuiGraphics g = event.getGuiGraphics();
		net.minecraft.client.gui.Font font = mc.font;
		int W = g.guiWidth(), H = g.guiHeight();
		String s = title.toUpperCase(java.util.Locale.ROOT);
		// Espacement entre lettres : s'élargit pendant l'entrée.
		float spacing = 0.6f + ease * 1.2f;
		float[] cw = new float[s.length()];
		float textW = 0f;
		// Each character is measured on its own so the letters can be laid out with extra spacing.
		// The gap is added between letters only, not after the last one.
		for (int i = 0; i < s.length(); i++) {
			cw[i] = font.width(com.dornetor.mod.client.screen.widget.WynxusStyle
					.wyn(String.valueOf(s.charAt(i))));
			textW += cw[i] + (i < s.length() - 1 ? spacing : 0);
		}
		// Dimensionnée d'abord selon l'écran, puis serrée entre les minimaps
		// pour ne pas les chevaucher.
		int room = W - 2 * (com.dornetor.mod.client.map.MinimapHud.width(W, H) + 8);
		// Scale follows screen width within 1.4..2.6; W=480 gives 1.85.
		float scale = Math.max(1.4f, Math.min(2.6f, W / 260f));
		float divW = Math.max(textW * scale + 40f, 150f);
		// If the text plus 40 px of padding overflows the room, the scale shrinks in proportion,
		// but never below 1.
		if (divW > room) scale = Math.max(1f, scale * room / divW);
		divW = Math.min(Math.max(textW * scale + 40f, 120f), Math.max(120, room));
		int cy = Math.round(H * 0.16f);
		int A = Math.round(a * 0xFF) << 24;
		// Gemme au-dessus du titre.
		int gem = Math.max(7, Math.round(4f * scale));
		float gy = cy - 4.5f * scale - gem - 3f;
		blit(g, GEM_ICON, W / 2f - gem / 2f, gy, gem, gem, 0, 0, 75, 75, 75, 75, a);

		// Lettres posées une à une avec l'espacement courant.
		g.pose().pushPose();
		// Centres the text with its full measured width, so letters placed one by one with the
		// current spacing stay centred.
		g.pose().translate(W / 2f - textW * scale / 2f, cy - 4.5f * scale, 0f);
		g.pose().scale(scale, scale, 1f);
		float x = 0f;
		for (int i = 0; i < s.length(); i++) {
			net.minecraft.network.chat.Component c =
					com.dornetor.mod.client.screen.widget.WynxusStyle.wyn(String.valueOf(s.charAt(i)));
			g.drawString(font, c, Math.round(x * 2) / 2, 0, A | CREAM, false);
			x += cw[i] + spacing;
		}
		g.pose().popPose();

		// Filets partant de la gemme : à 35 % de leur longueur au départ, ils
		// se déroulent jusqu'à pleine largeur pendant l'entrée.
		int ly = Math.round(cy + 5.5f * scale) + 2;
		// Each line covers 35 % of half the text width at the start and grows to 100 % as ease
		// reaches 1.
		int half = Math.round((textW * scale / 2f) * (0.35f + 0.65f * ease));
		int gem2 = Math.max(6, Math.round(3.2f * scale));
		// Lines start 2 px beyond each side of the small gem; a negative length runs left.
		line(g, W / 2 - gem2 / 2 - 2, ly, -half, a);
		line(g, W / 2 + gem2 / 2 + 2, ly, half, a);
		// Petite gemme entre les deux filets.
		blit(g, GEM_ICON, W / 2f - gem2 / 2f, ly - gem2 / 2f + .5f, gem2, gem2, 0, 0, 75, 75, 75, 75, a);
	}

	/** Filet horizontal qui s'estompe vers son extrémité. len négatif = vers la gauche. */
	private static void line(GuiGraphics g, int x, int y, int len, float a) {
		int n = Math.abs(len), dir = len < 0 ? -1 : 1;
		for (int i = 0; i < n; i++) {
			// Brightness falls off quadratically with distance. At i=50 of n=100 with a=1, alpha
			// is round(235·0.25)=59. Pixels below alpha 4 are skipped.
			float f = 1f - i / (float) Math.max(1, n);
			int al = Math.round(a * 0xEB * f * f);
			if (al < 4) continue;
			int xx = x + dir * i;
			g.fill(xx, y, xx + 1, y + 1, (al << 24) | 0xE8C27A);
		}
	}

	/**
	 * Blit mis à l'échelle avec transparence ; le rendu est vidé avant et après,
	 * et l'état de couleur et de mélange remis à neutre.
	 */
	private static void blit(GuiGraphics g, ResourceLocation tex, float x, float y, float w, float h,
							 float u, float v, float uw, float vh, int texW, int texH, float alpha) {
		// Flushing before and after keeps the shader alpha limited to this one image.
		g.flush();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
		g.pose().pushPose();
		g.pose().translate(x, y, 0f);
		// The source region is drawn at its own pixel size inside a scaled pose, which allows
		// fractional positions and sizes. A 7-pixel gem from a 75-pixel source scales by 7/75.
		g.pose().scale(w / uw, h / vh, 1f);
		g.blit(tex, 0, 0, Math.round(uw), Math.round(vh), u, v, Math.round(uw), Math.round(vh), texW, texH);
		g.pose().popPose();
		g.flush();
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.disableBlend();
	}

}
