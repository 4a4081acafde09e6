/*
 * Shows a paged preview of the rewards in a crate, built from a JSON payload. open turns each
 * payload entry into a Reward holding an item stack, a display name and a chance, then opens the
 * screen. render centres a panel of fixed size and draws the current page as a 7 by 3 grid with a
 * small chance label under each icon. It then draws a page footer or an empty message, and finally
 * a tooltip for the hovered slot. page is the only state that changes. Footer clicks and scrolling
 * move it one step at a time, kept within 0 to pages() - 1.
 */
package com.dornetor.mod.client.crate;

import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Affiche le contenu réel d'un coffre : les vraies icônes d'objets avec leur
 * quantité, le nom et le pourcentage de chance, paginées par 3 lignes de 7.
 * Construit entièrement à partir du payload JSON reçu.
 */
public class CratePreviewScreen extends Screen {

    private static final int COLS = 7;
    private static final int ROWS = 3;
    private static final int PER_PAGE = COLS * ROWS;
    private static final int SLOT = 26;
    /** Écart entre deux slots de la grille. */
    private static final int SLOT_GAP = 5;
    private static final int PANEL_PAD = 16;
    /**
     * The header height places the grid below the title, which is drawn at y + 12, and below the
     * separator at HEADER_H - 8.
     */
    private static final int HEADER_H = 34;
    private static final int FOOTER_H = 26;

    private final String title;
    private final List<Reward> rewards;
    /**
     * Zero-based index of the page being shown.
     */
    private int page;

    /**
     * chance is in percent units, as formatChance appends " %" directly. For example, 10 means "10
     * %".
     */
    private record Reward(ItemStack stack, String name, double chance) {}

    private CratePreviewScreen(String title, List<Reward> rewards) {
        super(Component.literal(title));
        this.title = title;
        this.rewards = rewards;
    }

