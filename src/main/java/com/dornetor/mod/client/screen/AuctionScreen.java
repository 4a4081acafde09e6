/*
 * Shows the auction house full screen and scales it from a 590 by 332 reference space to the
 * window through a UICanvas. Rendering, clicks and scrolling convert screen coordinates into that
 * space before they reach the AuctionTabRenderer. Typed characters and keys go to the tab first,
 * and the Screen handles them only when the tab does not consume them.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.screen.tab.AuctionTabRenderer;
import com.dornetor.mod.client.screen.ui.UICanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Écran de l'hôtel des ventes : un wrapper plein écran autour d'un
 * {@link AuctionTabRenderer}, rendu mis à l'échelle d'un repère de référence.
 * Ouvert via {@link #open()}.
 */
public final class AuctionScreen extends Screen {
    private final AuctionTabRenderer auctionTab = new AuctionTabRenderer();
    private final UICanvas canvas = new UICanvas(590, 332, 2.0F);

    public AuctionScreen() {
        super(Component.literal("Hôtel des ventes"));
    }

    /** Affiche l'hôtel des ventes (ne fait rien hors partie). */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.setScreen(new AuctionScreen());
    }

    /** Affiche l'hôtel des ventes bloqué sur un seul vendeur. */
    public static void openSeller(String sellerUuid, String sellerName) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        AuctionScreen screen = new AuctionScreen();
        screen.auctionTab.lockToSeller(sellerUuid, sellerName);
        mc.setScreen(screen);
    }

    @Override
    protected void init() {
        // Minecraft calls init when the screen opens and on each window resize, so the canvas
        // follows the window size.
        canvas.resize(this.width, this.height);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Reference-space mouse coordinates are truncated to int before they reach the tab.
        int rmx = (int) canvas.toRefX(mx);
        int rmy = (int) canvas.toRefY(my);
        // floor and ceil widen the visible reference area to cover the whole window even when its
        // aspect ratio differs from the reference. x1 - x0 and y1 - y0 then give the width and
        // height the tab must fill.
        int x0 = (int) Math.floor(canvas.toRefX(0));
        int x1 = (int) Math.ceil(canvas.toRefX(this.width));
        int y0 = (int) Math.floor(canvas.toRefY(0));
        int y1 = (int) Math.ceil(canvas.toRefY(this.height));
        canvas.withTransform(g, () -> auctionTab.render(g, rmx, rmy, x0, x1 - x0, y0, y1 - y0, canvas));
        // Native widgets are drawn after the canvas, so they appear on top and are not scaled.
        super.render(g, mx, my, delta); // widgets natifs
        // The tooltip gets both reference and raw mouse coordinates.
        auctionTab.renderTooltip(g, font, rmx, rmy, mx, my); // tooltip, hors transformation du canvas
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int rmx = (int) canvas.toRefX(mx);
        int rmy = (int) canvas.toRefY(my);
        // Only the left button is offered to the tab; other buttons go straight to the Screen.
        if (button == 0 && auctionTab.mouseClicked(rmx, rmy)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        double rmx = canvas.toRefX(mx);
        double rmy = canvas.toRefY(my);
        // Scroll positions stay as doubles, and only vertical scroll reaches the tab.
        if (auctionTab.mouseScrolled(rmx, rmy, scrollY)) return true;
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (auctionTab.charTyped(chr)) return true;
        return super.charTyped(chr, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The Screen sees a key such as Escape only when the tab has not consumed it.
        if (auctionTab.keyPressed(keyCode)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }

    @Override
    protected void renderBlurredBackground(float delta) {
        // Pas de flou.
    }
}
