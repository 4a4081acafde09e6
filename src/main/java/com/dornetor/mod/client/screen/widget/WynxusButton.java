/*
 * Turns an EditorForm.Btn into a vanilla button. Pressing runs the Btn's action. Drawing is handed
 * to WynxusStyle.button with the label, style, hover or focus state and the left flag. The label
 * is also set as the widget message, so the default narration reads it.
 */
package com.dornetor.mod.client.screen.widget;

import com.dornetor.mod.client.story.editor.EditorForm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class WynxusButton extends AbstractButton {
	private final EditorForm.Btn btn;
	private final boolean left;
	
	public WynxusButton(int x, int y, int w, int h, EditorForm.Btn btn, boolean left) {
		super(x, y, w, h, Component.literal(btn.label()));
		this.btn = btn;
		this.left = left;
	}
	
	/**
	 * left defaults to false.
	 */
	public WynxusButton(int x, int y, int w, int h, EditorForm.Btn btn) {
		this(x, y, w, h, btn, false);
	}
	
	@Override
	public void onPress() { btn.action().run(); }
	
	@Override
	protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
		WynxusStyle.button(g, Minecraft.getInstance().font, getX(), getY(), width, height, btn.label(), btn.style(), isHoveredOrFocused(), left);
	}
	
	@Override
	protected void updateWidgetNarration(NarrationElementOutput out) {
		defaultButtonNarrationText(out);
	}
}