    /** Point d'entrée : construit l'écran depuis le payload et l'ouvre. */
    public static void open(JsonObject payload) {
        // With no "title" the literal "Caisse" is shown.
        String title = payload.has("title") ? payload.get("title").getAsString() : "Caisse";
        List<Reward> rewards = new ArrayList<>();
        // Gson returns null when "rewards" is absent, which leaves the list empty and makes render
        // show the empty message.
        JsonArray arr = payload.getAsJsonArray("rewards");
        if (arr != null) {
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                // "item" must be present, while amount defaults to 1, name to the stack's hover
                // name and chance to 0.
                ItemStack stack = resolve(o.get("item").getAsString(),
                                          o.has("amount") ? o.get("amount").getAsInt() : 1);
                rewards.add(new Reward(stack,
                        o.has("name") ? o.get("name").getAsString() : stack.getHoverName().getString(),
                        o.has("chance") ? o.get("chance").getAsDouble() : 0));
            }
        }
        Minecraft.getInstance().setScreen(new CratePreviewScreen(title, rewards));
    }

    /**
     * An unparseable id or an id that resolves to air falls back to a chest icon. Amount is raised
     * to at least 1, so 0 or -3 becomes 1.
     */
    private static ItemStack resolve(String id, int amount) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        Item item = rl == null
                ? Items.CHEST
                : BuiltInRegistries.ITEM.get(rl);
        return new ItemStack(item == Items.AIR
                ? Items.CHEST : item, Math.max(1, amount));
    }

    private int pages() {
        // This is a ceiling division with at least one page. 22 rewards give (22 + 20) / 21 = 2
        // pages, and 0 rewards give 1.
        return Math.max(1, (rewards.size() + PER_PAGE - 1) / PER_PAGE);
    }

    /**
     * 2*16 + 7*26 + 6*5 = 244 px.
     */
    private int panelW() { return PANEL_PAD * 2 + COLS * SLOT + (COLS - 1) * SLOT_GAP; }

    private int panelH() {
        // gridH = 3*26 + 2*5 = 88, so the panel is 34 + 88 + 16 + 26 = 164 px tall.
        int gridH = ROWS * SLOT + (ROWS - 1) * SLOT_GAP;
        return HEADER_H + gridH + PANEL_PAD + FOOTER_H;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base screen is drawn first so the panel sits on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        int w = panelW(), h = panelH();
        int x = (this.width - w) / 2, y = (this.height - h) / 2;

        CustomButton.texturedPanel(g, PANEL_TEX, x, y, w, h, PANEL_TEX_SIZE, PANEL_TEX_BORDER);
        g.drawCenteredString(font, title, x + w / 2, y + 12, 0xFFFFD98A);
        CustomButton.separator(g, x + PANEL_PAD, y + HEADER_H - 8, w - 2 * PANEL_PAD);

        ItemStack hovered = null;
        String hoveredName = null;
        double hoveredChance = 0;
        int first = page * PER_PAGE;
        // The loop also stops at the end of the list, so the last page may be partly filled.
        for (int i = 0; i < PER_PAGE && first + i < rewards.size(); i++) {
            Reward r = rewards.get(first + i);
            // The column is i % COLS and the row is i / COLS. For example, i = 9 gives column 2
            // and row 1, so sx = x + 16 + 62 and sy = y + 34 + 31.
            int sx = x + PANEL_PAD + (i % COLS) * (SLOT + SLOT_GAP);
            int sy = y + HEADER_H + (i / COLS) * (SLOT + SLOT_GAP);
            boolean over = mouseX >= sx && mouseX < sx + SLOT && mouseY >= sy && mouseY < sy + SLOT;
            HudStyle.slot(g, sx, sy, SLOT, over);
            // L'icône vanilla (16 px) est centrée dans le slot.
            int off = (SLOT - 16) / 2;
            g.renderItem(r.stack(), sx + off, sy + off);
            g.renderItemDecorations(font, r.stack(), sx + off, sy + off);
            // Le pourcentage est rendu AVANT l'infobulle, pour que le tooltip
            // reste toujours au-dessus.
            drawChance(g, r.chance(), sx, sy + SLOT - 8, SLOT);
            // Slots do not overlap, so at most one slot sets the hovered values.
            if (over) { hovered = r.stack(); hoveredName = r.name(); hoveredChance = r.chance(); }
        }

        int footY = y + h - FOOTER_H + 2;
        if (pages() > 1) {
            g.drawCenteredString(font, "Page " + (page + 1) + " / " + pages(),
                    x + w / 2, footY, 0xFFE6E9EF);
            drawArrow(g, x + PANEL_PAD, footY - 3, "<", page > 0, mouseX, mouseY);
            drawArrow(g, x + w - PANEL_PAD - 10, footY - 3, ">",
                    page < pages() - 1, mouseX, mouseY);
        } else if (rewards.isEmpty()) {
            g.drawCenteredString(font, "Aucune récompense configurée",
                    x + w / 2, footY, 0xFFA0A8B8);
        }

        // The tooltip is drawn last so it stays above the grid and the footer.
        if (hovered != null) {
            // Nom de l'objet, puis une ligne de chance séparée en dessous,
            // pour bien la distinguer du nom de l'objet.
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(hoveredName).withStyle(s -> s.withColor(0xFFFFD98A)));
            lines.add(Component.literal(formatChance(hoveredChance) + " de chance").withStyle(s -> s.withColor(0xFFA0A8B8)));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /** Pourcentage sous une icône, en plus petit (~70 %) grâce à une mise à
     *  l'échelle, centré horizontalement sur la cellule {@code cellX}/{@code cellW}. */
    private void drawChance(GuiGraphics g, double chance, int cellX, int cellY, int cellW) {
        String s = formatChance(chance);
        float scale = 0.7f;
        g.pose().pushPose();
        // The origin moves to the cell's horizontal centre before scaling, so the -drawnW / 2
        // offset centres the text in scaled space.
        g.pose().translate(cellX + cellW / 2f, cellY, 0);
        g.pose().scale(scale, scale, 1f);
        int drawnW = font.width(s);
        g.drawString(font, s, -drawnW / 2, 0, 0xFFF5BF7A, true);
        g.pose().popPose();
    }

    /** 10 % -> "10 %", 9.5 % -> "9.5 %", etc. */
    private static String formatChance(double chance) {
        // Values of 10 or more, and whole numbers, are rounded to an integer, while the rest keep
        // one decimal. So 12.6 gives "13 %", 9.5 gives "9.5 %" and 3.0 gives "3 %". String.format
        // uses the default locale, so the decimal separator follows that locale.
        String n = (chance >= 10 || chance == Math.floor(chance))
                ? String.valueOf(Math.round(chance))
                : String.format("%.1f", chance);
        return n + " %";
    }

    private void drawArrow(GuiGraphics g, int x, int y, String glyph, boolean enabled, int mouseX, int mouseY) {
        // The hover box runs from 2 px before the glyph to 12 px after its origin, and a disabled
        // arrow never counts as hovered.
        boolean over = enabled && mouseX >= x - 2 && mouseX < x + 12
                && mouseY >= y - 2 && mouseY < y + 12;
        g.drawString(font, glyph, x, y,
                !enabled ? 0xFF4A4F5A : (over ? 0xFFFFD98A : 0xFFF5BF7A), false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int w = panelW(), h = panelH();
        int x = (this.width - w) / 2, y = (this.height - h) / 2;
        // The click band is 14 px tall, starting 3 px above the footer area.
        int footY = y + h - FOOTER_H - 3;
        if (mouseY >= footY && mouseY < footY + 14) {
            // A click is consumed only when it actually changes the page. Other clicks fall
            // through to the base screen.
            if (mouseX >= x + PANEL_PAD - 2 && mouseX < x + PANEL_PAD + 12 && page > 0) { page--; return true; }
            if (mouseX >= x + w - PANEL_PAD - 12 && mouseX < x + w - PANEL_PAD + 2 && page < pages() - 1) { page++; return true; }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling down moves to the next page and scrolling up to the previous one. The event is
        // always consumed, even at the first or last page.
        if (deltaY < 0 && page < pages() - 1) page++;
        else if (deltaY > 0 && page > 0) page--;
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Texture de fond du panneau. */
    private static final ResourceLocation PANEL_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/panel_bg.png");
    /**
     * Passed together with PANEL_TEX to CustomButton.texturedPanel.
     */
    private static final int PANEL_TEX_SIZE = 500;
    private static final int PANEL_TEX_BORDER = 32;
}
