/*
 * Client screen for the cooking table block at one position. It shows the six items placed on the
 * table and a scrollable grid of every recipe card, and each card shows whether the table holds
 * enough of each ingredient. init() computes the layout and clamps the scroll offset. cardX and
 * cardY turn a recipe index into scrolled screen coordinates, and hit testing, clicking and
 * drawing all share them. Each tick the screen re-reads the block entity and closes once it is
 * gone, cooking, or holding a result. A left click on a makeable card sends a start request for
 * one batch and closes the screen.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.net.ClientSend;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.farming.CookingRecipes;
import com.dornetor.mod.farming.CookingTableBlockEntity;
import com.dornetor.mod.network.CookingStartPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** Table de cuisine : recettes d'amelioration en grille (1 ou 2 colonnes,
 *  scrollable s'il y a trop de plats), ingredients requis avec compteur rouge
 *  si manquants. */
public class CookingScreen extends Screen {

    /**
     * Card height, gap between card rows, gap between columns, and the size of a square item slot,
     * all in GUI pixels.
     */
    private static final int ROW_H = 34;
    private static final int ROW_GAP = 4;
    private static final int COL_GAP = 8;
    private static final int SLOT = 20;

    private final BlockPos pos;
    /**
     * Layout values written by init(), which runs again on resize, and read by rendering and hit
     * testing.
     */
    private int panelX, panelY, panelW, panelH, rowsY;
    private int cols;
    private int cardW;
    private int listH;
    private int viewH;
    /**
     * Pixel offset into the recipe list, kept between 0 and listH - viewH.
     */
    private double scroll;

    private CookingScreen(BlockPos pos) {
        super(Component.literal("Table de cuisine"));
        this.pos = pos;
    }

    public static void open(BlockPos pos) {
        Minecraft.getInstance().setScreen(new CookingScreen(pos));
    }

