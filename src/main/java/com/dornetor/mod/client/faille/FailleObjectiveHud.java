/*
 * Holds the latest dungeon-objective packet in a static field and draws a panel from it each frame
 * at the right screen edge, just below the minimap. `set` stores or clears that packet and can
 * push a discovery toast. `render` first measures the wrapped step text to size the panel. It then
 * draws the header, the step lines, the key icons and the team lives inside a pose scaled by 0.75,
 * so all panel coordinates are in scaled units.
 */
package com.dornetor.mod.client.faille;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.map.MapIcons;
import com.dornetor.mod.client.map.MinimapHud;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.QuestToastHud;
import com.dornetor.mod.network.FailleObjectivePacket;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Panneau d'objectif des failles, sous la minimap : titre, étape en cours,
 * clefs trouvées et vies de l'équipe.
 */
public final class FailleObjectiveHud {
	private FailleObjectiveHud() {}

	/**
	 * Step lines are drawn at OBJ_SCALE inside the SCALE pose, so they end up at 0.75 × 0.85 ≈
	 * 0.64 of normal size.
	 */
	private static final float SCALE = 0.75f, OBJ_SCALE = 0.85f;
	private static final int PANEL_W = 176;
	private static final int COL_ACCENT = 0xFF8CCF5A, COL_HEAD = 0xFFF0C070, COL_OBJ = 0xFFC9C2B6;
	private static final int COL_DONE = 0xFF7BD88F;

	/**
	 * Null whenever there is no active objective, which is what `active()` and `render` test.
	 */
	private static FailleObjectivePacket current;
	/**
	 * Built on the first render rather than at class load, so `FoxItems.DUNGEON_KEY` is only
	 * resolved when the panel is drawn.
	 */
	private static ItemStack key;

	public static boolean active() { return current != null && current.active(); }

	public static void set(FailleObjectivePacket packet) {
		// An inactive packet clears the panel; its banner flag is then ignored.
		current = packet.active() ? packet : null;
		// bannière de découverte demandée par le serveur
		if (packet.active() && packet.banner()) {
			JsonObject ev = new JsonObject();
			ev.addProperty("kind", "discovery");
			ev.addProperty("header", "Faille");
			ev.addProperty("title", packet.title());
			ev.addProperty("sub", packet.step());
			QuestToastHud.push(ev);
		}
	}

