/*
 * Shows the dungeon trial report that arrives as a JSON object and lets the player act on it: go
 * to a placed room or a drawn event, run another draw, or clear the trial. Each `render` call lays
 * out a summary, the warnings, three tabs and a scrolled list. It records every clickable
 * rectangle with its action in two parallel lists, and `mouseClicked` replays those. Every action
 * sends a `donjon.essai` message through `StoryClient` with an `action` field and then closes the
 * screen. `back` returns to `AtelierMenuScreen` only while the dungeon wand is held in the main
 * hand.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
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
import net.minecraft.util.FormattedCharSequence;

/**
 * Compte rendu de l'essai de génération du donjon. Trois onglets : pièces
 * posées, événements tirés, pièces pas sorties, plus les avertissements.
 * Les pièces posées et les événements proposent « Y aller ».
 */
public final class EssaiScreen extends Screen {
    /**
     * The tab index also picks the JSON key in `list`, so the order here must match: 0 is
     * `posees`, 1 is `evenements`, 2 is `absentes`.
     */
    private static final String[] TABS = {"Pièces posées", "Événements", "Pas sorties"};
    private final JsonObject r;
    private int tab = 0;
    /**
     * Scale factor handed to `KitGui` for the panel, the header height and the inset.
     */
    private final float k = 0.22f;
    private int px, py, pw, ph, in;
    /**
     * Set during `render` and read by `mouseScrolled`, so scrolling works from the list bounds of
     * the last frame.
     */
    private int listTop, listBottom;
    /**
     * Scroll offset in pixels, reset to 0 whenever a tab is chosen.
     */
    private double scroll;
    /**
     * `zoneRects` and `zoneActs` are parallel: the action at index i belongs to the rectangle at
     * index i, and `zone` always adds to both.
     */
    private final List<int[]> zoneRects = new ArrayList<>();
    private final List<Runnable> zoneActs = new ArrayList<>();

    private EssaiScreen(JsonObject r) {
        super(Component.literal("Compte rendu de l'essai"));
        this.r = r;
    }

    public static void open(JsonObject result) {
        Minecraft.getInstance().setScreen(new EssaiScreen(result));
    }

    private JsonArray list(int tab) {
        String key = tab == 0 ? "posees" : tab == 1 ? "evenements" : "absentes";
        // A missing key yields an empty array, so a tab without data shows its "none" message
        // instead of failing.
        return r.has(key) ? r.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    /**
     * Cuts the text to fit `maxW` minus the width of the ellipsis and then appends the ellipsis,
     * so the result never exceeds `maxW` unless `maxW` is smaller than the ellipsis itself.
     */
    private String fit(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width("…"))) + "…";
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because `render` draws its own dimming fill over the whole screen.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        in = KitGui.inset(k) + 8;
        pw = Math.min(width - 16, 460);
        ph = Math.min(height - 16, 320);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    private void zone(int x, int y, int w, int h, Runnable act) {
        zoneRects.add(new int[]{x, y, w, h});
        zoneActs.add(act);
    }

    private boolean hov(int x, int y, int w, int h, int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void btn(GuiGraphics g, int x, int y, int w, int h, String s, int style, int mx, int my, Runnable act) {
        KitGui.button(g, font, x, y, w, h, s, style, hov(x, y, w, h, mx, my), false);
        zone(x, y, w, h, act);
    }

    private void small(GuiGraphics g, String s, int x, int y, int maxW, float sc, int col) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(sc, sc, 1);
        // The width limit is divided by the scale because the text is drawn after scaling; for
        // example, 70 pixels at 0.7 allows 100 unscaled font units.
        g.drawString(font, fit(s, Math.round(maxW / sc)), 0, 0, col, false);
        g.pose().popPose();
    }

    /** Couleur associée au code c. */
    private static int color(String c) {
        return switch (c) {
            case "y" -> 0xFFF0C050;
            case "o" -> 0xFFF08A50;
            case "g" -> 0xFF8CD05A;
            case "r" -> 0xFFE86A5A;
            default -> 0xFFA0A8B8;
        };
    }

    private void essai(String action) {
        JsonObject d = new JsonObject();
        d.addProperty("action", action);
        StoryClient.send("donjon.essai", d);
        onClose();
    }

