/*
 * Uses the chest frame to show a crafting table or a furnace-type station, swapping the centre
 * panel for a fixed input → arrow → result layout. The factory accepts only menus whose slot count
 * matches the extended player layout and returns null for anything else. layoutContainer places
 * the vanilla slots to fit that layout, drawCenter draws the backdrops, arrow and flame from live
 * menu state, and isHovering enlarges the result slot's hit area to match its larger backdrop.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.screen.widget.CustomButton;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmokerMenu;

/**
 * Crafting table or furnace (plain, blast, smoker) hosted in the {@link KitChestScreen} frame.
 * The vanilla slot layout is kept; only the centre panel is drawn differently: the input slots,
 * a progress arrow, and a larger result slot, plus a fuel flame for furnaces.
 */
public class KitStationScreen extends KitChestScreen {

    /** Size of the result slot backdrop, and the extra hover margin around the result item. */
    private static final int RESULT = 26, RESULT_OVERSHOOT = 4;
    /**
     * Blast furnace and smoker both count as FURNACE; drawing and titles tell them apart only by
     * checking the menu class.
     */
    enum Kind { CRAFTING, FURNACE }

    /** 32×32 flame texture drawn at 16×16. */
    private static final ResourceLocation FLAME_TEX =
            ResourceLocation.fromNamespaceAndPath(
                    "foxdeathmod",
                    "textures/gui/kit/stats/flamme.png");
    /**
     * Drawn size of the flame; the texture source is always 32 px, and the code scales between the
     * two.
     */
    private static final int FLAME = 16;
    private static final int TRACK = 0xFF2A3040;     // the arrow's unfilled colour

    private final Kind kind;

    private KitStationScreen(AbstractContainerMenu menu, Inventory inv, Component title, Kind kind) {
        // The column count is 3 but is unused for the layout, since gridW and gridH are overridden
        // with fixed sizes.
        super(menu, inv, title, 3);
        this.kind = kind;
    }

    /** Builds the station screen, or {@code null} when the menu is not a supported station. */
    public static KitStationScreen of(AbstractContainerScreen<?> s) {
        AbstractContainerMenu m = s.getMenu();
        Kind k;
        int size;
        // Crafting has the result at slot 0 plus 9 inputs; furnaces have ingredient, fuel and
        // result, so 3 slots.
        if (m instanceof CraftingMenu) { k = Kind.CRAFTING; size = 10; }
        else if (m instanceof AbstractFurnaceMenu) { k = Kind.FURNACE; size = 3; }
        else return null;
        // After [container + 36 player]: 13 extra storage, 2 bag slots, 2×24 bag contents, 13 gear.
        if (m.slots.size() != size + 36 + 76) return null;
        Minecraft mc = Minecraft.getInstance();
        // With no player there is no inventory to build the screen from, so the factory returns
        // null.
        if (mc.player == null) return null;
        return new KitStationScreen(m, mc.player.getInventory(), s.getTitle(), k);
    }

    /** Known vanilla station titles map to fixed French names; otherwise the translated title. */
    @Override protected String chestTitle() {
        String t = null;
        if (title.getContents() instanceof TranslatableContents tc) {
            t = switch (tc.getKey()) {
                case "container.crafting" -> "Table de craft";
                case "container.furnace" -> "Four";
                case "container.blast_furnace" -> "Haut fourneau";
                case "container.smoker" -> "Fumoir";
                default -> null;
            };
        }
        if (t == null) t = frenchTitle(title.getString());
        // Reached only when neither the key table nor frenchTitle gives any text; the fallback is
        // chosen by kind and then by menu class.
        if (t.isBlank()) t = kind == Kind.CRAFTING ? "Table de craft"
                : (menu instanceof BlastFurnaceMenu ? "Haut fourneau"
                : menu instanceof SmokerMenu ? "Fumoir"
                : "Four");
        return t.toUpperCase(Locale.ROOT);
    }

    // ---- Centre layout: inputs → arrow → result ----
    // Fixed grid size per station kind, independent of the column count.
    @Override protected int gridW() { return kind == Kind.CRAFTING ? 120 : 84; }
    @Override protected int gridH() { return 56; }
    /**
     * The result slot is index 0 on the crafting menu and index 2 on furnaces.
     */
    private int resultIndex() { return kind == Kind.CRAFTING ? 0 : 2; }
    /** The arrow starts right after the input column(s). */
    private int arrowX() { return gridX() + (kind == Kind.CRAFTING ? 56 : 18) + 8; }
    private int arrowY() { return gridY() + (gridH() - 14) / 2; }
    private int arrowW() { return kind == Kind.CRAFTING ? 22 : 24; }
    private int resultX() { return arrowX() + arrowW() + 8; }
    /**
     * (56 − 26) / 2 = 15, so the result backdrop is centred vertically; the arrow gets (56 − 14) /
     * 2 = 21 the same way.
     */
    private int resultY() { return gridY() + (gridH() - RESULT) / 2; }
    /** The flame sits between the ingredient and fuel slots. */
    private int flameX() { return gridX() + 1; }
    /**
     * The flame spans gy+20 to gy+36, in the gap between the ingredient backdrop (ending at gy+18)
     * and the fuel backdrop (starting at gy+38).
     */
    private int flameY() { return gridY() + 18 + 2; }

