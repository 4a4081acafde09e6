/*
 * Shows a list of entries as a scrollable grid of icon-and-label buttons in a centred panel, and
 * returns to the parent screen once one is clicked. init derives the grid geometry from the screen
 * size. render and at() both read that geometry and the scroll offset, so a click lands on the
 * cell drawn under it. Picking an entry hands its id to the callback before the parent screen is
 * restored.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.client.kit.KitGui;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Sélecteur d'items en fenêtre de Kit :
 *  grille d'icônes + nom, défilement, clic → callback + retour. */
public final class PickerScreen extends Screen {
    /**
     * id is the value handed to the callback. The icon may be null or empty, and then it is simply
     * not drawn.
     */
    public record Entry(String id, String label, ItemStack icon) {}

    private final Screen parent;
    private final String head;
    private final List<Entry> items;
    private final Consumer<String> onPick;
    private final float k = 0.2F;

    /**
     * Filled by init; render, at and mouseScrolled all read these values.
     */
    private int px, py, pw, ph, in, cols, cw;
    private int top, bottom;
    private static final int RH = 20, GAP = 4;
    private double scroll;

    public PickerScreen(Screen parent, String title, List<Entry> items, Consumer<String> onPick) {
        super(Component.literal(title));
        this.parent = parent;
        this.head = title;
        this.items = items;
        this.onPick = onPick;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        in = KitGui.inset(k) + 6;
        pw = Math.min(width - 16, 420);
        // Columns are at least 130 px wide plus the gap. For example, with pw = 420 and in = 10,
        // (420 - 20 + 4) / 134 = 3 columns, and cw = (420 - 20 - 8) / 3 = 130.
        cols = Math.max(1, (pw - 2 * in + GAP) / (130 + GAP));
        cw = (pw - 2 * in - (cols - 1) * GAP) / cols;
        int rows = (items.size() + cols - 1) / cols;
        // The height is capped to the screen, and rows that do not fit are reached by scrolling.
        ph = Math.min(height - 16, KitGui.headerH(k) + 8 + rows * (RH + GAP) + KitGui.inset(k) + 8);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        top = py + KitGui.headerH(k) + 6;
        bottom = py + ph - KitGui.inset(k) - 4;
        scroll = Math.max(0, Math.min(Math.max(0, contentH() - (bottom - top)), scroll));
    }

    private int contentH() { return (items.size() + cols - 1) / cols * (RH + GAP); }

    private int at(double mx, double my) {
        if (my < top || my >= bottom || mx < px + in || mx >= px + pw - in) return -1;
        int c = (int) ((mx - px - in) / (cw + GAP));
        // Adding scroll turns the screen y into a content row, mirroring render's subtraction. Gap
        // pixels count toward the preceding cell.
        int r = (int) ((my - top + scroll) / (RH + GAP));
        int i = r * cols + c;
        // c can reach cols near the right inset, and i can pass the end within the last partial
        // row.
        return c >= cols || i >= items.size() ? -1 : i;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, head.toUpperCase(Locale.ROOT),
                items.size() + " choix");
        g.flush();
        int hov = at(mx, my);
        g.enableScissor(px + in - 2, top - 1, px + pw - in + 2, bottom);
        for (int i = 0; i < items.size(); i++) {
            int x = px + in + (i % cols) * (cw + GAP);
            int y = top + (i / cols) * (RH + GAP) - (int) scroll;
            if (y + RH < top || y > bottom) continue;
            Entry e = items.get(i);
            KitGui.button(g, font, x, y, cw, RH, "", 0, i == hov, true);
            if (e.icon() != null && !e.icon().isEmpty()) g.renderItem(e.icon(), x + 3, y + 2);
            // Leaves room for the 16 px icon drawn at x + 3 before the text at x + 22.
            String s = font.plainSubstrByWidth(e.label(), cw - 26);
            g.drawString(font, s, x + 22, y + 6, i == hov ? 0xFFFFD98A : 0xFFF3E6CF, false);
        }
        g.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scroll is clamped to between 0 and content height minus view height. For example, 240 px
        // of content in a 200 px view allows at most 40.
        scroll = Math.max(0, Math.min(Math.max(0, contentH() - (bottom - top)), scroll - sy * (RH + GAP)));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int i = at(mx, my);
        if (button == 0 && i >= 0) {
            onPick.accept(items.get(i).id());
            minecraft.setScreen(parent);
            return true;
        }
        // A click outside the panel leaves without calling the callback.
        if (mx < px || mx > px + pw || my < py || my > py + ph) { onClose(); return true; }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
