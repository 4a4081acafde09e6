/*
 * Keeps one boss bar's state in static fields: `receive` writes them from server packets and
 * `render` reads them every frame. Visibility is time-based. A packet with `show` set stamps
 * `lastMs`, and while that stamp is under two seconds old the `shown` factor rises toward 1;
 * otherwise it falls toward 0, and the bar slides upward off screen as it falls. `style` selects
 * one of three drawing paths, and `bottom()` lets other HUD code lay itself out below the bar.
 */
package com.dornetor.mod.client.faille;

import com.dornetor.mod.network.BossBarPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Barre de boss maison des failles, en trois styles : par défaut (cadre
 * d'atlas), crypte (style 1) et forge (style 2). Elle reste affichée deux
 * secondes après le dernier paquet, puis glisse hors de l'écran.
 */
public final class FailleBossBar {
	private static final ResourceLocation FRAME =
		ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/boss_frame.png");
	/**
	 * The frame texture's pixel size, used both as the drawn region and as the whole texture size
	 * in the blit.
	 */
	private static final int FW = 220, FH = 28;
	// Rainure intérieure dans l'atlas : x 14..206, y 10..17.
	private static final int INNER_X = 14, INNER_Y = 10, INNER_W = 192, INNER_H = 8;

	/**
	 * Empty until the first packet arrives.
	 */
	private static String name = "";
	private static float progress;
	/**
	 * Animation factor from 0 to 1; it drives both the slide and the visibility cut-off.
	 */
	private static float shown;
	/**
	 * A packet with show false sets this to 0, so the next frame counts as inactive and the bar
	 * fades out.
	 */
	private static long lastMs;
	/**
	 * Any value other than 1 or 2 falls through to the default atlas style.
	 */
	private static int style;

	private FailleBossBar() {}

	/** Bas occupé (y) par la barre, 0 si elle est masquée. */
	public static int bottom() { return shown > 0.01f ? 38 : 0; }

	public static void receive(BossBarPacket packet) {
		name = packet.name();
		progress = packet.progress();
		style = packet.style();
		// Receiving a hide packet keeps the new name and progress but starts the fade-out.
		lastMs = packet.show() ? System.currentTimeMillis() : 0;
	}

	public static void render(RenderGuiEvent.Post event) {
		var mc = Minecraft.getInstance();
		if (mc.options.hideGui) return;
		boolean active = System.currentTimeMillis() - lastMs < 2000;
		// Real-time delta ticks divided by 20 gives seconds; at 60 fps, about 0.333 ticks gives dt
		// ≈ 0.0167 s.
		float dt = mc.getTimer().getRealtimeDeltaTicks() / 20f;
		// Rate 3 per second means a full fade takes about 1/3 s, for example 0.05 per frame at 60
		// fps.
		shown = Mth.clamp(shown + (active ? dt * 3 : -dt * 3), 0, 1);
		if (shown <= 0.01f) return;

		var g = event.getGuiGraphics();
		int w = g.guiWidth();
		int x = (w - FW) / 2;
		// shown = 1 gives y = 6; shown = 0.5 gives 6 - 20 = -14, partly above the screen.
		int y = 6 - (int) ((1 - shown) * 40);
		if (style == 1) {
			drawCrypt(g, mc, w, y);
			return;
		}
		if (style == 2) {
			drawForge(g, mc, w, y);
			return;
		}

		// fond de la rainure (assombri), puis la jauge par-dessus
		g.fill(x + INNER_X, y + INNER_Y, x + INNER_X + INNER_W,
			y + INNER_Y + INNER_H, 0xB0140A08);
		// Progress is clamped, so values outside 0..1 never overflow the groove; for example 0.5
		// fills 96 of the 192 px.
		int fill = Math.round(INNER_W * Mth.clamp(progress, 0, 1));
		// Two-segment colour ramp: progress 0..0.5 blends the lower pair and 0.5..1 the upper
		// pair, so 0.75 sits halfway along the upper pair (t = 0.5).
		int col = progress > 0.5f
			? lerp(0xFFB8403A, 0xFF7FC64A, (progress - 0.5f) * 2)
			: lerp(0xFF8C1E1E, 0xFFB8403A, progress * 2);
		g.fill(x + INNER_X, y + INNER_Y, x + INNER_X + fill, y + INNER_Y + INNER_H, col);
		// reflet haut + graduations
		g.fill(x + INNER_X, y + INNER_Y, x + INNER_X + fill, y + INNER_Y + 2, 0x60FFFFFF);
		// Nine ticks at k*192/10 with integer division: 19, 38, 57 … 172.
		for (int k = 1; k < 10; k++) {
			g.fill(x + INNER_X + k * INNER_W / 10, y + INNER_Y,
				x + INNER_X + k * INNER_W / 10 + 1, y + INNER_Y + INNER_H, 0x50000000);
		}
		// cadre d'atlas par-dessus
		g.blit(FRAME, x, y, 0f, 0f, FW, FH, FW, FH);
		// nom au-dessus, ombré
		g.drawCenteredString(mc.font, name, w / 2, y - 4, 0xFFD8F0B8);
	}

	/** Style crypte : cadre d'os et crânes aux extrémités. */
	private static void drawCrypt(net.minecraft.client.gui.GuiGraphics g, Minecraft mc, int w, int y) {
		// This style ignores the atlas size and centres its own 182 × 5 bar.
		int bw = 182, bh = 5;
		int x = (w - bw) / 2;
		int by = y + 10;
		int bone = 0xFFE6DDC4, boneDark = 0xFF9C927C, slate = 0xF0141821;
		// cadre d'os
		g.fill(x - 3, by - 3, x + bw + 3, by + bh + 3, 0xFF07090D);
		g.fill(x - 2, by - 2, x + bw + 2, by + bh + 2, boneDark);
		g.fill(x - 1, by - 1, x + bw + 1, by + bh + 1, slate);
		int fill = Math.round(bw * Mth.clamp(progress, 0, 1));
		// The colour pair switches once progress falls to 0.35 or below; `fillGradient` runs from
		// col at the top to col2 at the bottom.
		int col = progress > 0.35f ? 0xFF56E0D0 : 0xFFB070F0;
		int col2 = progress > 0.35f ? 0xFF1E7A8C : 0xFF4A1F7A;
		g.fillGradient(x, by, x + fill, by + bh, col, col2);
		g.fill(x, by, x + fill, by + 1, 0x90FFFFFF);
		for (int k = 1; k < 8; k++) {
			g.fill(x + k * bw / 8, by, x + k * bw / 8 + 1, by + bh, 0x50000000);
		}
		// points d'os sous la jauge
		for (int vx = x + 4; vx < x + bw - 4; vx += 10) {
			g.fill(vx, by + bh + 2, vx + 4, by + bh + 3, bone);
		}
		// crânes aux extrémités
		skull(g, x - 14, by - 4, bone);
		skull(g, x + bw + 3, by - 4, bone);
		g.drawCenteredString(mc.font, name, w / 2, by - 11, bone);
	}

	/** Style forge : plaque de fer rivetée et marteaux aux extrémités. */
	private static void drawForge(net.minecraft.client.gui.GuiGraphics g, Minecraft mc, int w, int y) {
		int bw = 182, bh = 6;
		int x = (w - bw) / 2;
		int by = y + 10;
		int iron = 0xFF6E717A, ironDark = 0xFF2E2F35, rivet = 0xFFB8BAC2;
		// plaque de fer renforcée
		g.fill(x - 4, by - 4, x + bw + 4, by + bh + 4, 0xFF0C0B0D);
		g.fill(x - 3, by - 3, x + bw + 3, by + bh + 3, iron);
		g.fill(x - 2, by - 2, x + bw + 2, by + bh + 2, ironDark);
		g.fill(x - 1, by - 1, x + bw + 1, by + bh + 1, 0xF0160C08);
		int fill = Math.round(bw * Mth.clamp(progress, 0, 1));
		int col = progress > 0.33f ? 0xFFFFC24A : 0xFFFF6A2A;
		int col2 = progress > 0.33f ? 0xFFD2501C : 0xFF8A1A10;
		g.fillGradient(x, by, x + fill, by + bh, col, col2);
		g.fill(x, by, x + fill, by + 1, 0xA0FFF0C0);
		for (int k = 1; k < 10; k++) {
			g.fill(x + k * bw / 10, by, x + k * bw / 10 + 1, by + bh, 0x50000000);
		}
		// rivets au bord
		for (int vx = x + 2; vx < x + bw; vx += 14) {
			g.fill(vx, by - 3, vx + 1, by - 2, rivet);
			g.fill(vx, by + bh + 2, vx + 1, by + bh + 3, rivet);
		}
		// marteaux aux extrémités
		hammer(g, x - 16, by - 5, iron, 0xFF8A5A34);
		hammer(g, x + bw + 5, by - 5, iron, 0xFF8A5A34);
		g.drawCenteredString(mc.font, name, w / 2, by - 13, 0xFFFFC27A);
	}

	/**
	 * An 11 × 5 head with a 1-px highlight row, and a 3-px handle running 9 px down from under the
	 * middle of the head.
	 */
	private static void hammer(net.minecraft.client.gui.GuiGraphics g, int x, int y, int head, int handle) {
		g.fill(x, y, x + 11, y + 5, head);
		g.fill(x + 1, y + 1, x + 10, y + 2, 0xFFB8BAC2);
		g.fill(x + 4, y + 5, x + 7, y + 14, handle);
	}

	/** Petit crâne pixel-art. */
	private static void skull(net.minecraft.client.gui.GuiGraphics g, int x, int y, int bone) {
		g.fill(x + 2, y, x + 9, y + 1, bone);
		g.fill(x + 1, y + 1, x + 10, y + 8, bone);
		g.fill(x + 2, y + 8, x + 9, y + 10, bone);
		g.fill(x + 3, y + 10, x + 8, y + 13, bone);
		g.fill(x + 2, y + 3, x + 5, y + 6, 0xFF1A1020);
		g.fill(x + 6, y + 3, x + 9, y + 6, 0xFF1A1020);
		g.fill(x + 5, y + 7, x + 6, y + 9, 0xFF1A1020);
		g.fill(x + 4, y + 11, x + 5, y + 13, 0xFF1A1020);
		g.fill(x + 6, y + 11, x + 7, y + 13, 0xFF1A1020);
		g.fill(x + 3, y + 4, x + 4, y + 5, 0xFF56E0D0);
		g.fill(x + 7, y + 4, x + 8, y + 5, 0xFF56E0D0);
	}

	/**
	 * Blends each RGB channel linearly and truncates toward zero; the input alpha is ignored and
	 * the result is always opaque. For example t = 0.5 gives each channel's midpoint.
	 */
	private static int lerp(int a, int b, float t) {
		t = Mth.clamp(t, 0, 1);
		int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
		int gg = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
		int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
		return 0xFF000000 | (r << 16) | (gg << 8) | bb;
	}
}
