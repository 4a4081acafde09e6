/*
 * Replaces vanilla storage screens with a page drawn on a scaled canvas, where every slot is
 * repositioned into canvas reference coordinates. onOpening picks a column count for the
 * intercepted screen and swaps in a subclass screen, or leaves the vanilla screen when the menu
 * lacks the extra slots. init sizes the canvas, then layout places slots by index ranges:
 * container slots, 27 inventory, 9 hotbar, 13 extras, 2 bag equipment slots, 48 bag cells, and 13
 * trailing slots. Rendering and every mouse handler convert physical coordinates to canvas units
 * before calling the vanilla logic. The swept set is shared by the click, drag and release
 * handlers so that a shift-drag quick-moves each slot only once.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.tab.CatalogTabRenderer;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.item.BagItem;
import com.dornetor.mod.mixin.SlotAccessor;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.DispenserScreen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Base storage-style screen drawn on a scaled {@link UICanvas}: the container grid on the left,
 * and a fixed-width right column holding the inventory, the 2 skin bags, the trash and the
 * hotbar.
 */
public class StorageScreen extends AbstractContainerScreen<AbstractContainerMenu> {

    /**
     * SLOT is the drawn cell frame size and STEP the grid pitch, which leaves a one-unit gap
     * between neighbouring frames.
     */
    protected static final int SLOT = 18;
    protected static final int STEP = 19;
    protected static final int RIGHT_W = 196; // fixed inventory/trash column width
    protected static final int INV_COLS = 8;

    protected final UICanvas canvas = new UICanvas(590, 332, 4f);
    protected final int cols;
    protected final int containerSize;

    public StorageScreen(AbstractContainerMenu menu, Inventory inv, Component title, int cols) {
        super(menu, inv, title);
        this.cols = cols;
        // Everything past the container takes 112 slots: 36 player slots plus 13 extras, 2 bag
        // equipment slots, 48 bag cells and 13 trailing slots; a large chest menu of 166 slots
        // gives 54.
        this.containerSize = menu.slots.size() - 36 - 76;
    }

    /** Rewrap supported screens into our own. */
    public static void onOpening(ScreenEvent.Opening e) {
        // Screens that are already a StorageScreen are skipped, so the replacement screen never
        // gets wrapped again.
        if (!(e.getScreen() instanceof AbstractContainerScreen<?> s) || e.getScreen() instanceof StorageScreen) return;
        int cols;
        if (s instanceof ContainerScreen) cols = 9;
        else if (s instanceof ShulkerBoxScreen) cols = 9;
        else if (s instanceof HopperScreen) cols = 5;
        else if (s instanceof DispenserScreen) cols = 3;
        else {
            // Other container screens are offered to KitStationScreen first and then
            // StationScreen; if both return null, the vanilla screen stays.
            KitStationScreen ks = KitStationScreen.of(s);
            if (ks != null) { e.setNewScreen(ks); return; }
            StationScreen st = StationScreen.of(s);
            if (st != null) e.setNewScreen(st);
            return;
        }
        AbstractContainerMenu menu = s.getMenu();
        // menus without the extra slots stay vanilla
        if (menu.slots.size() < 113) return;
        Minecraft mc = Minecraft.getInstance();
        // The player inventory is needed to build the replacement, so with no player the vanilla
        // screen is kept.
        if (mc.player == null) return;
        // loot chests get their own screen, keyed by the suffix of their title's translation key
        if (s.getTitle().getContents() instanceof TranslatableContents tc
                && tc.getKey().startsWith("container.foxdeathmod.loot.")
                && cols == 9) {
            // Only 9-column screens qualify; the part of the key after the prefix is passed on, so
            // a key ending in ".x" yields "x".
            e.setNewScreen(new LootChestScreen(menu, mc.player.getInventory(), s.getTitle(),
                    tc.getKey().substring("container.foxdeathmod.loot.".length())));
            return;
        }
        e.setNewScreen(new KitChestScreen(menu, mc.player.getInventory(), s.getTitle(), cols));
    }

    /**
     * init runs again on every resize, so this flag makes the camera open at most once per screen
     * instance.
     */
    private boolean cameraTried;