    /**
     * Looks the block entity up on every call instead of caching it. Returns null when there is no
     * level or the block at pos is not a cooking table, and every caller checks for that.
     */
    private CookingTableBlockEntity table() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof CookingTableBlockEntity be ? be : null;
    }

    @Override
    protected void init() {
        // Fixed banner height of 32 used for layout, as init() has no GuiGraphics to measure the
        // banner that render draws.
        int bannerH = 12 + Math.round(14.0f) + 6;
        int n = CookingRecipes.ALL.size();
        // Two columns only when at least 520 px remain after 8 px margins on each side. For width
        // 600: 584 >= 520, so panelW = 580 and cardW = (580 - 20 - 8) / 2 = 276.
        cols = width - 16 >= 520 ? 2 : 1;
        panelW = cols == 2 ? Math.min(580, width - 16) : Math.min(310, width - 16);
        cardW = (panelW - 20 - (cols - 1) * COL_GAP) / cols;
        // Ceiling division, so 5 recipes in 2 columns give 3 rows and listH = 3*34 + 2*4 = 110.
        int rows = (n + cols - 1) / cols;
        listH = rows * ROW_H + (rows - 1) * ROW_GAP;
        // Fixed vertical space around the list, which adds up to 140 px. The visible list is at
        // least one card high, never taller than the whole list, and otherwise shrinks to fit the
        // screen.
        int chrome = 14 + bannerH + 14 + 10 + SLOT + 14 + 14 + 22;
        viewH = Math.max(ROW_H, Math.min(listH, height - 12 - chrome));
        panelH = chrome + viewH;
        panelX = (width - panelW) / 2;
        // Clamped to 6 so a panel taller than the screen keeps its top visible.
        panelY = Math.max(6, (height - panelH) / 2);
        // Follows the same vertical steps that render takes: banner, label, slot row, gap.
        rowsY = panelY + 14 + bannerH + 14 + 10 + SLOT + 14;
        // A resize can shrink listH - viewH, so the kept scroll is clamped again.
        scroll = Math.max(0, Math.min(scroll, listH - viewH));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        CookingTableBlockEntity be = table();
        // Closing once cooking starts or a result appears also dismisses the screen after another
        // player starts a recipe.
        if (be == null || be.isCooking() || !be.result().isEmpty()) onClose();
    }

    private int cardX(int i) {
        return panelX + 10 + (i % cols) * (cardW + COL_GAP);
    }

    private int cardY(int i) {
        // Row is i / cols and column is i % cols. The scroll offset shifts every card up.
        return rowsY + (i / cols) * (ROW_H + ROW_GAP) - (int) scroll;
    }

    private int hoveredCard(double mx, double my) {
        // Cards scrolled out of view still have coordinates, so hits outside the visible band are
        // rejected first.
        if (my < rowsY || my >= rowsY + viewH) return -1;
        for (int i = 0; i < CookingRecipes.ALL.size(); i++) {
            int x = cardX(i);
            int y = cardY(i);
            if (mx >= x && mx < x + cardW && my >= y && my < y + ROW_H) return i;
        }
        return -1;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (listH <= viewH) return false;
        // Each wheel step moves 20 px. Scrolling up (positive scrollY) lowers the offset.
        scroll = Math.max(0, Math.min(listH - viewH, scroll - scrollY * 20));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        CookingTableBlockEntity be = table();
        int idx = hoveredCard(mx, my);
        if (button == 0 && be != null && idx >= 0) {
            CookingRecipes.Recipe r = CookingRecipes.ALL.get(idx);
            Minecraft mc = Minecraft.getInstance();
            // Uses the client's view of the table's contents, and plays a low-pitched refusal
            // sound without closing the screen.
            if (!be.canMake(r)) {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1.2f, 0.4f));
                return true;
            }
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            // When toServer returns false and a player exists, a red chat line is shown. The
            // screen closes in both cases.
            if (!ClientSend.toServer(new CookingStartPacket(pos, r.id(), 1)) && mc.player != null) {
                mc.player.displayClientMessage(Component.literal(
                        "La cuisine n'est pas encore active sur ce serveur.").withStyle(ChatFormatting.RED), false);
            }
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        /* voile rendu dans render() pour garder le monde visible */
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fillGradient(0, 0, this.width, this.height, 0x90060A12, 0xC0060A12);
        CookingTableBlockEntity be = table();
        // Without a table only the veil is drawn, and the next tick closes the screen.
        if (be == null) return;
        int W = panelW;

        g.fill(panelX - 1, panelY - 1, panelX + W + 1, panelY + panelH + 1, 0xE0060910);
        g.fillGradient(panelX, panelY, panelX + W, panelY + panelH, 0xF0151B28, 0xF00B0F18);
        g.renderOutline(panelX, panelY, W, panelH, 0xA0F5BF7A);
        // Each panel corner gets a dark diamond with a smaller gold one on top.
        for (int[] c : new int[][]{
                {panelX, panelY}, {panelX + W - 1, panelY},
                {panelX, panelY + panelH - 1}, {panelX + W - 1, panelY + panelH - 1}}) {
            PageStyle.diamond(g, c[0], c[1], 3, 0xFF06090F);
            PageStyle.diamond(g, c[0], c[1], 2, GOLD);
        }

        int bannerH = PageStyle.banner(g, this.font, panelX + 10, panelY + 14, W - 20,
                "CUISINE", GOLD, "Table de cuisine", 1.4f);
        int y = panelY + 14 + bannerH + 14;
        PageStyle.small(g, this.font, "SUR LA PLANCHE", panelX + 12, y, 0xFFA0A8B8);
        y += 10;
        // Batched drawing is flushed around the slot fills so the item icons drawn next sit on top
        // of them.
        g.flush();
        for (int i = 0; i < 6; i++) {
            int sx = panelX + 12 + i * (SLOT + 4);
            g.fill(sx, y, sx + SLOT, y + SLOT, 0xB0101521);
            g.renderOutline(sx, y, SLOT, SLOT, 0x602A3040);
        }
        g.flush();
        for (int i = 0; i < 6; i++) {
            // Reads the first six entries of items(), one per slot.
            var s = be.items().get(i);
            if (!s.isEmpty()) g.renderItem(s, panelX + 12 + i * (SLOT + 4) + 2, y + 2);
        }
        // The hint sits just right of the six slots.
        if (be.itemCount() == 0) {
            int hx = panelX + 12 + 6 * (SLOT + 4) + 6;
            PageStyle.small(g, this.font, "Pose des ingrédients sur", hx, y + 3, 0xFFA0A8B8);
            PageStyle.small(g, this.font, "la table (clic droit)", hx, y + 12, 0xFFA0A8B8);
        }

        int hov = hoveredCard(mx, my);
        List<CookingRecipes.Recipe> all = CookingRecipes.ALL;
        // The scissor clips partly visible cards to the list area, and the loop skips cards that
        // are fully outside it.
        g.enableScissor(panelX + 1, rowsY, panelX + W - 1, rowsY + viewH);
        for (int i = 0; i < all.size(); i++) {
            int cy = cardY(i);
            if (cy + ROW_H < rowsY || cy > rowsY + viewH) continue;
            renderCard(g, be, all.get(i), cardX(i), cy, cardW, i == hov);
        }
        g.disableScissor();
        if (listH > viewH) {
            int trackX = panelX + W - 5;
            g.fill(trackX, rowsY, trackX + 2, rowsY + viewH, 0x402A3040);
            // The thumb is sized by the visible fraction, at least 12 px. For viewH 110 and listH
            // 220 it is 55 px, and it slides across the remaining 55 px as scroll goes from 0 to
            // 110.
            int thumbH = Math.max(12, viewH * viewH / listH);
            int thumbY = rowsY + (int) ((viewH - thumbH) * (scroll / (listH - viewH)));
            g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xC0F5BF7A);
        }

        int footY = panelY + panelH - 18;
        g.fill(panelX + 1, footY - 4, panelX + W - 1, footY - 3, 0x40F5BF7A);
        PageStyle.small(g, this.font, "Accroupi + clic droit : reprendre les ingrédients",
                panelX + 10, footY + 4, 0xFFA0A8B8);
        int hintW = KeyHint.width(this.font, "Fermer", "ÉCHAP");
        KeyHint.draw(g, this.font, panelX + W - 10 - hintW, footY + 2, "Fermer", "ÉCHAP");

        super.render(g, mx, my, pt);
    }

    private void renderCard(GuiGraphics g, CookingTableBlockEntity be, CookingRecipes.Recipe r,
                            int x, int y, int w, boolean hovered) {
        boolean ok = be.canMake(r);
        // Makeable cards are brighter, and brighter again when hovered. Unmakeable ones are dim
        // with a faint border.
        int bg = ok ? (hovered ? 0xD02A3346 : 0xC0182030) : 0x900D111A;
        int border = ok ? (hovered ? GOLD : 0xA0C9A227) : 0x502A3040;
        g.fill(x, y, x + w, y + ROW_H, bg);
        g.renderOutline(x, y, w, ROW_H, border);
        if (ok) g.fill(x, y, x + 2, y + ROW_H, GOLD);

        /* résultat */
        int ix = x + 7;
        int iy = y + 6;
        g.fill(ix, iy, ix + 22, iy + 22, 0xC0060910);
        g.renderOutline(ix, iy, 22, 22, ok ? 0x80F5BF7A : 0x402A3040);
        g.flush();
        g.renderItem(r.resultStack(), ix + 3, iy + 3);
        // The dimming square is lifted to z 200 so it covers the item icon instead of drawing
        // beneath it.
        if (!ok) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            g.fill(ix + 1, iy + 1, ix + 21, iy + 21, 0x900B0F18);
            g.pose().popPose();
        }

        /* ingrédients requis (à droite) */
        int cx = x + w - 6;
        List<CookingRecipes.Ingredient> ings = r.ingredients();
        // Ingredient cells are placed right to left from 6 px inside the card's right edge, so the
        // last ingredient ends up rightmost.
        for (int k = ings.size() - 1; k >= 0; k--) {
            CookingRecipes.Ingredient ing = ings.get(k);
            int have = be.countOf(ing.item().get());
            boolean enough = have >= ing.count();
            // The shown count is capped at the requirement. Having 5 of 3 reads "3/3" in green,
            // and having 1 of 3 reads "1/3" in red.
            String label = Math.min(have, ing.count()) + "/" + ing.count();
            // Small text is measured at 0.75 scale. Each cell is at least 20 px wide, and wider
            // when the label is.
            int lw = Math.round(this.font.width(label) * 0.75f);
            int cellW = Math.max(18, lw) + 2;
            cx -= cellW;
            int icx = cx + (cellW - 16) / 2;
            g.flush();
            g.renderItem(new ItemStack(ing.item().get()), icx, y + 4);
            g.pose().pushPose();
            g.pose().translate(0, 0, 200);
            if (!enough) g.fill(icx, y + 4, icx + 16, y + 20, 0x800B0F18);
            PageStyle.small(g, this.font, label, cx + (cellW - lw) / 2, y + 23,
                    enough ? 0xFF6EE7A0 : 0xFFE08070);
            g.pose().popPose();
        }

        /* nom + effet au milieu */
        int tx = ix + 30;
        // Room is the space left between the text and the leftmost ingredient cell. The small
        // second line is measured at its 0.75 scale, so it gets room / 0.75 unscaled pixels.
        int room = cx - 6 - tx;
        g.drawString(this.font, this.font.plainSubstrByWidth(r.name(), room), tx, y + 7,
                ok ? 0xFFFFD98A : 0xFFA0A8B8, true);
        String line2 = ok && hovered ? "Cliquer pour cuisiner" : r.effect();
        int col2 = ok && hovered ? GOLD : (ok ? 0xFF6EE7A0 : 0xFF5C6370);
        PageStyle.small(g, this.font, this.font.plainSubstrByWidth(line2, Math.round(room / 0.75f)),
                tx, y + 20, col2);
    }

    /**
     * Accent colour shared by the frame, the card borders and the hover text.
     */
    private static final int GOLD = 0xFFF5BF7A;
}
