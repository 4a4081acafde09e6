/*
 * Shows a container menu inside a shared inventory frame: the frame places and draws the player's
 * storage, bags, hotbar and gear, while this class centres a Kit panel for the container's own
 * slots. Panel geometry is recomputed from the frame on every call rather than cached, so layout,
 * drawing and hit tests always agree. Each render picks the real mouse position through the 3D
 * housing, draws the whole canvas into a capture, composites it, then draws tooltips and the
 * carried stack in real screen space. Every mouse event goes through the same pick before reaching
 * the base class.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.tab.CatalogTabRenderer;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.inventory.StorageExtras;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container screen drawn inside the shared {@link MMOInventoryScreen} frame: the player's storage,
 * bags, hotbar and gear are laid out by the frame, while the container's own slots sit in a
 * centred Kit panel. The whole window is captured and composited through {@link ImmersivePanels},
 * and mouse input is mapped back through the same panel pick.
 */
public class KitChestScreen extends StorageScreen {

    /**
     * Scale applied to every Kit art measurement: the crown band, the nine-slice margins, the
     * crown image and the nine-slice drawing itself.
     */
    protected static final float K = 0.22F;
    protected static final int GAP = 6; // canvas px between the title band and the first row
    private static final int PANEL_BG = 0xEC121317;   // translucent dark panel floor

    /** Shared frame geometry, secondary slots and tabs. */
    private final MMOInventoryScreen frame;
    /** 3D housing centred on the container panel. */
    private final ImmersivePanels panels3d = new ImmersivePanels();
    /** Tooltip stack reported by the frame's draw this frame. */
    private ItemStack shownHover = ItemStack.EMPTY;
    /** HUD hidden while open; the previous setting is restored on close. */
    private boolean hudHidden, savedHideGui;

    /**
     * Menu layout: [0, containerSize) the container, then 36 player slots (main 27 + hotbar 9),
     * 13 extra storage slots, the two bag-equipment slots, 24 slots for each bag, and the last 13
     * slots are the gear slots.
     */
    public KitChestScreen(AbstractContainerMenu menu, Inventory inv, Component title, int cols) {
        super(menu, inv, title, cols);
        // Bag equipment slots come after the container, the 36 player slots and the 13 extra
        // storage slots; for a 27-slot chest that is index 76.
        int bagEq = containerSize + 36 + 13;
        // The frame reads bag b's equipment stack live from the menu each time it calls this
        // lambda, so it always sees the current item.
        frame = MMOInventoryScreen.frame(b -> menu.slots.get(bagEq + b).getItem());
        // Map the frame's gear cell indices onto the real gear slots at the end of the menu.
        int gear0 = menu.slots.size() - 13;
        Map<Integer, Slot> real = new HashMap<>();
        for (int k = 0; k < 13; k++) real.put(StorageExtras.gearMenuIndex(k), menu.slots.get(gear0 + k));
        // A gear cell index with no entry makes the map return null, which is what the frame
        // receives for cells that have no real slot.
        frame.frameReal = real::get;
    }

    // ---- Geometry: the container box sits centred in the frame's centre area. ----------------
    private static int band()  { return Math.round(Kit.INV_PANEL.t() * K); }                      // crown strip
    /** Bottom trim of the nine-slice, drawn at 60% of its scaled height. */
    private static int bottomEdge()  { return Math.round(Kit.INV_PANEL.b() * K * 0.6f); }
    /**
     * Shared with boxW so the padded grid never overlaps the frame art.
     */
    private static int sideEdge() { return Math.round(Kit.INV_PANEL.l() * K); }                   // horizontal nine-slice margin

    protected String chestTitle() { return frenchTitle(title.getString()).toUpperCase(Locale.ROOT); }

