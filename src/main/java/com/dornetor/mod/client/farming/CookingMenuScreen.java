/*
 * Draws a full-window cooking or alchemy station page on a fixed-size scaled canvas and turns
 * clicks into requests sent to the server. init works out the page geometry in canvas space from
 * the window size, then moves the menu's slots into that layout. render clears the window, then
 * inside the canvas transform draws the page, the container's slots and items, and a tooltip.
 * Mouse input is converted to canvas coordinates before it hits the quantity buttons, recipe list
 * or queue, and before it is passed to the container screen, so slot clicks line up with where the
 * slots are drawn. Recipe clicks and queue-row clicks both go out as a CookingStartPacket.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.net.ClientSend;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.farming.CookingMenu;
import com.dornetor.mod.farming.CookingRecipes;
import com.dornetor.mod.farming.CookingTableBlockEntity;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.farming.RecipeBook;
import com.dornetor.mod.farming.RecipeScrollItem;
import com.dornetor.mod.farming.Station;
import com.dornetor.mod.inventory.FoxInventoryMenu;
import com.dornetor.mod.mixin.SlotAccessor;
import com.dornetor.mod.network.CookingStartPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CookingMenuScreen extends AbstractContainerScreen<CookingMenu> {

    /**
     * Slot pitch: an 18px slot box plus a 1px gap. Grid widths are computed as columns × STEP − 1
     * to drop the trailing gap; for example, 8 columns give 151px.
     */
    private static final int STEP = 19;
    private static final int SLOT = 18;
    /** Header height. */
    private static final int TOP = 26;
    /**
     * Height of a recipe row. It is also the scroll unit, so one wheel notch moves one row, and
     * the distance a section title sits above its slots.
     */
    private static final int ROW_H = 26;
    /**
     * Queue row height. queueRowAt and renderQueue both use it, so hit rows match drawn rows.
     */
    private static final int QROW_H = 13;
    private static final int BAG_GAP = 5;
    private static final int INV_COLS = 8;
    /** Dim fill drawn over bag slots beyond the equipped bag's capacity. */
    private static final int LOCKED_SLOT_BG = 0x66101114;

    /**
     * All layout, hit-testing and slot positions use this canvas's reference coordinates; raw
     * window coordinates always pass through toRefX/toRefY first.
     */
    private final UICanvas canvas = new UICanvas(590, 332, 2.0f);

    /** Craft quantity per click (1..16). */
    private static int qty = 1;

    /**
     * Written by renderQty on every frame, so click and scroll hit-tests use the button positions
     * from the last drawn frame.
     */
    private int qMinusX, qPlusX, qMaxX, qY;
    /**
     * Pixel offset into the recipe list, kept within 0 to recipes × ROW_H − listH.
     */
    private double scroll;

    // Page geometry (canvas space).
    private int X0, X1, Y0, Y1;
    private int invX, invW, gridX, gridY, hotX, hotY;
    private int colAX, basketY, outputY, flaskY, listX, listY, listW, listH, queueX, queueY, queueW;
    /**
     * True when the queue gets its own column to the left of the inventory; false when it stacks
     * under the output slots.
     */
    private boolean wide;

    public CookingMenuScreen(CookingMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        // imageWidth/imageHeight must be set before super.init computes leftPos/topPos. Both are
        // then forced to 0 because every slot position is an absolute canvas coordinate.
        canvas.resize(0, 0, width, height);
        this.imageWidth = canvas.width();
        this.imageHeight = canvas.height();
        super.init();
        leftPos = 0;
        topPos = 0;

        // The window edges in canvas space, rounded outward so the page backdrop covers every
        // window pixel.
        X0 = (int) Math.floor(canvas.toRefX(0));
        X1 = (int) Math.ceil(canvas.toRefX(width));
        Y0 = (int) Math.floor(canvas.toRefY(0));
        Y1 = (int) Math.ceil(canvas.toRefY(height));

        // Right column: player inventory, hotbar at the bottom.
        invW = 191;
        invX = X1 - invW;
        // Centres the 8-column grid in the 191px column: (191 − 151) / 2 = 20.
        gridX = invX + (invW - (INV_COLS * STEP - 1)) / 2;
        gridY = Y0 + TOP + 30;
        // Centres the 9-slot hotbar: (191 − 170) / 2 = 10 by integer division.
        hotX = invX + (invW - (9 * STEP - 1)) / 2;
        // The hotbar's 18px row ends 10px above the bottom edge.
        hotY = Y1 - 10 - SLOT;

        // Left column: basket, empty flasks (alchemy only), output slots.
        colAX = X0 + 12;
        basketY = Y0 + TOP + 30;
        // The flask row sits below the three basket rows plus 30px for its title. Outside alchemy,
        // the output takes the flask row's place.
        flaskY = basketY + 3 * STEP + 30;
        outputY = station() == Station.ALCHEMY ? flaskY + STEP + 30 : flaskY;

        // The recipe list takes the remaining width; if it would be narrower
        // than 160px next to a queue column, the queue moves below the output
        // in the left column instead.
        int x2 = invX - 10;
        // The recipe list starts right of the 4-slot-wide left column plus a 14px margin.
        listX = colAX + 4 * STEP + 14;
        // List width left over if a 116px queue column and a 12px gap are reserved. For example,
        // with 300px between listX and x2, lw is 172, so the wide layout is used.
        int lw = x2 - 116 - 12 - listX;
        wide = lw >= 160;
        // 48px below the header leaves room for the column title and the quantity row at TOP + 29.
        listY = Y0 + TOP + 48;
        listH = Y1 - 10 - listY;
        if (wide) {
            queueW = 116;
            queueX = x2 - queueW;
            queueY = Y0 + TOP + 30;
            listW = queueX - 14 - listX;
        } else {
            // In the narrow layout the queue is as wide as four slots: 75px.
            queueW = 4 * STEP - 1;
            queueX = colAX;
            // The queue goes below the two output rows plus room for its title.
            queueY = outputY + 2 * STEP + 28;
            listW = x2 - listX;
        }

        // Re-clamps the scroll because a resize can shrink listH. For example, 10 recipes × 26 =
        // 260 with listH 200 allow at most 60.
        int maxScroll = Math.max(0, recipes().size() * ROW_H - listH);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // Must run after the geometry above, which it reads.
        placeSlots();
    }

    /** Slot layout: 0-11 basket, 12-19 output, 20-23 flasks, 24-50 player
     *  storage, 51-59 hotbar, 60-72 extra storage rows, 73-74 equipped bags
     *  (kept off-screen), 75-122 the 3×8 contents of each bag. */
    private void placeSlots() {
        // Basket slots form a 4×3 grid: slot i goes in column i % 4, row i / 4. The +1 puts the
        // item inside the 18px box, which slotBox draws at s.x − 1.
        for (int i = 0; i < 12; i++) {
            set(i, colAX + 1 + (i % 4) * STEP, basketY + 1 + (i / 4) * STEP);
        }
        for (int i = 0; i < 8; i++) {
            set(12 + i, colAX + 1 + (i % 4) * STEP, outputY + 1 + (i / 4) * STEP);
        }
        boolean alch = station() == Station.ALCHEMY;
        // Outside alchemy, the flask slots move to −10000, far off the canvas, so they are neither
        // drawn nor clickable.
        for (int i = 0; i < 4; i++) {
            set(20 + i, alch ? colAX + 1 + i * STEP : -10000, alch ? flaskY + 1 : -10000);
        }
        // Main storage and the extra rows share one 8-wide grid.
        for (int k = 0; k < 40; k++) {
            // Cells k 0–26 map to slots 24–50 and k 27–39 to slots 60–72, filling 5 rows of 8. For
            // example, k = 27 becomes slot 60 at row 3, column 3.
            int idx = k < 27 ? 24 + k : 60 + (k - 27);
            set(idx, gridX + 1 + (k % INV_COLS) * STEP, gridY + 1 + (k / INV_COLS) * STEP);
        }
        // The bag slots themselves stay off-screen; their contents sit under
        // the main grid.
        for (int b = 0; b < 2; b++) {
            set(73 + b, -10000, -10000);
            // Each bag's 24 content slots form a 3×8 block starting at bagY(b).
            for (int l = 0; l < 24; l++) {
                set(75 + b * 24 + l, gridX + 1 + (l % INV_COLS) * STEP, bagY(b) + 1 + (l / INV_COLS) * STEP);
            }
        }
        // Hotbar slots 51–59 go in one row at hotY.
        for (int c = 0; c < 9; c++) {
            set(51 + c, hotX + 1 + c * STEP, hotY + 1);
        }
    }

    /** Rows of the main storage grid. */
    private int mainRows() {
        // Must match the 40 cells laid out in placeSlots: 40 / 8 = 5.
        return 5;
    }

    /** Top of bag b's slot block. */
    private int bagY(int b) {
        int rowsPerBag = 3;
        // Worked values: bag 0 starts at gridY + 95 + 5, and bag 1 at gridY + 95 + 10 + 57 = gridY
        // + 162.
        return gridY + mainRows() * STEP + BAG_GAP * (b + 1) + b * rowsPerBag * STEP;
    }

    private void set(int idx, int x, int y) {
        // Indices past the menu's slot count are ignored, so placeSlots works with a menu that has
        // fewer slots.
        if (idx >= menu.slots.size()) return;
        // Positions are written through the SlotAccessor interface rather than on Slot directly.
        SlotAccessor sa = (SlotAccessor) menu.slots.get(idx);
        sa.setX(x);
        sa.setY(y);
    }

    // -------------------------------------------------------------------
    // Data
    // -------------------------------------------------------------------

    private CookingTableBlockEntity table() {
        return menu.table();
    }

    private Station station() {
        // Without a table, the screen falls back to cooking.
        return table() != null ? table().station() : Station.COOKING;
    }

    private boolean known(CookingRecipes.Recipe r) {
        LocalPlayer p = Minecraft.getInstance().player;
        // With no local player, every recipe counts as unknown.
        return p != null && RecipeBook.knows(p, station(), r);
    }

    /** Known recipes first, then those that can be made now; station order
     *  otherwise. */
    private List<CookingRecipes.Recipe> recipes() {
        // Sorts a new list, so the station's own order is not changed. List.sort is stable, so
        // within each group station order remains. A makeable unknown recipe still sorts after
        // every known one.
        List<CookingRecipes.Recipe> out = new ArrayList<>(station().recipes());
        CookingTableBlockEntity be = table();
        out.sort(Comparator.<CookingRecipes.Recipe>comparingInt(r -> known(r) ? 0 : 1)
                .thenComparingInt(r -> be != null && be.canMake(r) ? 0 : 1));
        return out;
    }

    /** Cuts s with an ellipsis so it fits maxW pixels when drawn at the given
     *  scale. */
    private static String fit(Font font, String s, int maxW, float scale) {
        // maxW is in drawn pixels and is converted to unscaled font units: 60px at scale 0.75
        // allows 80 font units.
        int w = Math.round(maxW / scale);
        if (font.width(s) <= w) return s;
        // Reserves the ellipsis width first and never asks for a negative width.
        return font.plainSubstrByWidth(s, Math.max(0, w - font.width("…"))).stripTrailing() + "…";
    }

    // -------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double rmx, double rmy, int button) {
        // The converted coordinates are also what super receives, so slot hits match the canvas
        // layout.
        double mx = canvas.toRefX(rmx), my = canvas.toRefY(rmy);
        CookingTableBlockEntity be = table();
        // Only a left click with a table present is handled here; everything else goes straight to
        // the container screen.
        if (button == 0 && be != null) {
            int x = (int) mx, y = (int) my;
            if (y >= qY && y < qY + 12) {
                int before = qty;
                if (x >= qMinusX && x < qMinusX + 12) {
                    qty = Math.max(1, qty - 1);
                } else if (x >= qPlusX && x < qPlusX + 12) {
                    qty = Math.min(16, qty + 1);
                } else if (x >= qMaxX && x < qMaxX + 28) {
                    qty = 16;
                }
                // A click that leaves qty unchanged, such as minus at 1, is not consumed and falls
                // through to the later checks.
                if (qty != before) {
                    click(1.3f);
                    return true;
                }
            }
            int ri = recipeAt(x, y);
            if (ri >= 0) {
                CookingRecipes.Recipe r = recipes().get(ri);
                // Only known recipes are sent, and only while fewer than 6 orders are queued;
                // otherwise a refusal sound plays. Either way the click is consumed.
                if (known(r) && be.queue().size() < 6) {
                    send(r.id(), qty);
                    click(1.0f);
                } else {
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1.2f, 0.4f));
                }
                return true;
            }
            int qi = queueRowAt(x, y);
            if (qi >= 0) {
                // A queue click sends "#" plus the row index with count 0, meaning that order is
                // to be removed.
                send("#" + qi, 0);
                click(0.8f);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double rmx, double rmy, int button) {
        return super.mouseReleased(canvas.toRefX(rmx), canvas.toRefY(rmy), button);
    }

    @Override
    public boolean mouseDragged(double rmx, double rmy, int button, double dx, double dy) {
        // Drag deltas are divided by the canvas scale so they are in canvas units like the
        // position.
        return super.mouseDragged(canvas.toRefX(rmx), canvas.toRefY(rmy), button, dx / canvas.scaleX(), dy / canvas.scaleY());
    }

    @Override
    public boolean mouseScrolled(double rmx, double rmy, double sx, double sy) {
        int x = (int) canvas.toRefX(rmx), y = (int) canvas.toRefY(rmy);
        // The wheel over the quantity control, from the minus button to the end of MAX, steps qty
        // by one per notch within 1–16.
        if (y >= qY && y < qY + 12 && x >= qMinusX && x < qMaxX + 28) {
            qty = Math.max(1, Math.min(16, qty + (sy > 0 ? 1 : -1)));
            return true;
        }
        if (x >= listX && x < listX + listW && y >= listY && y < listY + listH) {
            int maxScroll = Math.max(0, recipes().size() * ROW_H - listH);
            // Scrolling up (sy > 0) lowers the offset by one row per notch, clamped to the list's
            // range.
            scroll = Math.max(0, Math.min(maxScroll, scroll - sy * ROW_H));
            return true;
        }
        // Pass canvas-space coordinates on to the container screen.
        return super.mouseScrolled(canvas.toRefX(rmx), canvas.toRefY(rmy), sx, sy);
    }

    /** No click counts as outside the container: the page fills the screen. */
    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) {
        return false;
    }

    private int recipeAt(int x, int y) {
        if (x >= listX && x < listX + listW && y >= listY && y < listY + listH) {
            // Row index = (y − listY + scroll) / 26. For example, 30px below listY with scroll 52
            // gives 82 / 26 = 3.
            int i = (int) ((y - listY + scroll) / ROW_H);
            if (i >= 0 && i < recipes().size()) {
                return i;
            }
        }
        return -1;
    }

    /** Queue row under (x, y); clicking it removes that order. */
    private int queueRowAt(int x, int y) {
        CookingTableBlockEntity be = table();
        if (be == null || x < queueX || x >= queueX + queueW) return -1;
        // When a batch is cooking, the rows start 30px lower, under the progress card; this must
        // match renderQueue's y += 30.
        int y0 = queueY + (be.isCooking() ? 30 : 0);
        // Division truncates toward zero, so a point up to 12px above y0 would give 0; the y ≥ y0
        // test rejects it.
        int i = (y - y0) / QROW_H;
        return (y >= y0 && i >= 0 && i < be.queue().size()) ? i : -1;
    }

    private void send(String recipe, int count) {
        // The chat message is shown only when ClientSend.toServer reports failure and a player
        // exists.
        if (!ClientSend.toServer(new CookingStartPacket(menu.pos, recipe, count)) && minecraft != null && minecraft.player != null) {
            // Tell the player when the server can't receive the request.
            minecraft.player.displayClientMessage(
                    Component.literal("La cuisine n'est pas encore active sur ce serveur."), false);
        }
    }

    private void click(float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.5f));
    }

    // -------------------------------------------------------------------
    // Render
    // -------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // No dim overlay — the page IS the background.
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
    }

    protected void renderSlotHighlight(GuiGraphics g, Slot slot, int x, int y, float z) {
        // Hover is drawn by slotBox.
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
    }

    @Override
    public void render(GuiGraphics g, int rmx, int rmy, float pt) {
        // Filled in raw window coordinates before the transform, so areas outside the canvas are
        // covered too.
        g.fill(0, 0, width, height, 0xFF060A12);
        int mx = (int) canvas.toRefX(rmx), my = (int) canvas.toRefY(rmy);
        // Everything inside uses canvas-space mouse coordinates.
        canvas.withTransform(g, () -> {
            renderPage(g, mx, my);
            super.render(g, mx, my, pt);
            int ri = recipeAt(mx, my);
            // The recipe tooltip is shown only while no stack is carried; otherwise the
            // container's own tooltip applies.
            if (ri >= 0 && menu.getCarried().isEmpty()) {
                recipeTooltip(g, recipes().get(ri), mx, my);
            } else {
                renderTooltip(g, mx, my);
            }
        });
    }

    private void renderPage(GuiGraphics g, int mx, int my) {
        CookingTableBlockEntity be = table();
        PageStyle.backdrop(g, X0, Y0, X1 - X0, Y1 - Y0);
        // Header.
        g.fillGradient(X0, Y0, X1, Y0 + TOP, 0xFF151B28, 0xFF0E131E);
        g.fill(X0, Y0 + TOP - 1, X1, Y0 + TOP, 0x80F5BF7A);
        PageStyle.diamond(g, X0 + 14, Y0 + TOP / 2, 3, 0xFFF5BF7A);
        g.drawString(font, station().title, X0 + 23, Y0 + TOP / 2 - 4, 0xFFFFD98A, true);
        // The chip is placed 6px after the measured title width.
        PageStyle.small(g, font, station().chip,
                X0 + 29 + font.width(station().title), Y0 + TOP / 2 - 2, 0xFFA0A8B8);
        int hintW = KeyHint.width(font, "Fermer", "ÉCHAP");
        KeyHint.draw(g, font, X1 - 10 - hintW, Y0 + TOP / 2 - 5, "Fermer", "ÉCHAP");

        // Player inventory column: storage, extra rows, bag contents, hotbar.
        PageStyle.column(g, invX, Y0 + TOP, X1 - invX, Y1 - Y0 - TOP, false);
        columnTitle(g, "INVENTAIRE", invX, invW, Y0 + TOP + 2);
        // These slot ranges match placeSlots: main storage, extra rows, bag contents, then the
        // hotbar.
        slots(g, mx, my, 24, 51);
        slots(g, mx, my, 60, 73);
        renderBags(g, mx, my);
        g.fill(invX + 8, hotY - 6, X1 - 8, hotY - 5, 0x40F5BF7A);
        slots(g, mx, my, 51, 60);

        // Basket.
        int n = be != null ? be.itemCount() : 0;
        // The item count is appended only when it is above zero.
        columnTitle(g, "CORBEILLE" + (n > 0 ? " · " + n : ""), colAX - 4, STEP * 4 + 7, Y0 + TOP + 2);
        slots(g, mx, my, 0, 12);

        // Empty flasks (alchemy).
        if (station() == Station.ALCHEMY) {
            // Section titles sit ROW_H + 1 above the first slot row, inside the 30px gap left by
            // init.
            columnTitle(g, "FIOLES", colAX - 4, STEP * 4 + 7, flaskY - ROW_H - 1);
            slots(g, mx, my, 20, 24);
        }

        // Output.
        columnTitle(g, "PANIER", colAX - 4, STEP * 4 + 7, outputY - ROW_H - 1);
        slots(g, mx, my, 12, 20);

        // Recipe list.
        g.fill(listX - 8, Y0 + TOP + 8, listX - 7, Y1 - 10, 0x40F5BF7A);
        columnTitle(g, "RECETTES", listX, listW, Y0 + TOP + 2);
        renderQty(g, mx, my, listX, listX + listW, Y0 + TOP + 29);
        List<CookingRecipes.Recipe> all = recipes();
        // Clips rows that are only partly scrolled into view.
        canvas.scissor(g, listX, listY, listX + listW, listY + listH);
        int hov = recipeAt(mx, my);
        for (int i = 0; i < all.size(); i++) {
            int ry = listY + i * ROW_H - (int) scroll;
            // Rows entirely outside the visible band are not drawn at all.
            if (ry + ROW_H < listY || ry > listY + listH) {
                continue;
            }
            recipeRow(g, be, all.get(i), listX, ry, i == hov);
        }
        g.disableScissor();
        // Scroller: only drawn when the list overflows.
        int contentH = all.size() * ROW_H;
        if (contentH > listH) {
            int tx = listX + listW + 2;
            g.fill(tx, listY, tx + 2, listY + listH, 0x402A3040);
            // Thumb height is proportional to the visible fraction, with a minimum of 12. For
            // example, listH 200 and content 400 give 100.
            int th = Math.max(12, listH * listH / contentH);
            // contentH > listH here, so the divisor is never zero.
            int ty = listY + (int) ((listH - th) * (scroll / (contentH - listH)));
            g.fill(tx, ty, tx + 2, ty + th, 0xC0F5BF7A);
        }

        // The queue — its own column on a wide screen, a block under the
        // output on a narrow one.
        if (wide) {
            g.fill(queueX - 8, Y0 + TOP + 8, queueX - 7, Y1 - 10, 0x40F5BF7A);
            columnTitle(g, "EN ATTENTE", queueX, queueW, Y0 + TOP + 2);
        } else {
            columnTitle(g, "EN ATTENTE", colAX - 4, STEP * 4 + 7, queueY - ROW_H - 1);
        }
        renderQueue(g, be, mx, my);
    }

    private void columnTitle(GuiGraphics g, String title, int x, int w, int y) {
        PageStyle.scaledCentered(g, font, title, x + w / 2, y + 5, 1.1f, 0xFFFFD98A, true);
        CustomButton.separator(g, x + 4, y + 20, w - 8);
    }

    private void slots(GuiGraphics g, int mx, int my, int from, int to) {
        for (int i = from; i < to && i < menu.slots.size(); i++) {
            slotBox(g, menu.slots.get(i), mx, my);
        }
    }

    private void slotBox(GuiGraphics g, Slot s, int mx, int my) {
        // Hover is tested against the 16px item area, not the 18px box.
        boolean hov = mx >= s.x && mx < s.x + 16 && my >= s.y && my < s.y + 16;
        CustomButton.slot(g, s.x - 1, s.y - 1, SLOT, SLOT, hov);
        if (s.hasItem()) {
            ItemRarity.slotTint(g, s.x - 1, s.y - 1, SLOT, s.getItem());
        }
    }

    /** Bag contents up to each bag's capacity, dim fill over the rest. */
    private void renderBags(GuiGraphics g, int mx, int my) {
        int per = 3 * INV_COLS;
        for (int b = 0; b < 2; b++) {
            // The capacity comes from the item in the bag slot; cells at or past it get only the
            // dim fill.
            int cap = FoxInventoryMenu.bagCapacity(menu.slots.get(73 + b).getItem());
            for (int l = 0; l < per; l++) {
                Slot s = menu.slots.get(75 + b * per + l);
                if (l < cap) {
                    slotBox(g, s, mx, my);
                } else {
                    g.fill(s.x - 1, s.y - 1, s.x - 1 + SLOT, s.y - 1 + SLOT, LOCKED_SLOT_BG);
                }
            }
        }
    }

    /** One recipe row: icon, name, then ingredient counts and an info line.
     *  Unknown recipes are dimmed, show a scroll icon and the lock reason. */
    private void recipeRow(GuiGraphics g, CookingTableBlockEntity be, CookingRecipes.Recipe r,
                           int x, int y, boolean hov) {
        int h = ROW_H - 3, w = listW;
        boolean know = known(r);
        int max = be != null ? be.maxBatch(r) : 0;
        // A row counts as makeable when the recipe is known and at least one batch fits in the
        // basket.
        boolean ok = know && max >= 1;
        g.fill(x, y, x + w, y + h, !know ? 0x900D111A
                : hov ? 0xD02A3346 : ok ? 0xC0182030 : 0xA0121826);
        g.renderOutline(x, y, w, h, !know ? 0x402A3040 : hov ? 0xFFF5BF7A : ok ? 0xA0C9A227 : 0x602A3040);
        if (ok) g.fill(x, y, x + 2, y + h, 0xFFF5BF7A);
        // Flush the backdrop before the item so the icon is drawn on top of it.
        g.flush();
        // An unknown recipe shows its scroll item, keyed by station and recipe, instead of the
        // result.
        g.renderItem(know ? station().result(r) : RecipeScrollItem.of(RecipeBook.key(station(), r)),
                x + 4, y + (h - 16) / 2);
        // Name on the first line; ingredients and the info line share the second.
        int tx = x + 24;
        int room = w - 28;
        g.drawString(font, fit(font, r.name(), room, 1.0f),
                tx, y + 3, !know ? 0xFFA0A8B8 : ok ? 0xFFFFD98A : 0xFFE6E9EF, true);
        int cx = tx;
        if (know) {
            for (CookingRecipes.Ingredient ing : r.ingredients()) {
                int have = be != null ? be.countFor(r, ing) : 0;
                boolean enough = have >= ing.count();
                g.pose().pushPose();
                // Ingredient icons are drawn at 0.6 scale, about 10px, on the row's second line.
                g.pose().translate(cx, y + 12.5f, 0);
                g.pose().scale(0.6f, 0.6f, 1.0f);
                g.renderItem(new ItemStack(ing.item().get()), 0, 0);
                g.pose().popPose();
                String c = String.valueOf(ing.count());
                PageStyle.small(g, font, c, cx + 11, y + 15, enough ? 0xFF6EE7A0 : 0xFFE08070);
                // Advances by 13px for the icon and gap, the count's width at 0.75 scale, and 4px
                // spacing. For example, a count 12 units wide gives 9, so cx moves by 26.
                cx += 13 + Math.round(font.width(c) * 0.75f) + 4;
            }
        }
        String info;
        int col;
        // Info priority: lock reason when unknown; what a click would queue when hovered; the
        // batch count when makeable; otherwise the base duration.
        if (!know) {
            LocalPlayer pl = Minecraft.getInstance().player;
            info = pl == null ? "Verrouillée" : RecipeBook.lockReason(pl, station(), r);
            col = 0xFF5C6370;
        } else if (hov) {
            info = "+" + qty + " en file · " + StationLabel.duration(CookingTableBlockEntity.batchTicks(r, qty));
            col = 0xFFF5BF7A;
        } else if (ok) {
            info = "×" + max + " possible";
            col = 0xFF6EE7A0;
        } else {
            info = StationLabel.duration(r.ticks());
            col = 0xFF5C6370;
        }
        // The info line is only drawn when enough room is left after the ingredients.
        int left = x + w - 4 - cx;
        // The info text is dropped entirely when 20px or less remain.
        if (left > 20) {
            PageStyle.small(g, font, fit(font, info, left, 0.75f), cx + 2, y + 15, col);
        }
    }

    /** Progress of the cooking batch + the queued orders. */
    private void renderQueue(GuiGraphics g, CookingTableBlockEntity be, int mx, int my) {
        if (be == null) {
            return;
        }
        int x = queueX, y = queueY, w = queueW;
        CookingRecipes.Recipe cur = be.recipe();
        // The progress card appears only while cooking with a resolvable recipe.
        if (be.isCooking() && cur != null) {
            g.fill(x, y, x + w, y + 28, 0xC0182030);
            g.renderOutline(x, y, w, 28, 0xA0F5BF7A);
            g.flush();
            g.renderItem(station().result(cur), x + 3, y + 4);
            String t = (be.batch() > 1 ? be.batch() + "× " : "") + cur.name();
            PageStyle.small(g, font, fit(font, t, w - 25, 0.75f), x + 22, y + 5, 0xFFFFD98A);
            PageStyle.small(g, font, StationLabel.clock(be.clientRemaining()), x + 22, y + 14, 0xFFFFFFFF);
            float p = be.clientProgress(0);
            g.fill(x + 3, y + 23, x + w - 3, y + 25, 0xFF2A3040);
            // Bar fill length is round((w − 6) × p).
            g.fill(x + 3, y + 23, x + 3 + Math.round((w - 6) * p), y + 25, 0xFFF5BF7A);
            // The queue rows start below the 28px card plus a 2px gap, matching queueRowAt.
            y += 30;
        }
        List<CookingTableBlockEntity.Order> q = be.queue();
        int hovered = queueRowAt(mx, my);
        for (int i = 0; i < q.size(); i++) {
            CookingTableBlockEntity.Order o = q.get(i);
            CookingRecipes.Recipe r = station().byId(o.recipe);
            // An order whose id is unknown to this station is skipped. Its row position is still
            // reserved through i, so drawn rows stay aligned with queueRowAt's indices.
            if (r == null) {
                continue;
            }
            int ry = y + i * QROW_H;
            // Hovered row: a click removes the order.
            boolean hov = i == hovered;
            g.fill(x, ry, x + w, ry + QROW_H - 1, hov ? 0x60802020 : 0x80121826);
            g.pose().pushPose();
            g.pose().translate(x + 2, ry + 1, 0);
            g.pose().scale(0.65f, 0.65f, 1.0f);
            g.renderItem(station().result(r), 0, 0);
            g.pose().popPose();
            String t = hov ? "Retirer de la file" : o.count + "× " + r.name();
            PageStyle.small(g, font, fit(font, t, w - 16, 0.75f), x + 14, ry + 3, hov ? 0xFFE08070 : 0xFFE6E9EF);
        }
        // The empty hint is shown only when nothing is cooking and nothing is queued.
        if (!be.isCooking() && q.isEmpty()) {
            PageStyle.small(g, font, "Rien en attente", x + 2, y + 2, 0xFF5C6370);
            PageStyle.small(g, font, fit(font, "Clique une recette", w - 4, 0.75f),
                    x + 2, y + 11, 0xFF5C6370);
        }
        if (!be.status().isEmpty()) {
            // The status line goes under all queue rows, counting any skipped ones.
            PageStyle.small(g, font, fit(font, be.status(), w, 0.75f),
                    x, y + q.size() * QROW_H + 4, 0xFFE08070);
        }
    }

    /** Craft quantity: [-] [n] [+] [MAX] with a label to the left,
     *  right-aligned on the list column. */
    private void renderQty(GuiGraphics g, int mx, int my, int x0, int x1, int y) {
        // Lays the control out right to left from x1. For example, with x1 = 400: MAX at 372, plus
        // at 350, a one-digit number box (minimum 18 wide) at 329, and minus at 314.
        qY = y;
        qMaxX = x1 - 28;
        qPlusX = qMaxX - 10 - 12;
        String n = String.valueOf(qty);
        int nw = Math.max(18, font.width(n) + 8);
        int nx = qPlusX - 3 - nw;
        qMinusX = nx - 3 - 12;
        // Full label if it fits, else short — it must never eat the buttons.
        for (String label : new String[]{"QUANTITÉ PAR CLIC", "QUANTITÉ"}) {
            // The label is drawn at 0.75 scale and needs 8px clearance before the minus button; if
            // neither label fits, none is drawn.
            if (x0 + Math.round(font.width(label) * 0.75f) + 8 <= qMinusX) {
                PageStyle.small(g, font, label, x0, y + 3, 0xFFA0A8B8);
                break;
            }
        }

        qtyButton(g, mx, my, qMinusX, "-", 12);
        g.fill(nx, y, nx + nw, y + 12, 0xC0060910);
        g.renderOutline(nx, y, nw, 12, 0x402A3040);
        g.drawString(font, n, nx + (nw - font.width(n)) / 2, y + 2, 0xFFFFD98A, false);
        qtyButton(g, mx, my, qPlusX, "+", 12);
        qtyButton(g, mx, my, qMaxX, "MAX", 28);
    }

    private void qtyButton(GuiGraphics g, int mx, int my, int x, String label, int w) {
        int y = qY;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 12;
        g.fill(x, y, x + w, y + 12, hov ? 0xD02A3346 : 0xC0182030);
        g.renderOutline(x, y, w, 12, hov ? 0xFFF5BF7A : 0x80C9A227);
        // Labels longer than one character, like MAX, are drawn small and centred; single symbols
        // use the full-size font.
        if (label.length() > 1) {
            int lw = Math.round(font.width(label) * 0.75f);
            PageStyle.small(g, font, label, x + (w - lw) / 2, y + 3, 0xFFF5BF7A);
        } else {
            g.drawString(font, label, x + (w - font.width(label)) / 2, y + 2, 0xFFF5BF7A, false);
        }
    }

    private void recipeTooltip(GuiGraphics g, CookingRecipes.Recipe r, int mx, int my) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(r.name()).withStyle(ChatFormatting.GOLD));
        if (known(r)) {
            lines.add(Component.literal(r.effect()).withStyle(ChatFormatting.GRAY));
            // Higher-tier cooking recipes need produce of at least that quality.
            int tier = station() == Station.COOKING ? CookingRecipes.tier(r.id()) : 1;
            if (tier > 1) {
                lines.add(Component.literal("Tier " + tier + " : produits de qualité "
                        + "★".repeat(tier) + " ou mieux").withStyle(ChatFormatting.GOLD));
            }
            for (CookingRecipes.Ingredient i : r.ingredients()) {
                ItemStack shown = new ItemStack(i.item().get());
                boolean produce = FarmingData.isProduce(shown);
                // When tier > 1, produce ingredients are marked with the minimum star tier they
                // need.
                lines.add(Component.literal(" " + i.count() + " × " + shown.getHoverName().getString()
                        + (produce && tier > 1 ? " ★" + tier + "+" : ""))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            // A positive required level gives the level-unlock text; otherwise the hint points to
            // finding the scroll.
            int need = RecipeBook.requiredLevel(station(), r);
            lines.add(Component.literal(need > 0
                            ? "Se débloque au niveau " + need + " de Cuisine"
                            : "Trouve son parchemin : donjons, coffres")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        g.renderComponentTooltip(font, lines, mx, my);
    }
}
