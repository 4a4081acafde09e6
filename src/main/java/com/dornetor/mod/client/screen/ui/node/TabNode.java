/*
 * Draws a navigation tab: a nine-slice plate, an uppercase label and an optional icon, centred
 * together. The active supplier is polled on every draw. Hover, the plate look and hit testing all
 * use the same plate rectangle, so highlight and clicks always agree. icon() widens the tab and
 * must be given a path inside the gui/kit folder.
 */
package com.dornetor.mod.client.screen.ui.node;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.PageStyle;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TabNode extends Node {
	private static final int UNDERLINE = 0xFFF5BF7A, UNDERLINE_HI = 0xFFFFE3A8,
			GLOW_TOP = 0x00F5BF7A, GLOW_BOTTOM = 0x30F5BF7A,
			HOV_FILL = 0x14FFFFFF;
	private static final int TEXT_ACTIVE = 0xFFFFE9C2,
			TEXT_HOVER = 0xFFD9DEE6, TEXT_IDLE = 0xFF8C96A6;
	private static final int UNDERLINE_H = 3, ICON_SIZE = 11, ICON_GAP = 4;
	private final String label;
	private final net.minecraft.network.chat.Component text;
	private final BooleanSupplier active;

	private net.minecraft.resources.ResourceLocation icon;
	private String iconPath;
	private int iconTexW, iconTexH;

	/**
	 * Width is the styled label width plus 6 px padding on each side. The label is uppercased with
	 * Locale.ROOT so it does not vary with the system language.
	 */
	public TabNode(String label, BooleanSupplier active) {
		this.label = label.toUpperCase(Locale.ROOT);
		this.text = PageStyle.wyn(this.label);
		this.active = active;
		int pad = 6;
		width(Minecraft.getInstance().font.width(text) + pad * 2);
	}

	/**
	 * Expects a path containing "gui/kit/" and ending in ".png". For
	 * "textures/gui/kit/tabs/map.png" it keeps "tabs/map" for Kit.Piece. Each call adds 15 px to
	 * the width.
	 */
	public TabNode icon(net.minecraft.resources.ResourceLocation icon, int texW, int texH) {
		this.icon = icon;
		String p = icon.getPath();
		iconPath = p.substring(p.indexOf("gui/kit/")
				+ "gui/kit/".length(),
				p.length() - ".png".length());
		iconTexW = texW;
		iconTexH = texH;
		width(width() + ICON_SIZE + ICON_GAP);
		return this;
	}

	@Override
	protected void drawSelf(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {
		var font = Minecraft.getInstance().font;
		boolean act = active.getAsBoolean();
		boolean hovered = onPlate(refMx, refMy);
		// The plate is 20 px shorter than the node, but at least 10 px, and centred: height 40
		// gives ph 20 at y + 10.
		int ph = Math.max(10, height - 20);
		int py = y + (height - ph) / 2;
		Kit.Piece plate = act ? Kit.TAB_ACTIVE : hovered ? Kit.TAB
				: Kit.TAB_PLAIN;
		// Idle tabs are inset 2 px on every side, so active and hovered plates look larger. The
		// nine-slice scale is the drawn height over the piece height.
		int in = act || hovered ? 0 : 2;
		Kit.nine(g, plate, x + in, py + in, width - 2 * in,
				ph - 2 * in,
				(float) (ph - 2 * in) / plate.h());
		int col = act ? 0xFFFFFFFF : hovered ? TEXT_ACTIVE
				: 0xFFD8C8A8;
		int labelW = font.width(text);
		// The icon, gap and label are centred as one group, so adding an icon shifts the label
		// right.
		int groupW = labelW + (icon != null ? ICON_SIZE + ICON_GAP : 0);
		int groupX = x + (width - groupW) / 2;
		if (icon != null) {
			// The icon's longer side is fitted to 11 px, keeping its aspect ratio. A 32×16 texture
			// becomes 11 × round(5.5) = 11×6.
			int iw = iconTexW >= iconTexH ? ICON_SIZE
					: Math.round((float) (ICON_SIZE * iconTexW)
							/ iconTexH);
			int ih = iconTexH >= iconTexW ? ICON_SIZE
					: Math.round((float) (ICON_SIZE * iconTexH)
							/ iconTexW);
			// ty is the top of the 8 px text line, raised 1 px. The icon is centred on ty + 5,
			// which lines it up with the glyphs.
			float ty = y + (height - 8) / 2 - 1;
			float cy = ty + 5;
			g.pose().pushPose();
			g.pose().translate(groupX + (ICON_SIZE - iw) / 2f, cy - ih / 2f, 0);
			Kit.image(g, new Kit.Piece(iconPath, iconTexW, iconTexH, 0, 0, 0, 0), 0, 0, iw, ih);
			g.pose().popPose();
			// The text shadow is drawn only on the active tab.
			g.drawString(font, text, groupX + ICON_SIZE + ICON_GAP, y + (height - 8) / 2 - 1, col, act);
		} else {
			g.drawString(font, text, x + (width - labelW) / 2, y + (height - 8) / 2 - 1, col, act);
		}
	}

	/**
	 * Spans the full tab width but only the plate's rows, plus 1 px above and below.
	 */
	private boolean onPlate(double mx, double my) {
		int ph = Math.max(10, height - 20);
		int py = y + (height - ph) / 2;
		return mx >= x && mx < x + width && my >= py - 1
				&& my < py + ph + 1;
	}

	@Override
	public Node hitTest(double refX, double refY) {
		return onPlate(refX, refY) ? super.hitTest(refX, refY) : null;
	}
}
