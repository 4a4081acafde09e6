/*
 * Client-side admin screen built from a JSON catalogue. The constructor reads five id/label lists.
 * render draws three scrollable columns, a row of steppers and cycles, and a target row.
 * mouseClicked and mouseScrolled rebuild the same layout from the same constants to turn mouse
 * positions into list indices. The selection lives in index and scroll fields that these handlers
 * update. submit reads those fields into a JSON object and sends it through StoryClient as
 * equip.give. The layout offsets are repeated in render, overGive, mouseClicked and mouseScrolled,
 * so they must change together or clicks will miss the drawn widgets.
 */
package com.dornetor.mod.client.admin;

import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * "Donner un équipement" — écran admin autonome. Trois colonnes
 * scrollables (classe / slot / arme), des pas de niveau/amélioration et
 * deux choix de rareté/cible, puis envoi de {@code equip.give}.
 * La colonne arme n'est active que pour les slots {@code arme} et
 * {@code maingauche}.
 */
public class AdminGiveScreen extends Screen {

    /**
     * Panel size in GUI pixels. render and every input handler centre the panel on the screen
     * using these values.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 250;
    private static final int PAD = 14;
    /**
     * Height of one list row: LIST_H / ROW_H = 130 / 13 gives 10 visible rows per column.
     */
    private static final int ROW_H = 13;
    private static final int COL_GAP = 10;
    private static final int LIST_TOP = 44; // contenu du panneau, sous l'entête
    /**
     * The stepper row starts LIST_H + 8 below LIST_TOP, in render and in mouseClicked alike.
     */
    private static final int LIST_H = 130;

    /**
     * Catalogue item: the id is sent to the server and the label is displayed; read uses the id as
     * the label when none is given.
     */
    private record Entry(String id, String label) {}

    private final List<Entry> classes;
    private final List<Entry> slots;
    private final List<Entry> weapons;
    private final List<Entry> rarities;
    private final List<Entry> targets;

    /**
     * Selected position in each list. These stay at 0 for empty lists, so readers go through
     * current or label, which clamp to the last entry.
     */
    private int classIdx;
    private int slotIdx;
    private int weaponIdx;
    private int rarityIdx;
    private int targetIdx;

    /**
     * Level starts at 20 and mouseClicked keeps it within 1..50; upgrade is kept within 0..10.
     */
    private int level = 20;
    private int upgrade = 0;
    /**
     * Status text drawn at the bottom of the panel; when empty, nothing is drawn.
     */
    private String feedback = "";

    /**
     * First visible row of each column, kept within 0..size-rows by clampScroll.
     */
    private int classScroll;
    private int slotScroll;
    private int weaponScroll;

    /**
     * Instances are created only through open, which also displays the screen.
     */
    private AdminGiveScreen(JsonObject payload) {
        super(Component.literal("Donner un équipement"));
        this.classes = read(payload, "classes");
        this.slots = read(payload, "slots");
        this.weapons = read(payload, "weapons");
        this.rarities = read(payload, "rarities");
        // Targets are read from the players key, so the Cible cycle steps through that list.
        this.targets = read(payload, "players");
    }

    /**
     * A missing key gives an empty list. Each element must be an object with an id, otherwise Gson
     * throws while the screen is being built.
     */
    private static List<Entry> read(JsonObject payload, String key) {
        List<Entry> out = new ArrayList<>();
        JsonArray arr = payload.getAsJsonArray(key);
        if (arr != null) {
            for (JsonElement element : arr) {
                JsonObject o = element.getAsJsonObject();
                out.add(new Entry(o.get("id").getAsString(),
                        o.has("label") ? o.get("label").getAsString() : o.get("id").getAsString()));
            }
        }
        return out;
    }

    public static void open(JsonObject payload) {
        Minecraft.getInstance().setScreen(new AdminGiveScreen(payload));
    }

    /**
     * The drawing of the weapon column, clicks in it and the weapon field of the payload all
     * depend on this test of the selected slot id.
     */
    private boolean needsWeapon() {
        String slot = current(slots, slotIdx);
        return slot.equals("arme") || slot.equals("maingauche");
    }

