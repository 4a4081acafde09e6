/*
 * Shows a quest board from JSON snapshots and lets the player take a quest with one click.
 * receive() either swaps the data of the open screen or opens a new one when the snapshot asks for
 * it. init() sizes the frame and the scrolling viewport. render() lays out the daily, weekly and
 * monthly sections as stacks of cards, and rebuilds the click zones (hits) and tooltip zones
 * (tips) on every frame. mouseClicked() acts only on the zones from the last frame: it sends the
 * quest id and marks the quest pending until the next snapshot arrives.
 */
package com.dornetor.mod.client.panneau;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.map.MapIcons;
import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Panneau de quêtes de Quartier — trois colonnes (journalières, hebdomadaires,
 * mensuelles), une carte par quête, prise en un clic.
 * <p>
 * Le clic "Prendre" n'envoie que l'id de la quête. Le panneau remplace ses
 * données par chaque snapshot reçu tant qu'il est ouvert.
 * <p>
 * Cadre et boutons via {@link KitGui} ; les pièces viennent de {@link MapIcons}.
 */
public final class PanneauQuetesScreen extends Screen {

    // Couleurs de colonne
    private static final int DAILY   = 0xFF6FB3FF;
    private static final int WEEKLY  = 0xFFB48CF0;
    private static final int MONTHLY = 0xFFFFA84A;

    /**
     * Colour of the "Terminée" label on completed cards.
     */
    private static final int DONE    = 0xFF8CD05A;

    /**
     * Inner padding of a card; the button size is used both to draw the take button and to build
     * its click zone.
     */
    private static final int CARD_PAD  = 7;
    private static final int BTN_W     = 74;
    private static final int BTN_H     = 18;

    /**
     * Replaced wholesale by each snapshot; quests() and period() tolerate null.
     */
    private JsonObject data;
    /**
     * x0/x1/top/bottom bound the scrolled, clipped viewport; scroll is a pixel offset and contentH
     * is the height laid out in the last render.
     */
    private int px, py, pw, ph;     // cadre mis à l'échelle (unité de base)
    private int x0, x1, top, bottom;
    private float k;
    private double scroll;
    private int contentH;

    /** Quêtes dont la prise est en vol (anti double-clic), jusqu'au prochain snapshot. */
    private final Set<String> pending = new HashSet<>();
    /**
     * Click zone of a take button in screen coordinates, already shifted by the scroll.
     */
    private record Hit(int x, int y, int w, int h, String quest) {}
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Hover zone of a reward item icon together with its tooltip text.
     */
    private record Tip(int x, int y, int w, int h, String text) {}
    private final List<Tip> tips = new ArrayList<>();

    /**
     * Private: a screen is only created by receive() when a snapshot carries open=true.
     */
    private PanneauQuetesScreen(JsonObject data) {
        super(Component.literal("Panneau de quêtes"));
        this.data = data;
    }