    @Override
    protected void init() {
        if (!cameraTried) {
            cameraTried = true;
            if (wantsCamera()) ContainerCamera.openOnTarget();
        }
        resizeCanvas();
        // the image spans the whole canvas, anchored at the origin
        imageWidth = canvas.width();
        imageHeight = canvas.height();
        // super.init centres the image on screen, so leftPos and topPos are reset to 0 afterwards
        // because the image already spans the whole canvas.
        super.init();
        leftPos = 0;
        topPos = 0;
        // park the last 13 slots off-screen so mouse input never reaches them
        for (int i = menu.slots.size() - 13; i < menu.slots.size(); i++) place(menu.slots.get(i), -10000, -10000);
        layout();
    }

    /** Fit the canvas to the whole screen. */
    protected void resizeCanvas() {
        canvas.resize(0, 0, width, height);
    }

    /** Reposition a slot inside the canvas — also moves its hover zone and hit-detection. */
    protected static void place(Slot s, int x, int y) {
        ((SlotAccessor) s).setX(x);
        ((SlotAccessor) s).setY(y);
    }

    /** Width of the container column: everything left of the right column. */
    protected int leftW() {
        // The container column ends exactly where the right column starts, so both values are
        // always equal.
        return rightX();
    }

    protected int rightX() {
        // The right column is pinned to the canvas's right edge; with a canvas width of 590 it
        // starts at 394.
        return canvas.width() - RIGHT_W;
    }

    protected int invX() {
        return rightX() + 22;
    }

    protected int invY() {
        return 26 + 8;
    }

    private int containerX() {
        // A grid is cols*STEP-1 wide because the last cell has no trailing gap; 9 columns give
        // 170, so with leftW 394 the grid starts at 112.
        return (leftW() - (cols * STEP - 1)) / 2;
    }

    /** Top of the cell grid of skin bag {@code bag}. */
    protected int bagY(int bag) {
        // 63 is three rows of 19 plus a 6-unit gap, so bag 0 starts at 137 and bag 1 at 200; 137
        // also clears the five 19-unit inventory rows that begin at 34.
        return 137 + bag * 63;
    }

    protected int hotY() {
        // The hotbar row sits 8 units above the canvas's bottom edge.
        return canvas.height() - SLOT - 8;
    }

    /** Place every slot at its page position; the bag equipment slots are parked off-screen. */
    protected void layout() {
        int c = containerSize;
        layoutContainer();
        // the 27 inventory slots
        int ix = invX();
        int iy = invY();
        // Wrapping at 8 columns puts the 27 slots on rows 0 to 3, with only 3 cells on row 3.
        for (int i = 0; i < 27; i++)
            place(menu.slots.get(c + i), ix + i % INV_COLS * STEP, iy + i / INV_COLS * STEP);
        // The extras come after the 27 inventory and 9 hotbar slots; indices k from 27 to 39
        // finish row 3 and fill row 4, which makes exactly 5 full rows.
        int extStart = c + 36;
        // the 13 extra slots continue the inventory grid
        for (int i = 0; i < 13; i++) {
            int k = 27 + i;
            place(menu.slots.get(extStart + i), ix + k % INV_COLS * STEP, iy + k / INV_COLS * STEP);
        }
        // the 2 skin bags: equipment slot parked, 24 cells each in a grid below
        int bagEq = extStart + 13;
        // The bag cells follow the 2 equipment slots, and bag b owns the 24 cells starting at
        // bagExt + b*24, three rows of 8.
        int bagExt = bagEq + 2;
        for (int b = 0; b < 2; b++) {
            place(menu.slots.get(bagEq + b), -10000, -10000);
            for (int k = 0; k < 24; k++)
                place(menu.slots.get(bagExt + b * 24 + k), ix + k % INV_COLS * STEP, bagY(b) + k / INV_COLS * STEP);
        }
        // hotbar
        int hx = rightX() + 13;
        for (int i = 0; i < 9; i++)
            place(menu.slots.get(c + 27 + i), hx + i * STEP, hotY());
    }

    /** The container grid in the left region. */
    protected void layoutContainer() {
        int c = containerSize;
        // Ceiling division counts a partly filled last row: a 5-slot hopper gives 1 row and 27
        // slots give 3.
        int rows = (c + cols - 1) / cols;
        int gridH = rows * STEP - 1;
        // with the camera active the grid is pinned under the title; otherwise it is
        // vertically centered below it
        int cy0 = ContainerCamera.active()
                ? 14 + 26
                : 30 + Math.max(0, (canvas.height() - 30 - gridH) / 2);
        for (int i = 0; i < c; i++)
            place(menu.slots.get(i), containerX() + i % cols * STEP, cy0 + i / cols * STEP);
    }