    /**
     * Clamps the index to the last entry and returns an empty string for an empty list; for
     * example, idx 7 with 3 entries returns the id of entry 2.
     */
    private static String current(List<Entry> list, int idx) {
        return list.isEmpty() ? "" : list.get(Math.min(idx, list.size() - 1)).id();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Origin of the centred panel; on a 640x360 GUI it is (110, 55).
        int x = (this.width - PANEL_W) / 2;
        int y = (this.height - PANEL_H) / 2;
        CustomButton.texturedPanel(g,
                PANEL_TEX, x, y, PANEL_W, PANEL_H, PANEL_TEX_SIZE, PANEL_TEX_BORDER);

        g.drawCenteredString(this.font, "Donner un équipement", x + PANEL_W / 2, y + 12, 0xFFFFD98A);
        CustomButton.separator(g, x + PAD, y + 30, PANEL_W - PAD * 2);

        // Three equal columns of (420 - 28 - 20) / 3 = 124 pixels each, using integer division.
        int colW = (PANEL_W - PAD * 2 - 2 * COL_GAP) / 3;
        int cx = x + PAD;
        drawList(g, "Classe", classes, classIdx, classScroll, cx, y + LIST_TOP, colW, mouseX, mouseY);
        drawList(g, "Slot", slots, slotIdx, slotScroll, cx + colW + COL_GAP, y + LIST_TOP, colW, mouseX, mouseY);
        // When the slot needs no weapon, the third column shows only a title and a dash, and
        // mouseClicked ignores clicks there as well.
        if (needsWeapon()) {
            drawList(g, "Arme", weapons, weaponIdx, weaponScroll,
                    cx + 2 * (colW + COL_GAP), y + LIST_TOP, colW, mouseX, mouseY);
        } else {
            int wx = cx + 2 * (colW + COL_GAP);
            g.drawString(this.font, "Arme", wx, y + LIST_TOP - 11, 0xFFA0A8B8, false);
            g.drawCenteredString(this.font, "—", wx + colW / 2, y + LIST_TOP + LIST_H / 2 - 4, 0xFFA0A8B8);
        }

        // The stepper row sits 8 pixels below the lists; mouseClicked adds this 8 plus the 9-pixel
        // button offset used in drawStepper and drawCycle.
        int by = y + LIST_TOP + LIST_H + 8;
        drawStepper(g, "Niveau", String.valueOf(level), cx, by, colW, mouseX, mouseY);
        drawCycle(g, "Rareté", label(rarities, rarityIdx), cx + colW + COL_GAP, by, colW, mouseX, mouseY);
        drawStepper(g, "Amélioration", "+" + upgrade, cx + 2 * (colW + COL_GAP), by, colW, mouseX, mouseY);

        // The target row is 30 pixels lower and spans two columns plus the gap (124 * 2 + 10 =
        // 258), which leaves the third column for the give button.
        int ty = by + 30;
        drawCycle(g, "Cible", label(targets, targetIdx), cx, ty, colW * 2 + COL_GAP, mouseX, mouseY);
        boolean overGive = overGive(mouseX, mouseY, x, y);
        int gx = cx + 2 * (colW + COL_GAP);
        // gy = ty + 9 must match the LIST_TOP + LIST_H + 8 + 30 + 9 offset in overGive.
        int gy = ty + 9;
        CustomButton.roundedFill(g, gx, gy, colW, 18,
                overGive ? 0xFF3A5A2E : 0xFF24331F);
        CustomButton.roundedStroke(g, gx, gy, colW, 18, 0xFFF5BF7A);
        g.drawCenteredString(this.font, "Donner", gx + colW / 2, gy + 5, 0xFFFFD98A);

        if (!feedback.isEmpty()) {
            g.drawCenteredString(this.font, feedback, x + PANEL_W / 2, y + PANEL_H - 16, 0xFFE6E9EF);
        }
    }

    /**
     * Same as current, but returns the display label, or a dash for an empty list.
     */
    private String label(List<Entry> list, int idx) {
        return list.isEmpty() ? "—" : list.get(Math.min(idx, list.size() - 1)).label();
    }

    /**
     * Draws at most LIST_H / ROW_H rows starting at scroll. The selected-row highlight takes
     * priority over the hover highlight, and labels are cut to the column width minus 8.
     */
    private void drawList(GuiGraphics g, String title, List<Entry> list, int selected, int scroll,
            int x, int y, int w, int mouseX, int mouseY) {
        g.drawString(this.font, title, x, y - 11, 0xFFA0A8B8, false);
        g.fill(x, y, x + w, y + LIST_H, 0x80060A12);
        int rows = LIST_H / ROW_H;
        for (int i = 0; i < rows && scroll + i < list.size(); i++) {
            int idx = scroll + i;
            int ry = y + i * ROW_H;
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + ROW_H;
            if (idx == selected) {
                g.fill(x, ry, x + w, ry + ROW_H, 0x40F5BF7A);
            } else if (over) {
                g.fill(x, ry, x + w, ry + ROW_H, 0x22FFFFFF);
            }
            g.drawString(this.font, this.font.plainSubstrByWidth(list.get(idx).label(), w - 8),
                    x + 4, ry + 3, idx == selected ? 0xFFFFD98A : 0xFFE6E9EF, false);
        }
        // The hint appears only when the list overflows: a down arrow while rows remain below the
        // window, and an up arrow once the last entry is visible.
        if (list.size() > rows) {
            g.drawString(this.font,
                    scroll + rows < list.size() ? "▼" : "▲",
                    x + w - 9, y + LIST_H - 10, 0xFFA0A8B8, false);
        }
    }

