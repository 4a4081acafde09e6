package com.dornetor.mod.client.screen.ui.node;

import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** The common screen frame: textured body, optional title and underline.
 *  Children are laid out to fill the content box. */
public final class PanelNode extends Node {

    /**
     * The texture is a 500px square with a 32px border, passed to texturedPanel so the edges
     * aren't stretched.
     */
    private static final ResourceLocation PANEL_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/panel_bg.png");
    private static final int PANEL_TEX_SIZE = 500;
    private static final int PANEL_TEX_BORDER = 32;
    /** Title bar height in reference pixels; the underline is drawn at this offset. */
    public static final int TITLE_H = 22;

    private final String title;

    public PanelNode(String title) {
        this.title = title;
    }

    @Override
    public void layout(int x, int y, int availW, int availH) {
        // The auto-sizing step runs first, because contentW and contentH depend on the resolved
        // width and height.
        super.layout(x, y, availW, availH);
        for (Node c : children) {
            // Every child gets the whole content box, so several children overlap rather than
            // stack.
            c.layout(contentX(), contentY(), contentW(), contentH());
        }
    }

    @Override
    protected void drawSelf(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {
        CustomButton.texturedPanel(g, PANEL_TEX, x, y, width, height, PANEL_TEX_SIZE, PANEL_TEX_BORDER);

        if (title != null) {
            Font font = Minecraft.getInstance().font;
            // The title is centered horizontally. The underline sits at TITLE_H, a little below
            // the text.
            g.drawCenteredString(font, title, x + width / 2, y + 8, 0xFFFFFFFF);
            g.fill(x + 8, y + TITLE_H, x + width - 8, y + TITLE_H + 1, 0xA05C574E);
        }
    }
}