    /**
     * Ceiling division: 27 slots in 9 columns gives 3 rows, and 28 slots gives 4 rows, the last
     * one only partly filled.
     */
    private int rows() { return (containerSize + cols - 1) / cols; }
    /** Grid footprint in canvas px (19 px per cell, minus the trailing gap). */
    protected int gridW() { return cols * 19 - 1; }
    protected int gridH() { return rows() * 19 - 1; }
    /** Panel width: wide enough for the padded grid and the title, capped to the frame's centre width. */
    protected int boxW() {
        // With 9 columns gridW is 170, so base is 170 plus twice (side margin + 4), and never less
        // than 120.
        int base = Math.max(120, gridW() + 2 * (sideEdge() + 4));
        int named = Minecraft.getInstance().font.width(PageStyle.wyn(chestTitle())) + 48;
        // The title-based width can widen the box, but the frame's centre width always has the
        // last word, even if the grid then overflows.
        return Math.min(frame.frameCenterW(), Math.max(base, named));
    }
    /** Frame = crown band + gap + grid + gap + base. */
    protected int boxH() { return band() + GAP + gridH() + GAP + 2 + bottomEdge(); }
    /** Horizontally centred in the frame's centre area. */
    protected int boxX() { return frame.frameCenterX() + (frame.frameCenterW() - boxW()) / 2; }
    /** Vertical bounds of the centre area, between the frame top and the hotbar. */
    protected int centerTop() { return frame.frameTop() + 4; }
    /**
     * The 10 px gap keeps the box clear of the hotbar row.
     */
    protected int centerBottom() { return frame.frameHotbarTop() - 10; }
    protected int boxY() {
        int top = centerTop(), bot = centerBottom();
        // When the box is taller than the centre area the centring offset goes negative; the max
        // pins the box to the top, so any overflow runs downward toward the hotbar.
        return Math.max(top, top + (bot - top - boxH()) / 2);
    }
    protected int gridX() { return boxX() + (boxW() - gridW()) / 2; }
    /**
     * The grid starts below the crown band plus the gap, matching the first terms of boxH.
     */
    protected int gridY() { return boxY() + band() + GAP; }

    @Override
    protected void resizeCanvas() {
        // The frame must be resized first, because the nav height and every frame position used
        // later depend on it.
        frame.frameResize(width, height);
        int nav = frame.frameNavH();
        // The canvas starts under the frame's nav bar; max(1, …) keeps the height positive when
        // the window is no taller than the nav.
        canvas.resize(0, nav, width, Math.max(1, height - nav));
    }

    @Override
    protected void layout() {
        int c = containerSize;
        // Offsets follow the constructor's layout: ext is the extra storage, bagEq the two bag
        // equipment slots, and bagExt the 2×24 bag contents that follow them.
        int ext = c + 36, bagEq = ext + 13, bagExt = bagEq + 2;
        // Frame inventory cells 0–26 hold the main storage and cells 27–39 the extra storage, so
        // both share one grid of 40 cells.
        for (int i = 0; i < 27; i++) place(menu.slots.get(c + i), frame.frameInvX(i), frame.frameInvY(i)); // main storage
        for (int i = 0; i < 13; i++) place(menu.slots.get(ext + i), frame.frameInvX(27 + i), frame.frameInvY(27 + i)); // extra storage
        for (int b = 0; b < 2; b++) {
            place(menu.slots.get(bagEq + b), frame.frameBagEqX(b), frame.frameBagEqY(b));                  // bag equipment slot
            for (int k = 0; k < 24; k++)
                place(menu.slots.get(bagExt + b * 24 + k), frame.frameBagX(k), frame.frameBagY(b, k)); // bag contents
        }
        // Hotbar slots sit right after main storage in the menu (c+27 … c+35), not after the extra
        // storage.
        for (int i = 0; i < 9; i++)  place(menu.slots.get(c + 27 + i), frame.frameHotX(i), frame.frameHotY());     // hotbar
        // Gear slots follow the frame's cells; a gear slot without a cell is parked off-screen.
        Map<Integer, int[]> cells = frame.frameCells();
        int gear0 = menu.slots.size() - 13;
        for (int k = 0; k < 13; k++) {
            int[] p = cells.get(StorageExtras.gearMenuIndex(k));
            // Parking at -10000 keeps the slot in the menu but off screen; drawScreen skips
            // anything left of -1000 when tinting.
            if (p != null) place(menu.slots.get(gear0 + k), p[0], p[1]);
            else place(menu.slots.get(gear0 + k), -10000, -10000);
        }
        // Container slots are placed last so subclasses can replace only this step.
        layoutContainer();
    }

    @Override
    protected void layoutContainer() {
        // The backdrop is drawn one px up and left of the item, so the item origin is inset by 1
        // and the cells repeat every 19 px (18 px backdrop + 1 px gap).
        int gx = gridX() + 1, gy = gridY() + 1; // +1: slot item pos inside the 18px backdrop
        for (int i = 0; i < containerSize; i++)
            place(menu.slots.get(i), gx + (i % cols) * 19, gy + (i / cols) * 19);
    }

    @Override protected int trashX() { return frame.frameTrashX(); }
    @Override protected int trashY() { return frame.frameTrashY(); }