    /**
     * Minus and plus buttons 14 pixels wide sit at the two ends; mouseClicked tests the same x
     * positions.
     */
    private void drawStepper(GuiGraphics g, String title, String value, int x, int y, int w, int mouseX, int mouseY) {
        g.drawString(this.font, title, x, y, 0xFFA0A8B8, false);
        int by = y + 9;
        button(g, x, by, 14, "-", mouseX, mouseY);
        button(g, x + w - 14, by, 14, "+", mouseX, mouseY);
        g.drawCenteredString(this.font, value, x + w / 2, by + 5, 0xFFE6E9EF);
    }

    /**
     * Same layout as drawStepper; the value is trimmed to w - 34 so it stays clear of the two
     * 14-pixel arrow buttons.
     */
    private void drawCycle(GuiGraphics g, String title, String value, int x, int y, int w, int mouseX, int mouseY) {
        g.drawString(this.font, title, x, y, 0xFFA0A8B8, false);
        int by = y + 9;
        button(g, x, by, 14, "<", mouseX, mouseY);
        button(g, x + w - 14, by, 14, ">", mouseX, mouseY);
        g.drawCenteredString(this.font, this.font.plainSubstrByWidth(value, w - 34), x + w / 2, by + 5, 0xFFE6E9EF);
    }

    /**
     * Every small button is 18 pixels high, the same height that mouseClicked tests for each row.
     */
    private void button(GuiGraphics g, int x, int y, int w, String glyph, int mouseX, int mouseY) {
        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
        CustomButton.roundedFill(g, x, y, w, 18,
                over ? 0xFF1E2636 : 0xFF141A26);
        CustomButton.roundedStroke(g, x, y, w, 18,
                over ? 0xFFF5BF7A : 0xFF3A4152);
        g.drawCenteredString(this.font, glyph, x + w / 2, y + 5, 0xFFE6E9EF);
    }

    /**
     * Rebuilds the give button rectangle without using render; its offsets must stay in step with
     * by, ty and gy there.
     */
    private boolean overGive(double mouseX, double mouseY, int x, int y) {
        int colW = (PANEL_W - PAD * 2 - 2 * COL_GAP) / 3;
        int gx = x + PAD + 2 * (colW + COL_GAP);
        int gy = y + LIST_TOP + LIST_H + 8 + 30 + 9;
        return mouseX >= gx && mouseX < gx + colW && mouseY >= gy && mouseY < gy + 18;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = (this.width - PANEL_W) / 2;
        int y = (this.height - PANEL_H) / 2;
        int colW = (PANEL_W - PAD * 2 - 2 * COL_GAP) / 3;
        int cx = x + PAD;

        // Colonnes (classe / slot / arme)
        if (mouseY >= y + LIST_TOP && mouseY < y + LIST_TOP + LIST_H) {
            // Row inside the visible window; adding the column's scroll gives the list index. For
            // example, a click 30 px down with scroll 4 gives row 2 and index 6.
            int row = (int) ((mouseY - (y + LIST_TOP)) / ROW_H);
            if (inColumn(mouseX, cx, colW)) {
                // clampIndex keeps the old selection when the click lands below the last entry.
                classIdx = clampIndex(classes, classScroll + row, classIdx);
            } else if (inColumn(mouseX, cx + colW + COL_GAP, colW)) {
                slotIdx = clampIndex(slots, slotScroll + row, slotIdx);
            } else if (needsWeapon() && inColumn(mouseX, cx + 2 * (colW + COL_GAP), colW)) {
                weaponIdx = clampIndex(weapons, weaponScroll + row, weaponIdx);
            }
            // Every click in the list band is consumed, including clicks in the gaps between
            // columns.
            return true;
        }
        // Top of the stepper and cycle buttons: bottom of the lists + 8-pixel gap + 9-pixel title
        // offset.
        int by = y + LIST_TOP + LIST_H + 8 + 9;
        if (mouseY >= by && mouseY < by + 18) {
            // Buttons are tested from left to right: level is clamped to 1..50, rarity wraps
            // around, and upgrade is clamped to 0..10.
            if (hit(mouseX, cx, 14)) level = Math.max(1, level - 1);
            else if (hit(mouseX, cx + colW - 14, 14)) level = Math.min(50, level + 1);
            else if (hit(mouseX, cx + colW + COL_GAP, 14)) rarityIdx = cycle(rarities, rarityIdx, -1);
            else if (hit(mouseX, cx + colW + COL_GAP + colW - 14, 14)) rarityIdx = cycle(rarities, rarityIdx, 1);
            else if (hit(mouseX, cx + 2 * (colW + COL_GAP), 14)) upgrade = Math.max(0, upgrade - 1);
            else if (hit(mouseX, cx + 2 * (colW + COL_GAP) + colW - 14, 14)) upgrade = Math.min(10, upgrade + 1);
            return true;
        }
        // The target row uses its own wide width, so its right arrow sits at the end of two
        // columns plus the gap.
        int ty = by + 30;
        // This branch does not return, so a click in this band still reaches the give-button test
        // below, which covers the same vertical range.
        if (mouseY >= ty && mouseY < ty + 18) {
            int wide = colW * 2 + COL_GAP;
            if (hit(mouseX, cx, 14)) targetIdx = cycle(targets, targetIdx, -1);
            else if (hit(mouseX, cx + wide - 14, 14)) targetIdx = cycle(targets, targetIdx, 1);
        }
        if (overGive(mouseX, mouseY, x, y)) {
            submit();
            return true;
        }
        // Clicks outside every widget fall through to the default Screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean inColumn(double mouseX, int x, int w) {
        return mouseX >= x && mouseX < x + w;
    }