    /** Extra drawing for the container region; nothing in the base. */
    protected void drawContainer(GuiGraphics g, Font font, int mx, int my, float pt) {}

    /** Per-slot rarity tint toggle. */
    protected boolean showTint(int index) {
        return true;
    }

    /** Frame size for the container slot at {@code index}. */
    protected int slotFrame(int index) {
        return SLOT;
    }

    /** Capacity of skin bag {@code b} (0 if no bag). */
    private int bagCapacity(int b) {
        // This is the bag equipment slot that follows the 36 player slots and the 13 extras.
        int bagEq = containerSize + 36 + 13;
        ItemStack bag = menu.slots.get(bagEq + b).getItem();
        // An empty or non-bag item gives capacity 0, which locks every empty cell of that bag.
        return bag.getItem() instanceof BagItem bi ? bi.capacity() : 0;
    }

    /** Whether opening this screen should raise the container camera. */
    protected boolean wantsCamera() {
        return false;
    }

    @Override
    public void removed() {
        super.removed();
        // The camera is closed on every removal, whether or not this screen opened it.
        ContainerCamera.close();
    }

    // the canvas paints the whole page: suppress vanilla background / labels
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
    }

    /** No slot highlight. */
    protected void renderSlotHighlight(GuiGraphics g, Slot slot, int mx, int my, float pt) {
    }

    protected int realMx, realMy; // physical mouse, kept for the tooltip

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The physical mouse position is stored because the tooltip is placed in screen space,
        // while everything else receives canvas units.
        realMx = mx;
        realMy = my;
        // The casts truncate the canvas coordinates toward zero.
        int rmx = (int) canvas.toRefX(mx);
        int rmy = (int) canvas.toRefY(my);
        renderCanvas(g, rmx, rmy, pt);
        // tooltips are drawn in real space, after the canvas transform
        renderTooltip(g, rmx, rmy);
    }

    /** The whole page under the canvas transform. */
    protected void renderCanvas(GuiGraphics g, int rmx, int rmy, float pt) {
        // visible bounds of the screen in canvas coordinates
        int x0 = (int) Math.floor(canvas.toRefX(0));
        // Floor and ceil widen the bounds so the backdrops cover every partially visible pixel at
        // the screen edges.
        int x1 = (int) Math.ceil(canvas.toRefX(width));
        int y0 = (int) Math.floor(canvas.toRefY(0));
        int y1 = (int) Math.ceil(canvas.toRefY(height));
        Font font = Minecraft.getInstance().font;
        canvas.withTransform(g, () -> {
            drawScreen(g, font, rmx, rmy, pt, x0, y0, x1, y1);
            // The vanilla render runs inside the transform with canvas mouse coordinates, so item
            // drawing and hovered-slot detection line up with the placed slots; it runs after
            // drawScreen, so items paint over the frames.
            super.render(g, rmx, rmy, pt);
        });
    }

    /** Standard page: backdrops, titles, slot frames, trash. */
    protected void drawScreen(GuiGraphics g, Font font, int rmx, int rmy, float pt,
                              int x0, int y0, int x1, int y1) {
        // backdrop on the left region
        if (ContainerCamera.active()) {
            // With the camera active, the left backdrop fades from darker at the top to more
            // transparent at the bottom instead of using a flat fill.
            g.fillGradient(x0, y0, rightX(), y1, 0xA0070910, 0x20070910);
        } else {
            g.fill(x0, y0, rightX(), y1, 0x80070910);
        }
        g.fill(leftW() - 1, y0, leftW(), y1, 0x60F5BF7A); // partition
        PageStyle.backdrop(g, rightX(), y0, x1 - rightX(), y1 - y0);
        PageStyle.column(g, rightX(), y0, x1 - rightX(), y1 - y0, false);
        // two titles on one banner line: the page name (French) + the inventory one
        String t = frenchTitle(title.getString()).toUpperCase(Locale.ROOT);
        PageStyle.scaledCentered(g, font, t, leftW() / 2, 6, 1.1f, 0xFFFFD98A, true);
        CustomButton.separator(g, 6, 24, leftW() - 12);
        PageStyle.titleCentered(g, font, "INVENTAIRE", rightX() + RIGHT_W / 2, 6, 1.1f, 0xFFFFD98A, true);
        CustomButton.separator(g, rightX() + 6, 24, RIGHT_W - 12);
        // slot frames for all active cells; locked bag cells get a dark fill instead
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (!s.isActive()) continue;
            boolean locked = isLockedBagCell(i);
            // Hover is tested on the 16x16 item area, not on the whole frame.
            boolean hov = rmx >= s.x && rmx < s.x + 16 && rmy >= s.y && rmy < s.y + 16;
            // enlarged container frames are centered on the slot
            int fr = i < containerSize ? slotFrame(i) : SLOT;
            // An enlarged frame is shifted by half its extra size, so a frame of 22 moves up-left
            // by 2 and stays centred on the slot.
            int o = (fr - SLOT) / 2;
            if (locked)
                g.fill(s.x - 1, s.y - 1, s.x + SLOT - 1, s.y + SLOT - 1, 0x66101114);
            else
                CustomButton.slot(g, s.x - 1 - o, s.y - 1 - o, fr, fr, hov);
            if (showTint(i))
                ItemRarity.slotTint(g, s.x - 1, s.y - 1, SLOT, s.getItem());
        }
        drawContainer(g, font, rmx, rmy, pt);
        drawTrash(g, font, rmx, rmy);
        // separator above the hotbar
        g.fill(rightX() + 6, hotY() - 6, rightX() + RIGHT_W - 6, hotY() - 5, 0x40F5BF7A);
    }

    /** French page names for known English titles; others are left as they are. */
    protected static String frenchTitle(String t) {
        return switch (t) {
            case "Chest" -> "Coffre";
            case "Large Chest" -> "Grand coffre";
            case "Ender Chest" -> "Coffre de l'Ender";
            case "Barrel" -> "Tonneau";
            case "Shulker Box" -> "Boîte de Shulker";
            case "Hopper" -> "Entonnoir";
            case "Dispenser" -> "Distributeur";
            case "Dropper" -> "Dropper";
            case "Minecart with Chest" -> "Wagonnet de stockage";
            case "Crafting" -> "Table de craft";
            case "Furnace" -> "Four";
            case "Blast Furnace" -> "Haut fourneau";
            case "Smoker" -> "Fumoir";
            case "Brewing Stand" -> "Alambic";
            case "Repair & Name" -> "Enclume";
            case "Upgrade Gear" -> "Table de forgeron";
            case "Repair & Disenchant" -> "Meule";
            case "Stonecutter" -> "Tailleur de pierre";
            case "Cartography Table" -> "Table de cartographie";
            case "Enchant" -> "Table d'enchantement";
            default -> t;
        };
    }

    // the trash sits below the second bag's cells, on the grid's first column
    protected int trashX() {
        return invX();
    }

    protected int trashY() {
        // The trash sits 6 units below the 3 rows of the second bag: 200 + 57 + 6 = 263.
        return bagY(1) + 3 * STEP + 6; // below the 3 rows of the second bag
    }

    protected boolean overTrash(double mx, double my) {
        // The hit box matches the drawn frame, which is offset by one unit up and left and is SLOT
        // units square.
        return mx >= trashX() - 1 && mx < trashX() - 1 + SLOT
                && my >= trashY() - 1 && my < trashY() - 1 + SLOT;
    }

    private void drawTrash(GuiGraphics g, Font font, int mx, int my) {
        int x = trashX() - 1, y = trashY() - 1; // cell frame, aligned with the bag grid
        boolean hov = overTrash(mx, my);
        // The red armed state needs both hover and a carried stack.
        boolean armed = hov && !menu.getCarried().isEmpty();
        CustomButton.slot(g, x, y, SLOT, SLOT, hov);
        if (armed)
            g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0x60CC2222);
        // a little bin, centered in the cell
        int c = armed ? 0xFFFFB4B4 : hov ? 0xFFE6E9EF : 0xFFA0A8B8;
        g.fill(x + 5, y + 4, x + 13, y + 5, c);   // lid
        g.fill(x + 8, y + 3, x + 10, y + 4, c);   // grip
        g.fill(x + 6, y + 6, x + 12, y + 14, c);  // body
        g.fill(x + 8, y + 7, x + 9, y + 13, 0xFF1A1D28);
        g.fill(x + 10, y + 7, x + 11, y + 13, 0xFF1A1D28);
        // label: French name + hint
        int lx = x + SLOT + 5;
        PageStyle.diamond(g, lx + 2, y + 5, 2, armed ? 0xFFE05A5A : 0xFF3A4150);
        PageStyle.small(g, font, "POUBELLE", lx + 8, y + 2, armed ? 0xFFE05A5A : 0xFFA0A8B8);
        PageStyle.small(g, font, armed ? "Clique pour détruire l'objet" : "Dépose un objet ici pour le détruire",
                lx + 8, y + 10, 0xFF5C6370);
    }

    /** A bag cell beyond the equipped bag's capacity, and empty, is locked. */
    protected boolean isLockedBagCell(int index) {
        int bagExt = containerSize + 36 + 13 + 2;
        // 48 covers the 24 cells of each of the two bags.
        if (index < bagExt || index >= bagExt + 48) return false;
        int local = index - bagExt;
        // local/24 picks the bag and local%24 the cell; with capacity 16, empty cells 16 to 23 are
        // locked, while any cell still holding an item stays unlocked.
        return local % 24 >= bagCapacity(local / 24)
                && !menu.slots.get(index).hasItem();
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // no tooltips while carrying an item
        if (!menu.getCarried().isEmpty()) return;
        // drawn at the physical mouse position
        if (hoveredSlot != null && hoveredSlot.hasItem())
            g.renderTooltip(font, hoveredSlot.getItem(), realMx, realMy);
    }

    // ── shift-drag sweep ─────────────
    // A left-drag with shift held quick-moves every slot with an item the cursor passes over,
    // once per slot per drag.

    private final Set<Slot> swept = new HashSet<>();

    /**
     * The hit box is the full 18-unit frame around the 16x16 slot, and the first active slot in
     * menu order wins, so parked inactive slots never match.
     */
    private Slot slotAt(double rx, double ry) {
        for (Slot s : menu.slots)
            if (s.isActive() && rx >= s.x - 1 && rx < s.x + 17 && ry >= s.y - 1 && ry < s.y + 17)
                return s;
        return null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        double rx = canvas.toRefX(mx), ry = canvas.toRefY(my);
        // The trash is checked before anything else and consumes a press of any button.
        if (overTrash(rx, ry)) {
            CatalogTabRenderer.trashCarried(this.menu);
            return true;
        }
        // Each new press starts a new sweep.
        swept.clear();
        Slot first = slotAt(rx, ry);
        // The pressed slot is handled by the vanilla shift-click, so marking it here stops the
        // drag from quick-moving it a second time.
        if (b == 0 && hasShiftDown() && first != null) swept.add(first); // the press's own slot
        return super.mouseClicked(rx, ry, b);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        swept.clear();
        return super.mouseReleased(canvas.toRefX(mx), canvas.toRefY(my), b);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        double rx = canvas.toRefX(mx), ry = canvas.toRefY(my);
        // While the sweep applies, the drag is always consumed, even when nothing moves, so
        // vanilla drag handling never runs.
        if (b == 0 && hasShiftDown() && menu.getCarried().isEmpty()) {
            Slot s = slotAt(rx, ry);
            // swept.add runs only after hasItem, so empty slots are not marked; it runs before
            // mayPickup, so a refused slot is not retried during the same drag.
            if (s != null && s.hasItem() && swept.add(s) && s.mayPickup(Minecraft.getInstance().player))
                slotClicked(s, s.index, 0, ClickType.QUICK_MOVE);
            return true;
        }
        // deltas travel in page units
        return super.mouseDragged(rx, ry, b, dx / canvas.scale(), dy / canvas.scale());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return super.mouseScrolled(canvas.toRefX(mx), canvas.toRefY(my), sx, sy);
    }

    /**
     * The left and top arguments are ignored because the image spans the whole canvas anchored at
     * the origin.
     */
    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) {
        // outside means outside the visible screen area, in canvas coordinates
        return mx < canvas.toRefX(0) || my < canvas.toRefY(0)
                || mx >= canvas.toRefX(width) || my >= canvas.toRefY(height);
    }
}