    /** Centred 3D housing for THIS frame, applied to the shared {@link ImmersivePanels}. */
    private void layout3d() {
        int pad = 4; // housing margin around the container frame
        // The housing rectangle is built in canvas coordinates and converted to real screen space,
        // because ImmersivePanels works in real pixels.
        float x0 = (float) canvas.toRealX(boxX() - pad), y0 = (float) canvas.toRealY(boxY() - pad);
        float x1 = (float) canvas.toRealX(boxX() + boxW() + pad), y1 = (float) canvas.toRealY(boxY() + boxH() + pad);
        frame.frameLayout3d(panels3d, new ImmersivePanels.Rect(x0, y0, x1 - x0, y1 - y0));
    }

    /** Maps a screen position back through the 3D housing; used for clicks and tooltips. */
    protected double[] pick(double mx, double my) {
        // The housing is re-laid out before every pick so a moved or resized box is always
        // hit-tested against current geometry.
        layout3d();
        return panels3d.pick(mx, my, width, height);
    }

    /** Current 3D magnitude of the housing, 1 when none is reported. */
    protected float centerMag() {
        layout3d();
        // A magnitude of zero or below is reported as 1.
        return panels3d.mag > 0 ? panels3d.mag : 1f;
    }

    @Override
    protected void init() {
        // Hide the HUD once while open, restore on close.
        if (!hudHidden) { Minecraft mc = Minecraft.getInstance(); savedHideGui = mc.options.hideGui; mc.options.hideGui = true; hudHidden = true; }
        super.init();
    }

    @Override
    public void removed() {
        // The 3D panels are closed after the base cleanup, and the HUD setting is restored only if
        // this screen changed it.
        super.removed();
        panels3d.close();
        if (hudHidden) { Minecraft.getInstance().options.hideGui = savedHideGui; hudHidden = false; }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        // The mouse is read straight from the mouse handler and scaled to GUI units, rather than
        // taken from the integer mx/my, so the pick gets sub-pixel precision.
        double emx = mc.mouseHandler.xpos() * win.getGuiScaledWidth() / win.getScreenWidth();
        double emy = mc.mouseHandler.ypos() * win.getGuiScaledHeight() / win.getScreenHeight();
        double[] v = pick(emx, emy);
        // The picked point is turned into canvas reference coordinates and floored, so the canvas
        // draws hover states for the point inside the housing.
        int rmx = (int) Math.floor(canvas.toRefX(v[0])), rmy = (int) Math.floor(canvas.toRefY(v[1]));
        realMx = mx; realMy = my; // cursor position in real screen space
        // Pending draws are flushed before capture starts so earlier GUI content does not end up
        // in the captured image.
        g.flush();
        panels3d.beginCapture(); // the whole window (and its item icons) is captured
        renderCanvas(g, rmx, rmy, pt);
        // Flushed again so the canvas batch is inside the capture when it ends.
        g.flush();
        panels3d.endCapture();
        panels3d.composite(width, height);
        // The frame's own hover stack wins only while the cursor holds nothing; otherwise the
        // container tooltip is resolved at the picked canvas position.
        if (!shownHover.isEmpty() && menu.getCarried().isEmpty()) {
            g.renderTooltip(font, shownHover, mx, my); // frame hover tooltip (real space)
        } else {
            renderTooltip(g, rmx, rmy);
        }
        if (v[0] < -9000.0 && !menu.getCarried().isEmpty()) {
            g.pose().pushPose(); // draw the carried stack at the real cursor when outside the housing
            // The z offset of 232 lifts the item above the composited panel and the tooltip
            // layers.
            g.pose().translate(0, 0, 232);
            g.renderItem(menu.getCarried(), mx - 8, my - 8);
            g.renderItemDecorations(font, menu.getCarried(), mx - 8, my - 8);
            g.pose().popPose();
        }
    }

    @Override
    protected void drawScreen(GuiGraphics g, Font font, int rmx, int rmy, float pt, int x0, int y0, int x1, int y1) {
        // The shared frame first, then the container panel on top of it.
        shownHover = frame.frameDraw(g, rmx, rmy);
        panel(g, font, boxX(), boxY(), boxW(), boxH(), chestTitle());
        drawCenter(g, font, rmx, rmy, pt);
        // Drawn last so the tint sits over both the frame slots and the centre panel.
        for (Slot s : menu.slots) // rarity tint on every visible, filled slot
            if (s.x >= -1000 && s.isActive() && s.hasItem())
                ItemRarity.slotTint(g, s.x - 1, s.y - 1, 18, s.getItem());
    }