    private static boolean hit(double mouseX, int x, int w) {
        return mouseX >= x && mouseX < x + w;
    }

    /**
     * Accepts the wanted index only if it lies inside the list; otherwise the previous value is
     * kept.
     */
    private static int clampIndex(List<Entry> list, int wanted, int fallback) {
        return wanted >= 0 && wanted < list.size() ? wanted : fallback;
    }

    /**
     * floorMod wraps in both directions: from 0 with delta -1 and 4 entries the result is 3; an
     * empty list gives 0.
     */
    private static int cycle(List<Entry> list, int idx, int delta) {
        return list.isEmpty() ? 0 : Math.floorMod(idx + delta, list.size());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int x = (this.width - PANEL_W) / 2;
        int y = (this.height - PANEL_H) / 2;
        int colW = (PANEL_W - PAD * 2 - 2 * COL_GAP) / 3;
        int cx = x + PAD;
        if (mouseY >= y + LIST_TOP && mouseY < y + LIST_TOP + LIST_H) {
            // A positive deltaY (wheel up) moves toward the start of the list, one row per event.
            int step = deltaY > 0 ? -1 : 1;
            int rows = LIST_H / ROW_H;
            if (inColumn(mouseX, cx, colW)) {
                classScroll = clampScroll(classScroll + step, classes, rows);
            } else if (inColumn(mouseX, cx + colW + COL_GAP, colW)) {
                slotScroll = clampScroll(slotScroll + step, slots, rows);
            } else if (inColumn(mouseX, cx + 2 * (colW + COL_GAP), colW)) {
                weaponScroll = clampScroll(weaponScroll + step, weapons, rows);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Keeps the first visible row within 0..size-rows; with 14 entries and 10 rows the maximum is
     * 4, and shorter lists stay at 0.
     */
    private static int clampScroll(int wanted, List<Entry> list, int rows) {
        return Math.max(0, Math.min(wanted, Math.max(0, list.size() - rows)));
    }

    private void submit() {
        // Class, slot and target must be present. Weapon and rarity may be empty, in which case
        // current sends an empty string.
        if (classes.isEmpty() || slots.isEmpty() || targets.isEmpty()) {
            feedback = "Catalogue incomplet — réouvre le menu.";
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("target", current(targets, targetIdx));
        payload.addProperty("class", current(classes, classIdx));
        payload.addProperty("slot", current(slots, slotIdx));
        // The weapon key is added only for slots that need one.
        if (needsWeapon()) {
            payload.addProperty("weapon", current(weapons, weaponIdx));
        }
        payload.addProperty("level", level);
        payload.addProperty("rarity", current(rarities, rarityIdx));
        payload.addProperty("upgrade", upgrade);
        // The screen stays open after sending, and the feedback line shows the target's label.
        StoryClient.send("equip.give", payload);
        feedback = "Envoyé à " + label(targets, targetIdx);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- Panneau texturé ------------
    private static final ResourceLocation PANEL_TEX =
            ResourceLocation.fromNamespaceAndPath(
                    "foxdeathmod", "textures/gui/panel_bg.png");
    /**
     * Texture size and border width passed to CustomButton.texturedPanel when render draws the
     * panel background.
     */
    private static final int PANEL_TEX_SIZE = 500;
    private static final int PANEL_TEX_BORDER = 32;
}
