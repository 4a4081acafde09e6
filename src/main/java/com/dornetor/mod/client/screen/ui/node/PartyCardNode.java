/*
 * Draws one party member's card: a player face with an optional voice ring, then the name and
 * class label, a health bar, an optional mana bar and a row of status effect icons. The
 * constructor fixes the card size once, from whether any effects exist. drawSelf lays everything
 * out from that size. gauge, hpBar and small are stateless drawing helpers that only drawSelf
 * calls.
 */
package com.dornetor.mod.client.screen.ui.node;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.WynxusStyle;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;

public final class PartyCardNode extends Node {
	public static final int CARD_W = 104;
	private static final int PAD = 4, HEAD_SIZE = 18, GAUGE_H = 5;
	private static final int EFFECT_ICON = 8, EFFECT_GAP = 1, EFFECT_ROW_GAP = 2;
	private static final int HP_TOP = 0xFFE5505A, HP_BOTTOM = 0xFF8E1A22;
	private static final int MP_TOP = 0xFF5AB0F5, MP_BOTTOM = 0xFF1E4C96;
	private final PlayerSkin skin;
	private final String name;
	private final float health, maxHealth, mana, maxMana;
	private final String classLabel;
	private final List<Holder<MobEffect>> effects;
	private final int voiceRingColor, teamBorderColor;

	/**
	 * The card is always CARD_W wide. Its height is 4 + 18 + 4 + 1 = 27, or 27 + 2 + 8 = 37 when
	 * at least one effect is given. A null name is stored as "", but effects and classLabel are
	 * used directly.
	 */
	public PartyCardNode(PlayerSkin skin, String name, float health, float maxHealth, float mana, float maxMana, String classLabel, List<Holder<MobEffect>> effects,
			int voiceRingColor, int teamBorderColor) {
		this.skin = skin;
		this.name = name == null ? "" : name;
		this.health = health;
		this.maxHealth = maxHealth;
		this.mana = mana;
		this.maxMana = maxMana;
		this.classLabel = classLabel;
		this.effects = effects;
		this.voiceRingColor = voiceRingColor;
		this.teamBorderColor = teamBorderColor;
		int cardH = PAD + HEAD_SIZE + PAD + 1;
		if (!effects.isEmpty())
			cardH += EFFECT_ROW_GAP + EFFECT_ICON;
		width(CARD_W);
		height(cardH);
	}