    /**
     * When `look` is given, its coordinates are sent as `lx`/`ly`/`lz` next to the destination;
     * rooms pass null and only the position is sent.
     */
    private void go(int x, int y, int z, JsonObject look) {
        JsonObject d = new JsonObject();
        d.addProperty("action", "aller");
        d.addProperty("x", x);
        d.addProperty("y", y);
        d.addProperty("z", z);
        if (look != null) {
            d.addProperty("lx", look.get("x").getAsInt());
            d.addProperty("ly", look.get("y").getAsInt());
            d.addProperty("lz", look.get("z").getAsInt());
            // Cache ou dalle : marquée « dessus »
            String q = look.has("quoi") ? look.get("quoi").getAsString() : "";
            if (q.startsWith("Cache") || q.startsWith("Dalle")) {
                d.addProperty("dessus", true);
            }
        }
        StoryClient.send("donjon.essai", d);
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The zones are rebuilt on every frame, so clicks always match what was drawn last.
        zoneRects.clear();
        zoneActs.clear();
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "COMPTE RENDU DE L'ESSAI", str(r, "projet"));
        g.flush();
        int x = px + in, w = pw - 2 * in, y = py + KitGui.headerH(k) + 8;

        // Résumé
        small(g, str(r, "resume"), x, y, w, 0.8f, 0xFFF3E6CF);
        y += 10;
        // Avertissements, puis la ligne des murs
        List<String[]> notes = new ArrayList<>();
        if (r.has("warn")) {
            for (JsonElement e : r.getAsJsonArray("warn")) notes.add(new String[]{e.getAsString(), "y"});
        }
        if (r.has("murs")) notes.add(new String[]{str(r, "murs"), "d"});
        for (String[] n : notes) {
            small(g, n[1].equals("y") ? ("! " + n[0]) : n[0], x, y, w, 0.7f, color(n[1]));
            y += 8;
        }
        y += 4;