    @Override
    protected void layoutContainer() {
        int gx = gridX(), gy = gridY(); // grid box origin (backdrop at +1 like the base)
        // Centres the 16px result item inside the 26px result backdrop.
        final int o = 5;
        if (kind == Kind.CRAFTING) {
            // 3×3 crafting grid.
            for (int i = 0; i < 9; i++)
                place(menu.slots.get(1 + i), gx + 1 + (i % 3) * 19, gy + 1 + (i / 3) * 19);
        } else {
            place(menu.slots.get(0), gx + 1, gy + 1);                       // ingredient, over the flame
            // The fuel slot sits at gy+39, so its 18 px backdrop ends flush with the 56 px grid
            // bottom.
            place(menu.slots.get(1), gx + 1, gy + gridH() - 18 + 1);        // fuel under it
        }
        place(menu.slots.get(resultIndex()), resultX() + o, resultY() + o);
    }

    @Override
    protected boolean isHovering(int x, int y, int w, int h, double mx, double my) {
        Slot result = menu.slots.get(resultIndex());
        // The result slot is found by its exact position and a 16×16 query, and its hover area
        // grows 4 px on each side to 24×24, nearly matching the 26 px backdrop.
        if (w == 16 && h == 16 && x == result.x && y == result.y)
            return super.isHovering(x - RESULT_OVERSHOOT, y - RESULT_OVERSHOOT,
                    16 + 2 * RESULT_OVERSHOOT, 16 + 2 * RESULT_OVERSHOOT, mx, my);
        return super.isHovering(x, y, w, h, mx, my);
    }

    @Override
    protected void drawCenter(GuiGraphics g, Font font, int rmx, int rmy, float pt) {
        int ri = resultIndex();
        for (int i = 0; i < containerSize; i++) {
            if (i == ri) continue;                  // the result slot gets its own backdrop below
            Slot s = menu.slots.get(i);
            boolean hov = rmx >= s.x - 1 && rmx < s.x + 17 && rmy >= s.y - 1 && rmy < s.y + 17;
            CustomButton.slot(g, s.x - 1, s.y - 1, 18, 18, hov);
        }
        // Larger backdrop around the result item.
        int rx = resultX(), ry = resultY();
        // Hover on the result is tested against the full 26 px backdrop, not the item rectangle.
        boolean rhov = rmx >= rx && rmx < rx + RESULT && rmy >= ry && rmy < ry + RESULT;
        CustomButton.slot(g, rx, ry, RESULT, RESULT, rhov);
        if (kind == Kind.CRAFTING) {
            // Crafting has no progress: the arrow is full when a result is available.
            boolean ready = menu.slots.get(ri).hasItem();
            // With no progress to show, crafting draws the arrow either empty or full.
            arrow(g, arrowX(), arrowY(), arrowW(), ready ? 1f : 0f);
        } else {
            // Furnace: arrow shows smelting progress, flame shows remaining fuel.
            AbstractFurnaceMenu f = (AbstractFurnaceMenu) menu;
            arrow(g, arrowX(), arrowY(), arrowW(), ((AbstractFurnaceMenu) menu).getBurnProgress());
            // Flush pending draws before changing blend state for the flame.
            g.flush();
            // An unlit furnace shows only the dim flame.
            flame(g, flameX(), flameY(), f.isLit() ? f.getLitProgress() : 0f);
        }
    }

    /** Arrow made of fills: a dark track, filled left to right by the progress {@code p}. */
    private static void arrow(GuiGraphics g, int x, int y, int w, float p) {
        // The head is always 7 px, so the shaft is w − 7; fill is w·p with p clamped to 0…1. For w
        // 24 and p 0.5, fill is 12: 12 of the 17 shaft px are filled and none of the head.
        int shaft = w - 7, fill = Math.round(w * Math.max(0f, Math.min(1f, p)));
        // Unfilled track: shaft plus a 7px wedge head.
        int line = TRACK;
        g.fill(x, y + 5, x + shaft, y + 9, line);
        // Head column i spans y+1+i to y+13−i, so each column is 2 px shorter than the one before,
        // forming the wedge.
        for (int i = 0; i < 7; i++) g.fill(x + shaft + i, y + 1 + i, x + shaft + i + 1, y + 13 - i, line);
        if (fill <= 0) return;
        int strong = 0xFFF5BF7A;
        g.fill(x, y + 5, x + Math.min(fill, shaft), y + 9, strong);
        // Head columns fill only once fill passes the shaft; at p 1 (fill 24) all 7 are filled.
        for (int i = 0; i < 7 && shaft + i < fill; i++)
            g.fill(x + shaft + i, y + 1 + i, x + shaft + i + 1, y + 13 - i, strong);
    }

    /** Flame indicator: a dimmed full flame, overdrawn from the bottom up by the remaining fraction. */
    private static void flame(GuiGraphics g, int x, int y, float p) {
        // Separate alpha factors keep the translucent flame from overwriting the destination
        // alpha.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Dark tinted background flame.
        RenderSystem.setShaderColor(0.22f, 0.24f, 0.30f, 0.90f);
        g.blit(FLAME_TEX, x, y, FLAME, FLAME, 0f, 0f, 32, 32, 32, 32);
        // The colour is reset before the lit part so it draws at full colour.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // For p 0.5, lit is 8 px: src is 16 texture rows, and the bottom 16 rows of the texture
        // are drawn at y+8 with height 8, so the flame empties from the top down.
        int lit = Math.round(FLAME * Math.max(0f, Math.min(1f, p)));
        if (lit > 0) {
            int src = lit * 32 / FLAME;
            g.blit(FLAME_TEX, x, y + FLAME - lit, FLAME, lit, 0f, 32f - src, 32, src, 32, 32);
        }
        // The blend function goes back to the default so later GUI draws are unaffected.
        RenderSystem.defaultBlendFunc();
    }

}