	@Override
	protected void drawSelf(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {
		Font font = Minecraft.getInstance().font;
		// A teamBorderColor of -1 means no team colour and falls back to the gold value.
		int accent = teamBorderColor != -1 ? teamBorderColor : 0xFFF5BF7A;
		int mainH = PAD + HEAD_SIZE + PAD + 1;
		int headX = x + PAD, headY = y + PAD;
		// The ring is a square 1 px larger on each side, filled before the face, so only a 1 px
		// frame shows around the head. A voiceRingColor of 0 skips it.
		if (voiceRingColor != 0)
			g.fill(headX - 1, headY - 1, headX + HEAD_SIZE + 1, headY + HEAD_SIZE + 1, voiceRingColor);

		PlayerFaceRenderer.draw(g, skin, headX, headY, HEAD_SIZE);
		// tw is the room right of the head: 104 - 4 - (4 + 18 + 4) = 74 px on every card.
		int tx = headX + HEAD_SIZE + PAD, tw = x + width - PAD - tx;
		String nm = name.isEmpty() ? "?" : name;
		float ns = 0.8F;
		net.minecraft.network.chat.Component nameC = WynxusStyle.wyn(nm);
		// Measured at the 0.8 draw scale, so a name 50 px wide takes 40 px.
		int nameW = Math.round(font.width(nameC) * ns);
		g.pose().pushPose();
		g.pose().translate(tx, headY, 0);
		g.pose().scale(ns, ns, 1);
		g.drawString(font, nameC, 0, 0, 0xFFF3E6CF, true);
		g.pose().popPose();

		if (!classLabel.isEmpty()) {
			String cls = classLabel.toUpperCase(Locale.ROOT);
			float cs = 0.5F;
			int clsW = Math.round(font.width(cls) * cs);
			// The class label is placed after the name only when both fit in tw. For example, name
			// 40 + gap 4 + label 20 = 64 ≤ 74 is drawn, while 60 + 4 + 20 = 84 is dropped.
			if (nameW + PAD + clsW <= tw)
				small(g, font, cls, tx + nameW + PAD, headY + 2, cs, 0xFFA0A8B8);
		}

		gauge(g, font, tx, headY + HEAD_SIZE - 9, tw, health, maxHealth, HP_TOP, HP_BOTTOM);
		// Barre de mana seulement si la classe en a.
		if (maxMana > 0) gauge(g, font, tx, headY + HEAD_SIZE, tw, mana, maxMana, MP_TOP, MP_BOTTOM);
		if (!effects.isEmpty()) {
			int iconY = y + mainH + EFFECT_ROW_GAP, iconX = x + PAD - 1;

			for (Holder<MobEffect> eff : effects) {
				// The sprite comes from the client's mob effect texture atlas. Icons run left to
				// right on one row, 9 px apart.
				TextureAtlasSprite sprite = Minecraft.getInstance().getMobEffectTextures().get(eff);
				g.blit(iconX, iconY, 0, EFFECT_ICON, EFFECT_ICON, sprite);
				iconX += EFFECT_ICON + EFFECT_GAP;
			}
		}
	}

	/**
	 * Fill fraction is cur/max clamped to 0..1, or 0 when max ≤ 0. A gauge whose top colour is
	 * HP_TOP is routed to hpBar, so the health call never reaches the plain bar below.
	 */
	private static void gauge(GuiGraphics g, Font font, int x, int y, int w, float cur, float max, int top, int bottom) {
		if (top == HP_TOP) { hpBar(g, font, x, y, w, cur, max); return; }
		float f = max > 0 ? Math.min(1f, Math.max(0f, cur / max)) : 0f;
		g.fill(x, y, x + w, y + GAUGE_H, 0xB0000000);
		// Fractions at or below 0.002 show only the dark track. Any larger fraction fills at least
		// 1 px: w = 74 with 30/60 ends at x + 37. A 1 px translucent white line then highlights
		// the top of the fill.
		if (f > 0.002F) {
			int fx = x + Math.max(1, Math.round(w * f));
			g.fillGradient(x, y, fx, y + GAUGE_H, top, bottom);
			g.fill(x, y, fx, y + 1, 0x40FFFFFF);
		}
	}

	private static void hpBar(GuiGraphics g, Font font, int x, int y, int w, float cur, float max) {
		float f = max > 0 ? Math.min(1f, Math.max(0f, cur / max)) : 0f;
		final int h = 8;
		// The bar is drawn 2 px wider on each side and 1 px taller above and below than the 8 px
		// area, so it frames the text.
		Kit.bar(g, Kit.HUD_HP_TRACK, Kit.HUD_HP, x - 2, y - 1, w + 4, h + 2, f, f);
		// Both values are rounded, so 19.6 / 20 reads "20 / 20". The text is centred using its
		// width at scale 0.55.
		String txt = Math.round(cur) + " / " + Math.round(max);
		float s = 0.55F;
		int tw = Math.round(font.width(txt) * s);
		small(g, font, txt, x + (w - tw) / 2, y + 2, s, 0xFFFFFFFF);
	}

	/**
	 * Push, translate, scale, pop keeps the scale local to this string, so later draws are
	 * unaffected.
	 */
	private static void small(GuiGraphics g, Font font, String s, int x, int y, float sc, int col) {
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(sc, sc, 1);
		g.drawString(font, s, 0, 0, col, true);
		g.pose().popPose();
	}
}