    /** Reçoit un snapshot : met à jour l'écran ouvert, ou l'ouvre si demandé. */
    public static void receive(JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof PanneauQuetesScreen s) {
            s.data = o;
            // Clearing pending turns "…" back into a clickable button for any quest that is still
            // available.
            s.pending.clear();           // le snapshot fait foi
            return;
        }
        // When no board is open, a snapshot without open=true, or one that arrives with no player,
        // is dropped.
        if (o.has("open") && o.get("open").getAsBoolean() && mc.player != null) {
            mc.setScreen(new PanneauQuetesScreen(o));
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f));
        }
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Empty so the base screen adds no backdrop; render() paints its own dim layer.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* fond assombri dans render */ }

    @Override
    protected void init() {
        // init() runs again on resize, so the old close button is removed before a new one is
        // added.
        clearWidgets();
        // Example: a 400x300 window gives pw 376 and ph 284.
        pw = Math.min(600, width - 24);
        ph = Math.min(height - 16, 360);
        k = KitGui.frameK(ph);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        int in = KitGui.inset(k);
        x0 = px + in + 8;
        x1 = px + pw - in - 8;
        top = py + KitGui.headerH(k) + 8;
        // Leaves 30 px above the inset for the hint line and the close button, which sits at ph -
        // in - 25 and is 20 high.
        bottom = py + ph - in - 30;                // place du bouton Fermer
        int bw = 110;
        addRenderableWidget(new KitGui.Button(px + (pw - bw) / 2, py + ph - in - 25, bw, 20,
                new EditorForm.Btn("Fermer", this::onClose, 0), false));
    }

    /**
     * Side-by-side layout needs at least 440 px of usable width.
     */
    private boolean twoCols() { return x1 - x0 >= 440; }

    /**
     * Keeps quests whose "period" string equals the id; an entry with no period reads as "" and
     * never matches.
     */
    private List<JsonObject> quests(String period) {
        List<JsonObject> out = new ArrayList<>();
        if (data == null || !data.has("quests")) return out;
        for (JsonElement e : data.getAsJsonArray("quests")) {
            JsonObject q = e.getAsJsonObject();
            if (period.equals(str(q, "period"))) out.add(q);
        }
        return out;
    }

    /**
     * Returns an empty object when the id is not found, so str() falls back to its defaults.
     */
    private JsonObject period(String id) {
        if (data != null && data.has("periods"))
            for (JsonElement e : data.getAsJsonArray("periods"))
                if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return new JsonObject();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x66000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "Panneau de quêtes", "Quartier");
        // Cleared every frame, so a click can only hit zones drawn in the latest frame.
        hits.clear();
        tips.clear();
        int sc = (int) Math.round(scroll);

        // Flushing first keeps draws that are already batched out of the scissor clip.
        g.flush();
        g.enableScissor(x0 - 2, top, x1 + 2, bottom);
        int h;
        if (twoCols()) {
            // Daily takes the left column, and weekly sits above monthly in the right one; a 500
            // px width gives cw = 244.
            int cw = (x1 - x0 - 12) / 2;
            int h1 = column(g, "daily",   x0,            top - sc, cw, DAILY,   mx, my);
            int h2 = column(g, "weekly",  x0 + cw + 12,  top - sc, cw, WEEKLY,  mx, my);
            int h3 = column(g, "monthly", x0 + cw + 12,  top - sc + h2 + 8, cw, MONTHLY, mx, my);
            // Content height is the taller of the two columns.
            h = Math.max(h1, h2 + 8 + h3);
        } else {
            // Narrow layout stacks all three sections, with offsets adding up plus 8 px gaps.
            int h1 = column(g, "daily",   x0, top - sc,                       x1 - x0, DAILY,   mx, my);
            int h2 = column(g, "weekly",  x0, top - sc + h1 + 8,               x1 - x0, WEEKLY,  mx, my);
            int h3 = column(g, "monthly", x0, top - sc + h1 + 8 + h2 + 8,      x1 - x0, MONTHLY, mx, my);
            h = h1 + 8 + h2 + 8 + h3;
        }
        g.disableScissor();

        // Clamping uses the height measured this frame, so a shrinking snapshot pulls the scroll
        // back in range.
        contentH = h;
        clampScroll();
        if (contentH > bottom - top) drawScrollbar(g);

        int in = KitGui.inset(k);
        String key;
        // "?" when the key is unbound; "J" if reading the key name throws.
        try {
            key = KeyBindings.OPEN_QUESTS.isUnbound() ? "?" : KeyHint.keyName(KeyBindings.OPEN_QUESTS);
        } catch (RuntimeException ex) {
            key = "J";
        }
        g.drawString(font, "Tes quêtes prises : onglet Quêtes (" + key + ")",
                px + in + 8, py + ph - in - 18, 0xFFA0A8B8, false);

        // Drawn after the scissor is disabled, so the close button is never clipped.
        super.render(g, mx, my, pt);

        // Only the first tip under the cursor is shown, and only inside the viewport, so icons
        // scrolled out of view show no tooltip.
        for (Tip t : tips)
            if (mx >= t.x() && mx < t.x() + t.w() && my >= t.y() && my < t.y() + t.h()
                    && my >= top && my < bottom) {
                g.renderTooltip(font, Component.literal(t.text()), mx, my);
                break;
            }
    }

    /** Une colonne de période ; retourne sa hauteur rendue. */
    private int column(GuiGraphics g, String periodId, int x, int y, int w, int color, int mx, int my) {
        JsonObject pe = period(periodId);
        int y0 = y;
        // The label comes from the period object, otherwise from a French default chosen by id.
        g.drawString(font, HoloDraw.wyn(str(pe, "label",
                        switch (periodId) {
                            case "weekly" -> "Hebdomadaires";
                            case "monthly" -> "Mensuelles";
                            default -> "Journalières";
                        })),
                x + 2, y + 2, color, true);
        String reset = str(pe, "reset", "");
        if (!reset.isEmpty()) {
            String r = "Nouvelles dans " + reset;
            g.drawString(font, r, x + w - font.width(r) - 2, y + 3, 0xFF5C6370, false);
        }
        // Keeps the section colour's RGB and forces alpha to 0x60 for a faint separator.
        g.fill(x, y + 14, x + w, y + 15, (color & 0x00FFFFFF) | 0x60000000);
        y += 20;

        List<JsonObject> list = quests(periodId);
        if (list.isEmpty()) {
            g.drawString(font, "Aucune quête pour l'instant.", x + 4, y + 2, 0xFF5C6370, false);
            // An empty section is 34 px tall: 20 px of header plus 14 px of message.
            return (y + 14) - y0;
        }
        // The returned height includes the 6 px gap after each card.
        for (JsonObject q : list) y += card(g, q, x, y, w, color, mx, my) + 6;
        return y - y0;
    }

    /** Une carte quête ; retourne sa hauteur. */
    private int card(GuiGraphics g, JsonObject q, int x, int y, int w, int color, int mx, int my) {
        String status = str(q, "status", "available");
        String id = str(q, "id");
        // Text width excludes both paddings and the 4 px used by the accent strip.
        int inner = w - CARD_PAD * 2 - 4;          // -4 : réservé à la bande de couleur
        List<FormattedCharSequence> desc = font.split(Component.literal(str(q, "description")), inner);
        // The description is capped at two wrapped lines, so card height stays bounded.
        if (desc.size() > 2) desc = desc.subList(0, 2);
        // Two description lines give 18+18+4+11+4+18+7 = 80 px; one line gives 71.
        int h = 18 + desc.size() * 9 + 4 + 11 + 4 + BTN_H + CARD_PAD;
        boolean done = "completed".equals(status);

        g.flush();
        // Completed cards draw their plate at 60% alpha; the colour is reset at once so everything
        // after draws opaque.
        if (done) RenderSystem.setShaderColor(1f, 1f, 1f, 0.6f);
        Kit.darkPlate(g, x, y, w, h, 0.20f);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.fill(x + 4, y + 5, x + 6, y + h - 5, color);   // bande d'accent de la quête

        int tx = x + CARD_PAD + 4, ty = y + CARD_PAD;
        g.drawString(font, str(q, "name"), tx, ty, done ? 0xFFA38248 : 0xFFE2B062, true);
        ty += 11;
        for (FormattedCharSequence l : desc) { g.drawString(font, l, tx, ty, 0xFFA0A8B8, false); ty += 9; }
        ty += 4;

        // Progression : texte + barre discrète vers la cible
        int cur = num(q, "cur"), amount = Math.max(1, num(q, "amount"));
        String obj = "• " + str(q, "label") + "  " + (done ? amount : cur) + " / " + amount;
        g.drawString(font, obj, tx, ty, 0xFFF3E6CF, false);
        if ("active".equals(status)) {
            // The bar is up to 110 px wide and is left out when less than 50 px of room remains
            // after the text.
            int bw = Math.min(110, inner - font.width(obj) - 10);
            if (bw >= 50) {
                g.flush();
                float f = (float) cur / amount;
                Kit.bar(g, Kit.BAR_TRACK, Kit.BAR_ORANGE,
                        x + w - CARD_PAD - bw, ty + 1, bw, 7, f, f);
            }
        }
        ty += 11 + 4;

        // Récompenses : pièces d'abord, puis les objets (survol = détail)
        int rx = tx;
        // Coins come first, and rx moves past the icon and the text before items are placed.
        int coins = num(q, "coins");
        if (coins > 0) {
            g.flush();
            MapIcons.draw(g, "pieces", rx + 6, ty + 9, 13);
            String c = coins + " pièces";
            g.drawString(font, c, rx + 14, ty + 5, 0xFFE2B062, false);
            rx += 14 + font.width(c) + 8;
        }
        if (q.has("rewards"))
            for (JsonElement e : q.getAsJsonArray("rewards")) {
                JsonObject r = e.getAsJsonObject();
                Item it = item(str(r, "item"));
                // Reward entries whose item resolves to air are skipped and take no slot.
                if (it == Items.AIR) continue;
                // The stack count is at least 1 for drawing, while the tooltip shows the raw
                // "count".
                ItemStack st = new ItemStack(it, Math.max(1, num(r, "count")));
                g.renderItem(st, rx, ty + 1);
                g.renderItemDecorations(font, st, rx, ty + 1);
                tips.add(new Tip(rx, ty + 1, 16, 16,
                        num(r, "count") + " × " + str(r, "label", it.getDescription().getString())));
                // Each item icon takes 19 px: 16 for the icon and 3 of gap.
                rx += 19;
            }

        // Statut / action, à droite
        int bx = x + w - CARD_PAD - BTN_W, by = ty;
        switch (status) {
            case "available" -> {
                // A pending quest shows "…" and gets no hit zone, so a second click does nothing.
                boolean wait = pending.contains(id);
                // Hover also requires the cursor inside the viewport, matching the bounds checked
                // in mouseClicked.
                boolean hover = !wait && mx >= bx && mx < bx + BTN_W && my >= by && my < by + BTN_H
                        && my >= top && my < bottom;
                g.flush();
                KitGui.button(g, font, bx, by, BTN_W, BTN_H, wait ? "…" : "Prendre", 1, hover, false);
                if (!wait) hits.add(new Hit(bx, by, BTN_W, BTN_H, id));
            }
            case "active" -> g.drawString(font, "En cours", x + w - CARD_PAD - font.width("En cours"),
                    by + 5, 0xFFE88A1E, true);
            default -> g.drawString(font, "Terminée", x + w - CARD_PAD - font.width("Terminée"),
                    by + 5, DONE, true);
        }
        return h;
    }

    private void drawScrollbar(GuiGraphics g) {
        int viewH = bottom - top;
        int bx = x1 + 3;
        g.fill(bx, top, bx + 2, bottom, 0x40FFFFFF);
        // The thumb is proportional with a 16 px minimum: viewH 200 and contentH 400 give 100 px.
        int th = Math.max(16, viewH * viewH / Math.max(1, contentH));
        // With the same numbers, scroll 100 of a maximum of 200 puts the thumb 50 px below top.
        int ty = top + (int) Math.round((viewH - th) * (scroll / Math.max(1, contentH - viewH)));
        g.fill(bx, ty, bx + 2, ty + th, 0xFFA38248);
    }

    private void clampScroll() {
        // Keeps scroll within [0, contentH - viewH]; it is 0 when the content fits.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - (bottom - top))));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // 24 px per wheel notch; a positive dy scrolls toward the top.
        scroll -= dy * 24;
        clampScroll();
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks inside the viewport are checked, so buttons scrolled out of view cannot
        // be taken.
        if (button == 0 && my >= top && my < bottom)
            for (Hit h : hits)
                if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                    // Marked pending before sending; the button shows "…" until the next snapshot
                    // clears the set.
                    pending.add(h.quest());
                    JsonObject o = new JsonObject();
                    o.addProperty("quest", h.quest());
                    StoryClient.send("board.take", o);
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                    return true;
                }
        // Clicks that miss every hit fall through to the close button.
        return super.mouseClicked(mx, my, button);
    }

    // --------------------------------------------------------------- utils --

    private static Item item(String id) {
        // tryParse gives null for an id that is not valid, and that maps to air.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
    }

    private static String str(JsonObject o, String k) { return str(o, k, ""); }

    private static String str(JsonObject o, String k, String def) {
        // A missing or non-primitive value yields def.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    private static int num(JsonObject o, String k) {
        // A missing or non-numeric value yields 0.
        try { return o != null && o.has(k) ? o.get(k).getAsInt() : 0; }
        catch (RuntimeException e) { return 0; }
    }
}
