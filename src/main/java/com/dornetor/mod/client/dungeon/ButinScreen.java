/*
 * Shows a full-screen, non-pausing sheet that lists the item stacks of up to four titled groups as
 * wrapped grids, inside a panel centred on the screen. init fixes the panel rectangle. Each frame,
 * render recomputes the scroll area bounds and the content height, and mouseScrolled reads both to
 * clamp the scroll offset, so a scroll that comes before the first render clamps to zero. The
 * sheet closes from its button, from a left click outside the panel, or from the loot sheet key.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Fiche « Butin possible » : tout le butin du donjon, par groupe. */
public final class ButinScreen extends Screen {
    /**
     * Titles are matched to groups by position, and the loop stops at this array's length, so any
     * group past the fourth is never drawn.
     */
    private static final String[] TITLES = {"Coffre épique · salle du trésor", "Coffres", "Tonneaux", "Ajouté par l'équipe"};
    /**
     * Each cell is 22 px with a 2 px gutter, so the grid step is 24 px.
     */
    private static final int CELL = 22;

    private final String nom;
    private final List<List<ItemStack>> groups;
    private final float scale = 0.22F;
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int inner;
    private int top;
    private int bottom;
    private int contentH;
    private double scroll;

    ButinScreen(String nom, List<List<ItemStack>> groups) {
        super(Component.literal("Butin possible"));
        this.nom = nom;
        this.groups = groups;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render paints its own 0x99 black veil; without this override the default
     * background would also be drawn.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Voile dessiné dans render.
    }

    @Override
    protected void init() {
        inner = KitGui.inset(scale) + 8;
        // The panel is capped at 360×300 and keeps an 8 px margin on each side. For example, a
        // screen 300 wide gives pw 284 and px 8.
        pw = Math.min(this.width - 16, 360);
        ph = Math.min(this.height - 16, 300);
        px = (this.width - pw) / 2;
        py = (this.height - ph) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Voile 60 % sur tout l'écran.
        g.fill(0, 0, this.width, this.height, 0x99000000);
        KitGui.panel(g, this.font, px, py, pw, ph, scale, "BUTIN POSSIBLE", nom);
        g.flush();

        int x = px + inner;
        int w = pw - 2 * inner;
        top = py + KitGui.headerH(scale) + 8;
        // The close button is 20 px tall and its top sits 22 px above the inset bottom edge. The
        // scroll area stops 6 px above the button.
        int btnY = py + ph - KitGui.inset(scale) - 22;
        bottom = btnY - 6;
        boolean closeHover = mouseX >= px + pw / 2 - 50 && mouseX < px + pw / 2 + 50 && mouseY >= btnY && mouseY < btnY + 20;
        KitGui.button(g, this.font, px + pw / 2 - 50, btnY, 100, 20, "Fermer", 0, closeHover, false);

        // For example, w = 300 gives 302/24 = 12 columns and gridPx = 286, and gx then centres the
        // spare 14 px by shifting 7. A narrow panel still gets one column.
        int cols = Math.max(1, (w + 2) / (CELL + 2));
        int gridPx = cols * (CELL + 2) - 2;
        int gx = x + (w - gridPx) / 2;
        ItemStack hover = null;
        g.enableScissor(px + inner - 2, top, px + pw - inner + 2, bottom);
        int y = top + 6 - (int) scroll;
        // y0 marks the start, so if y has not moved, every group was empty and the placeholder
        // text is drawn instead.
        int y0 = y;
        for (int gi = 0; gi < groups.size() && gi < TITLES.length; gi++) {
            List<ItemStack> stacks = groups.get(gi);
            if (stacks.isEmpty()) continue;
            KitPage.heading(g, this.font, TITLES[gi], x, y + 1, w);
            y += 16;
            for (int i = 0; i < stacks.size(); i++) {
                int cx = gx + (i % cols) * (CELL + 2);
                int cy = y + (i / cols) * (CELL + 2);
                Kit.image(g, EntreePanel.CASE, cx, cy, CELL, CELL);
                g.renderItem(stacks.get(i), cx + 3, cy + 3);
                // The hover test also requires the mouse to be inside the clipped area, so cells
                // scrolled out of view cannot raise a tooltip.
                if (mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL && mouseY >= top && mouseY < bottom) {
                    hover = stacks.get(i);
                }
            }
            // The row count is the ceiling of size/cols. For example, 13 stacks in 12 columns make
            // 2 rows, adding 48 + 8 px.
            y += ((stacks.size() + cols - 1) / cols) * (CELL + 2) + 8;
        }
        if (y == y0) {
            g.drawString(this.font, "Rien à montrer pour ce donjon.", x, top + 4, 0xFFA0A8B8, false);
        }
        contentH = y - y0 + 6;
        g.disableScissor();
        // The tooltip is drawn after the scissor is turned off so the panel clip cannot cut it.
        if (hover != null) g.renderTooltip(this.font, hover, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel unit moves 20 px, and scrolling up lowers the offset. The offset is held
        // between 0 and contentH minus the visible height, so content shorter than the area never
        // scrolls.
        scroll = Math.max(0, Math.min(Math.max(0, contentH - (bottom - top)), scroll - scrollY * 20));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // This must use the same formula as render, or the click target and the drawn button drift
        // apart.
        int btnY = py + ph - KitGui.inset(scale) - 22;
        if (button == 0 && mouseX >= px + pw / 2 - 50 && mouseX < px + pw / 2 + 50 && mouseY >= btnY && mouseY < btnY + 20) {
            FoxSounds.play("ui.dialogue_choice");
            onClose();
            return true;
        }
        // A click on the panel edge itself counts as inside.
        if (button == 0 && (mouseX < px || mouseX > px + pw || mouseY < py || mouseY > py + ph)) {
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The key that opens the sheet also closes it, so it works as a toggle.
        if (KeyBindings.LOOT_SHEET.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