	public static void render(GuiGraphics g) {
		var mc = Minecraft.getInstance();
		var o = current;
		if (o == null || mc.player == null) return;
		if (key == null) {
			key = new ItemStack(FoxItems.DUNGEON_KEY.get());
		}
		Font font = mc.font;
		// A negative lives value marks the variant drawn with the "donjon" icon and header colour;
		// the lives row is also left out in that case.
		boolean world = o.lives() < 0;
		// --- largeur bornée, au plus trois lignes d'étape ---
		int textW = PANEL_W - 30;
		Component head = WynxusStyle.wyn(o.title());
		// The wrap width is divided by OBJ_SCALE because lines are drawn shrunk: 146 / 0.85 ≈ 172
		// font units, which shows as about 146 units.
		List<FormattedCharSequence> steps = font.split(
			Component.literal(o.step()),
			Math.round(textW / OBJ_SCALE));
		// Only the first three wrapped lines are kept; the rest of the step text is dropped.
		if (steps.size() > 3) steps = steps.subList(0, 3);
		int content = font.width(head) + 4;
		for (FormattedCharSequence s : steps) content = Math.max(content, Math.round(font.width(s) * OBJ_SCALE) + 13);
		// Panel content width is the wider of the title + 4 and the scaled step lines + 13 (the
		// check-box column), capped at 146 + 13 = 159.
		content = Math.min(content, textW + 13);

		g.pose().pushPose();
		g.pose().scale(SCALE, SCALE, 1.0f);
		// Converts the screen edge into scaled units, for example 427 / 0.75 ≈ 569.3, rounded up
		// to 570.
		int screenRight = (int) Math.ceil(g.guiWidth() / SCALE);
		int top = Math.round((MinimapHud
			.bottom(g.guiWidth(), g.guiHeight()) + 9) / SCALE);
		final int tileX = 22, tileY = 5;
		// x1 lies 3 units past the screen edge, so the panel runs off the right side; `panel`
		// draws no right border for that reason.
		int x1 = screenRight + 3;
		int x0 = screenRight - (tileX + content + 5);
		// --- panneau : hauteur selon le contenu ---
		int h = 22 + steps.size() * 9 + 6
			+ (o.keysNeeded() > 0 ? 20 : 0)
			+ (o.lives() >= 0 ? 11 : 0);
		panel(g, x0, top, x1, top + h);

		// --- en-tête : icône + titre ---
		MapIcons.draw(g, world ? "donjon" : "portail",
			x0 + 8 + 5, top + 5 + 5, 11);
		g.drawString(font, head, x0 + tileX, top + tileY + 1,
			world ? COL_HEAD : COL_ACCENT, true);
		// filet d'accent sous l'en-tête, fondu vers la droite
		fadeLine(g, x0 + 8, top + 17, x1 - 4,
			world ? 0xE2B062 : 0x8CD05A);

		// --- étape ---
		int y = top + 22;
		// Completion is detected only from the start of the step text, and it changes both the
		// check box and the line colour.
		boolean done = o.step().startsWith("Donjon termin\u00e9");
		// case cochée une fois le donjon terminé
		var check = done ? Kit.HUD_CHECKED
			: Kit.HUD_CHECK;
		Kit.image(g, check, x0 + 8, y, 9 * 1, 9 * 1);
		int tx = x0 + tileX;
		for (FormattedCharSequence s : steps) {
			// Each line gets its own push and pop, so the 0.85 scale does not build up from one
			// line to the next.
			g.pose().pushPose();
			g.pose().translate(tx, y + 1, 0);
			g.pose().scale(OBJ_SCALE, OBJ_SCALE, 1.0f);
			g.drawString(font, s, 0, 0,
				done ? COL_DONE : COL_OBJ, true);
			g.pose().popPose();
			y += 9;
		}
		y += 4;

		// --- clefs : celles pas encore trouvées sont grisées ---
		if (o.keysNeeded() > 0) {
			int x = tx;
			for (int k = 0; k < o.keysNeeded(); k++) {
				boolean got = k < o.keysFound();
				// Flushing before the tint keeps already queued draws from taking it; the flush
				// after the item renders it tinted before the colour is reset.
				g.flush();
				if (!got) {
					RenderSystem.enableBlend();
					RenderSystem.setShaderColor(0.35f, 0.35f, 0.38f, 0.45f);
				}
				g.renderItem(key, x, y);
				g.flush(); RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
				// 17-unit spacing leaves 1 unit between the 16-unit item icons.
				x += 17;
			}
			// The found count is capped at the needed count, so the text never reads more than,
			// for example, 3/3.
			String count = Math.min(o.keysFound(), o.keysNeeded()) + "/"
				+ o.keysNeeded();
			g.drawString(font, count, x + 4, y + 5,
				o.keysFound() >= o.keysNeeded()
					? COL_DONE : COL_OBJ, true);
			y += 20;
		}

		// --- vies partagées du donjon ---
		if (o.lives() >= 0) {
			String lives = "Vies de l'\u00e9quipe : " + o.lives();
			// Shown in the warning colour once the lives value is 1 or 0.
			g.drawString(font, lives, tx, y + 1,
				o.lives() <= 1 ? 0xFFE86A5A : 0xFFE8C9C9, true);
		}
		g.pose().popPose();
	}

	/** Panneau : fond translucide, bord 1 px en haut, en bas et à gauche. */
	private static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
		// Borders on the top, bottom and left only, since the right side extends past the screen
		// edge.
		int edge = 0x66B07A42;
		g.fill(x0, y0, x1, y1, 0xB00C0D10);                  // fond
		g.fill(x0, y0, x1, y0 + 1, edge);
		g.fill(x0, y1 - 1, x1, y1, edge);
		g.fill(x0, y0 + 1, x0 + 1, y1 - 1, edge);
	}

	private static void fadeLine(GuiGraphics g, int x0, int y, int x1, int rgb) {
		int n = 16;
		for (int i = 0; i < n; i++) {
			// Sixteen segments fade the alpha from 192 down to 12 (192 × 1/16) toward the right
			// end; segment bounds use integer division, so they always meet without gaps.
			int a = Math.round(192 * (1f - (float) i / n));
			int sx = x0 + (x1 - x0) * i / n;
			int ex = x0 + (x1 - x0) * (i + 1) / n;
			g.fill(sx, y, ex, y + 1, (a << 24) | (rgb & 0xFFFFFF));
		}
	}

	private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
		for (int dy = -r; dy <= r; dy++) {
			int w = r - Math.abs(dy);
			g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, col);
		}
	}

}