        // Onglets
        int tw = (w - (TABS.length - 1) * 3) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            int ti = i;
            String lab = TABS[i] + " " + list(i).size();
            int tx = x + i * (tw + 3);
            KitGui.button(g, font, tx, y, tw, 18, "", i == tab ? 1 : 0, hov(tx, y, tw, 18, mx, my), false);
            zone(tx, y, tw, 18, () -> {
                tab = ti;
                scroll = 0;
            });
            // The label shrinks only when it is wider than the tab minus 6 pixels, and never grows
            // above its normal size.
            float s = Math.min(1f, (tw - 6f) / font.width(lab));
            g.pose().pushPose();
            // A z of 300 lifts the label above the button drawn just before it; the x offset
            // centres the scaled width.
            g.pose().translate(tx + tw / 2f - font.width(lab) * s / 2f, y + 6, 300);
            g.pose().scale(s, s, 1);
            g.drawString(font, lab, 0, 0, i == tab ? 0xFFFFD98A : 0xFFF3E6CF, false);
            g.pose().popPose();
        }
        y += 24;

        // Boutons du bas
        int by = py + ph - KitGui.inset(k) - 22;
        // With `w` = 300, `bw` is min(110, 292 / 3) = 97, and `bx` centres the block of three
        // buttons with their two 4-pixel gaps.
        int bw = Math.min(110, (w - 8) / 3);
        int bx = px + pw / 2 - (bw * 3 + 8) / 2;
        btn(g, bx, by, bw, 20, "Retour", 0, mx, my, this::back);
        btn(g, bx + bw + 4, by, bw, 20, "Autre tirage", 0, mx, my, () -> essai("generer"));
        btn(g, bx + 2 * (bw + 4), by, bw, 20, "Effacer l'essai", 0, mx, my, () -> essai("effacer"));

        // Liste de l'onglet
        listTop = y;
        listBottom = by - 6;
        JsonArray items = list(tab);
        // An empty list returns before the scissor is enabled, so no list rows or "Y aller" zones
        // exist on that frame.
        if (items.isEmpty()) {
            String none = tab == 0 ? "Aucune pièce."
                    : tab == 1 ? "Aucun événement tiré : pas de place d'événement dans les pièces posées, ou réglages « Événements » du donjon."
                    : "Toutes les pièces du donjon sont sorties.";
            for (FormattedCharSequence line : font.split(Component.literal(none), w)) {
                g.drawString(font, line, x, y + 4, 0xFFA0A8B8, false);
                y += 10;
            }
            return;
        }
        int rh = 22;
        // Only placed rooms and events have a target; the "Pas sorties" tab reserves 10 pixels of
        // text margin instead of 70.
        boolean button = tab < 2;
        int textW = w - (button ? 70 : 10);
        g.enableScissor(px + in - 2, listTop, px + pw - in + 2, listBottom);
        for (int i = 0; i < items.size(); i++) {
            JsonObject o = items.get(i).getAsJsonObject();
            int ry = listTop + i * rh - (int) scroll;
            // A row drawn even partly outside the list band (give or take 2 pixels) is skipped
            // entirely, so it gets no button zone either.
            if (ry < listTop - 2 || ry + rh > listBottom + 2) continue;
            Kit.darkPlate(g, x, ry, w, rh - 2, 0.15f);
            String name, info, fam = str(o, "famille");
            int infoCol = 0xFFA0A8B8, nameCol = 0xFFF3E6CF;
            switch (tab) {
                case 0 -> {
                    name = o.get("n").getAsInt() + " · " + str(o, "nom");
                    boolean hid = o.has("cachee");
                    info = str(o, "kind") + (hid ? " · cachée derrière un mur fragile" : "");
                    if (hid) infoCol = 0xFFB48CFF;
                }
                case 1 -> {
                    name = str(o, "quoi");
                    info = o.has("salle") ? "dans " + str(o, "salle") : "hors des pièces";
                    // Events never show a family, even if the object carries one.
                    fam = "";
                }
                default -> {
                    name = str(o, "nom");
                    info = str(o, "kind") + " · " + str(o, "raison");
                    infoCol = color(str(o, "c"));
                    nameCol = 0xFFA0A8B8;
                }
            }
            String nm = fit(name, textW);
            g.drawString(font, nm, x + 5, ry + 2, nameCol, false);
            // The family tag is drawn only when more than 24 pixels are left after the name and
            // its 6-pixel gap.
            int room = textW - font.width(nm) - 6;
            if (!fam.isEmpty() && room > 24) {
                small(g, "famille " + fam, x + 5 + font.width(nm) + 6, ry + 3, room, 0.75f, 0xFFFFD98A);
            }
            small(g, info, x + 5, ry + 12, textW, 0.7f, infoCol);
            if (button) {
                JsonObject fo = o;
                // Rooms go to their own x/y/z. An event with `sx` goes there and faces the event's
                // own x/y/z. Any other event goes one block above its x/y/z.
                btn(g, x + w - 62, ry + 2, 58, 16, "Y aller", 0, mx, my, () -> {
                    if (tab == 0) {
                        go(fo.get("x").getAsInt(), fo.get("y").getAsInt(), fo.get("z").getAsInt(), null);
                    } else if (fo.has("sx")) {
                        go(fo.get("sx").getAsInt(), fo.get("sy").getAsInt(), fo.get("sz").getAsInt(), fo);
                    } else {
                        go(fo.get("x").getAsInt(), fo.get("y").getAsInt() + 1, fo.get("z").getAsInt(), null);
                    }
                });
            }
        }
        g.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int n = list(tab).size();
        // `seen` must match the fixed 22-pixel row height. For example, 10 rows and a 120-pixel
        // band give a maximum offset of 220 − 120 = 100, and one wheel notch moves the list 22
        // pixels.
        int seen = Math.max(22, listBottom - listTop);
        scroll = Math.max(0, Math.min(Math.max(0, n * 22 - seen), scroll - sy * 22));
        return true;
    }

    private void back() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getMainHandItem().is(FoxItems.DUNGEON_WAND.get())) {
            mc.setScreen(new AtelierMenuScreen());
        } else {
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is GLFW's Escape key code, so Escape goes back instead of only closing.
        if (key == 256) {
            back();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        if (b == 0) {
            // Zones are checked from the last added, so the row buttons drawn last win over
            // anything drawn earlier.
            for (int i = zoneRects.size() - 1; i >= 0; i--) {
                int[] z = zoneRects.get(i);
                if (mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3]) {
                    FoxSounds.play("ui.dialogue_choice");
                    zoneActs.get(i).run();
                    return true;
                }
            }
        }
        // Any click outside the panel that hit no zone, including a right click, goes back.
        if (mx < px || mx > px + pw || my < py || my > py + ph) {
            back();
            return true;
        }
        return super.mouseClicked(mx, my, b);
    }
}
