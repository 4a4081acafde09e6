/*
 * Screen of the linked ship barrels (BarrelLinks.TYPE): a chest page in the shared inventory frame
 * whose container can hold up to 96 rows. Only the rows that fit between the frame top and the
 * hotbar are laid out; the others are parked off-screen, and the mouse wheel over the panel moves
 * the visible window one row at a time. A scroll bar on the grid's right shows the window when
 * the rows do not all fit.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.kit.Kit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Grand stockage des tonneaux liés : grille de 9 colonnes qui défile. */
public class BigStorageScreen extends KitChestScreen {

    /** Largeur de la barre de défilement et son écart à la grille (px canvas). */
    private static final int BAR_W = 6, BAR_GAP = 3;

    /** First visible row. */
    private int scroll;

    public BigStorageScreen(AbstractContainerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 9);
    }

    private int totalRows() {
        return (containerSize + cols - 1) / cols;
    }

    /**
     * Rows that fit in the centre area once the panel's crown band, gaps and base are taken off;
     * at least one.
     */
    private int visibleRows() {
        int chrome = Math.round(Kit.INV_PANEL.t() * K) + 2 * GAP + 2 + Math.round(Kit.INV_PANEL.b() * K * 0.6f);
        int fit = (centerBottom() - centerTop() - chrome + 1) / STEP;
        return Math.max(1, Math.min(totalRows(), fit));
    }

    private boolean scrolls() {
        return totalRows() > visibleRows();
    }

    /** The grid keeps room on its right for the scroll bar. */
    @Override
    protected int gridW() {
        return super.gridW() + (scrolls() ? BAR_GAP + BAR_W : 0);
    }

    @Override
    protected int gridH() {
        return visibleRows() * STEP - 1;
    }

    @Override
    protected void layoutContainer() {
        int vis = visibleRows();
        // A resize can shrink the window, so the first row is clamped again here.
        scroll = Math.max(0, Math.min(scroll, totalRows() - vis));
        int gx = gridX() + 1, gy = gridY() + 1;
        for (int i = 0; i < containerSize; i++) {
            int row = i / cols - scroll;
            if (row >= 0 && row < vis) place(menu.slots.get(i), gx + (i % cols) * STEP, gy + row * STEP);
            else place(menu.slots.get(i), -10000, -10000);
        }
    }

    @Override
    protected void drawCenter(GuiGraphics g, Font font, int rmx, int rmy, float pt) {
        super.drawCenter(g, font, rmx, rmy, pt);
        if (!scrolls()) return;
        int total = totalRows(), vis = visibleRows();
        int bx = gridX() + gridW() - BAR_W, by = gridY(), bh = gridH();
        Kit.nine(g, Kit.SCROLL_TRACK, bx, by, BAR_W, bh, BAR_W / (float) Kit.SCROLL_TRACK.w());
        // The thumb's length is the visible share of the rows, and its offset the scrolled share.
        int th = Math.max(8, bh * vis / total);
        int ty = by + (bh - th) * scroll / Math.max(1, total - vis);
        Kit.nine(g, Kit.SCROLL_THUMB, bx, ty, BAR_W, th, BAR_W / (float) Kit.SCROLL_THUMB.w());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double[] v = pick(mx, my);
        double rx = canvas.toRefX(v[0]), ry = canvas.toRefY(v[1]);
        // Only the wheel over the container panel scrolls; elsewhere the frame gets it.
        if (sy != 0 && scrolls() && rx >= boxX() && rx < boxX() + boxW() && ry >= boxY() && ry < boxY() + boxH()) {
            int max = totalRows() - visibleRows();
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
            layoutContainer();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