    /** The centre panel's interior (overridden by the station screens). */
    protected void drawCenter(GuiGraphics g, Font font, int rmx, int rmy, float pt) {
        // One backdrop per container slot, highlighted when hovered.
        for (int i = 0; i < containerSize; i++) {
            Slot s = menu.slots.get(i);
            // The hover box covers the 18 px backdrop, from one px before the item to one px past
            // its 16 px.
            boolean hov = rmx >= s.x - 1 && rmx < s.x + 17 && rmy >= s.y - 1 && rmy < s.y + 17;
            CustomButton.slot(g, s.x - 1, s.y - 1, 18, 18, hov);
        }
    }

    /** The panel: translucent floor, nine-sliced Kit frame, crown ornament and centred title. */
    private static void panel(GuiGraphics g, Font font, int x, int y, int w, int h, String title) {
        // Inset from the panel's sides for the floor fill, rounded once from the scaled art
        // measurement.
        int in = Math.round(7.04f);
        // Translucent floor inset inside the frame art.
        g.fill(x + in, y + Math.round(28.38f),
                x + w - in, y + h - Math.round(7.48f), PANEL_BG);
        // The floor must reach the buffer before the nine-slice, so the frame art is drawn over it
        // and not under it.
        g.flush();                                                        // interior beneath the chrome
        Kit.nine(g, Kit.INV_PANEL, x, y, w, h, K);
        // Crown ornament centred on the top edge.
        int cw = Math.round(Kit.INV_CROWN.w() * K), ch = Math.round(Kit.INV_CROWN.h() * K);
        Kit.image(g, Kit.INV_CROWN, x + (w - cw) / 2, y, cw, ch);
        // Title scaled down to fit the band (never below 0.55), centred on the band.
        int tw = font.width(PageStyle.wyn(title));
        // The title shrinks to fit w − 44 px: w 200 with text 200 wide gives 0.78, while w 120
        // with text 300 wide would give 0.25, which is clamped up to 0.55.
        float sc = Math.max(0.55f, Math.min(1.0f, (w - 44f) / Math.max(1, tw)));
        float bandCy = y + 21.56f;
        // The title's y is chosen so its scaled height (about 8·sc) is centred on the band's
        // centre line.
        PageStyle.titleCentered(g, font, title, x + w / 2, Math.round(bandCy - 4f * sc - 0.5f),
                sc, 0xFFFFD98A, true);
    }

    // ---- Interaction: input is mapped through the 3D housing pick. ---------------------------
    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        double[] v = pick(mx, my);
        // The trash check and the trash-mode hit test use canvas reference coordinates, while the
        // base class gets the raw picked point and does its own conversion.
        double rx = canvas.toRefX(v[0]), ry = canvas.toRefY(v[1]);
        // Trash button: discards the carried stack, otherwise toggles trash mode.
        if (overTrash(rx, ry)) {
            // With a stack in hand the click discards it; with an empty hand it flips trash mode
            // and plays the close sound.
            if (!menu.getCarried().isEmpty()) CatalogTabRenderer.trashCarried(menu);
            else { frame.frameTrashMode(!frame.frameTrashMode()); FoxSounds.play("ui.menu_close"); }
            return true;
        }
        // Trash mode only acts on a left click with an empty cursor, so dragging or placing stacks
        // still works normally.
        if (frame.frameTrashMode() && b == 0 && menu.getCarried().isEmpty()) {
            for (Slot s : menu.slots) {
                if (s.hasItem() && s.isActive() && isHovering(s.x, s.y, 16, 16, rx, ry)) {
                    // Picking the item up through the normal slot click keeps the server in sync,
                    // and the carried stack is discarded right after.
                    slotClicked(s, s.index, 0, ClickType.PICKUP); // pick up from the real slot
                    CatalogTabRenderer.trashCarried(menu);        // then consume
                    return true;
                }
            }
        }
        // Clicks that are not trash actions reach the base class at the picked position, so slots
        // under the 3D housing respond where they appear.
        return super.mouseClicked(v[0], v[1], b);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        double[] v = pick(mx, my);
        // Drag, release and scroll go through the same pick, so a drag started inside the housing
        // keeps tracking slots there.
        return super.mouseDragged(v[0], v[1], b, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        double[] v = pick(mx, my);
        return super.mouseReleased(v[0], v[1], b);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double[] v = pick(mx, my);
        return super.mouseScrolled(v[0], v[1], sx, sy);
    }
}
