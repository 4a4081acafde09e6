/*
 * Provides a client-side editor for named paths that holds no authority of its own. Every button
 * or key sends an operation object over the story channel, and the server replies with a new state
 * object that is passed to open. The shared state drives the panel header, the quick-select chips
 * of existing path names, the point count and length, and the name box contents. Clickable areas
 * are collected into a hit list while drawing and checked against it on click, so render must run
 * before clicks can land. Destructive actions need a second click within three seconds.
 */
package com.dornetor.mod.client.paths;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Éditeur des chemins : chaque action est envoyée au serveur sous forme d'opération "chemin.op".
 * L'écran affiche l'état reçu (liste des chemins, chemin ouvert, nombre de points, longueur) et
 * permet d'ouvrir, nommer, vider/supprimer, aller au départ et inverser le sens.
 */
public final class CheminEditorScreen extends Screen {

    /**
     * Static and replaced wholesale on every open call, so the latest state survives closing and
     * reopening the screen. It is read only, never edited locally.
     */
    private static JsonObject state = new JsonObject();

    /**
     * When the editor is already showing, it is rebuilt in place so the name box picks up the new
     * id instead of a second screen being pushed.
     */
    public static void open(JsonObject o) {
        state = o;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CheminEditorScreen s) s.rebuild();
        else mc.setScreen(new CheminEditorScreen());
    }

    private CheminEditorScreen() {
        super(Component.literal("Chemins"));
    }

    /**
     * Rectangle recorded during render, with the action to run when a left click lands inside it.
     */
    private record Hit(int x, int y, int w, int h, Runnable r) {
    }

    /**
     * A null object or a missing key yields an empty string, which the rest of the screen treats
     * as "no path open".
     */
    private static String jsonString(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsString() : "";
    }

    private String id() {
        return jsonString(state, "id");
    }

    /**
     * Arguments are read as key/value pairs and every value is stringified, so op("open", "id",
     * "a") sends {"op":"open","id":"a"}. A trailing unpaired argument is ignored.
     */
    private static void op(String op, Object... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        for (int i = 0; i + 1 < kv.length; i += 2)
            o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        StoryClient.send("chemin.op", o);
    }

    /**
     * Rebuilt on every frame; it is filled only while drawing, so a click can reach only areas
     * drawn in the last frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private EditBox nameBox;
    private int px, py, pw, ph, inner, top;
    private float k;
    /**
     * Epoch-millisecond deadlines for the second click of clear and delete; zero or a past time
     * means not armed.
     */
    private long confirmDeleteUntil, confirmClearUntil;

    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Recomputes the panel geometry and recreates the name box. The panel is at most 420 wide with
     * a 10-pixel side margin, so a 300-wide window gives pw 280, centred at px 10.
     */
    private void rebuild() {
        clearWidgets();
        pw = Math.min(420, width - 20);
        ph = Math.min(height - 16, 236);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        k = KitGui.frameK(ph);
        inner = KitGui.inset(k) + 8;
        top = py + KitGui.headerH(k) + 6;
        // The 196 subtracted from the width leaves room for the two header buttons, which span 190
        // pixels from the right inner edge, plus a 6-pixel gap.
        nameBox = new EditBox(font, px + inner, top, pw - 2 * inner - 196, 16, Component.literal("nom"));
        nameBox.setMaxLength(40);
        nameBox.setHint(Component.literal("nom du chemin (ex. arrivee_leon)"));
        // Seeding the box with the open id means a rebuild after a server reply shows the current
        // or renamed path.
        nameBox.setValue(id());
        addRenderableWidget(nameBox);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render paints its own translucent overlay over the whole screen.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    /**
     * Draws the button and registers its hit area in the same step, so every visible button is
     * clickable and nothing else is.
     */
    private void button(GuiGraphics g, int mx, int my, int x, int y, int w, int h, String label, int style,
                        Runnable r) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        KitGui.button(g, font, x, y, w, h, label, style, hov, false);
        hits.add(new Hit(x, y, w, h, r));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        g.fill(0, 0, width, height, 0x88000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "CHEMINS", id().isEmpty() ? "aucun ouvert" : id());

        // Ligne 1 droite : ouvrir/créer + renommer
        button(g, mx, my, px + pw - inner - 190, top - 1, 100, 18, "Ouvrir / cr\u00e9er", 1,
                () -> {
                    // A blank name sends nothing; the server decides whether the path is opened or
                    // created.
                    if (!nameBox.getValue().isBlank()) op("open", "id", nameBox.getValue());
                });
        button(g, mx, my, px + pw - inner - 86, top - 1, 86, 18, "Renommer", 0,
                () -> {
                    // Renaming needs a path to be open already as well as a non-blank new name.
                    if (!id().isEmpty() && !nameBox.getValue().isBlank())
                        op("rename", "id", nameBox.getValue());
                });

        // Ligne des chemins existants (sélecteur rapide), qui passent à la ligne
        int y = top + 22;
        int x = px + inner;
        JsonArray names = state.has("names") ? state.getAsJsonArray("names") : new JsonArray();
        for (JsonElement n : names) {
            String s = n.getAsString();
            // Chip width follows the small font at 75% of the normal text width plus 12 pixels of
            // padding.
            int w = Math.round(font.width(s) * 0.75f) + 12;
            // A chip that would overflow the right inner edge wraps to a new row 15 pixels lower.
            if (x + w > px + pw - inner) {
                x = px + inner;
                y += 15;
            }
            // Rows sit at top+22, +37 and +52, so at most three rows are shown; names that would
            // start a fourth row are not drawn and cannot be clicked.
            if (y > top + 22 + 30) break;
            boolean sel = s.equals(id());
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + 12;
            g.fill(x, y, x + w, y + 12,
                    sel ? 0xC0E88A1E : hov ? 0x60FFFFFF : 0x40FFFFFF);
            PageStyle.small(g, font, s, x + 6, y + 3, sel ? 0xFF1A1208 : 0xFFE6E9EF);
            // Each chip captures its own name, so clicking it opens that path without touching the
            // name box.
            hits.add(new Hit(x, y, w, 12, () -> op("open", "id", s)));
            x += w + 4;
        }

        // Détail du chemin ouvert
        y = top + 74;
        if (id().isEmpty()) {
            PageStyle.small(g, font, "Ouvre ou cr\u00e9e un chemin, puis pose ses points au b\u00e2ton (clic droit sur le sol).",
                    px + inner, y, 0xFFA0A8B8);
        } else {
            // Missing count or length fields show as 0. The plural "s" appears only above one
            // point.
            int n = state.has("count") ? state.get("count").getAsInt() : 0;
            long len = state.has("length") ? state.get("length").getAsLong() : 0;
            g.drawString(font, n + " point" + (n > 1 ? "s" : "") + " \u00b7 " + len + " blocs",
                    px + inner, y, 0xFFFFD98A, false);
            PageStyle.small(g, font, jsonString(state, "dim"), px + inner, y + 12, 0xFFA0A8B8);
            // Three equal columns with 4-pixel gaps fill the inner width; a 280-wide panel with an
            // inner margin of 20 gives bw (280-40-8)/3 = 77.
            int bw = (pw - 2 * inner - 8) / 3;
            int ry = y + 30;
            button(g, mx, my, px + inner, ry, bw, 18, "Retirer le dernier point", 0,
                    () -> op("undo"));
            button(g, mx, my, px + inner + bw + 4, ry, bw, 18, "Inverser le sens", 0,
                    () -> op("reverse"));
            button(g, mx, my, px + inner + 2 * (bw + 4), ry, bw, 18, "Aller au d\u00e9part",
                    0, () -> op("goto"));
            // The label reflects the deadline at draw time, while the callback re-checks the clock
            // at click time.
            boolean clr = System.currentTimeMillis() < confirmClearUntil;
            button(g, mx, my, px + inner, ry + 22, bw, 18, clr ? "Confirmer ?" : "Vider les points",
                    2, () -> {
                        // The first click only arms a three-second window. A second click inside
                        // it sends clear and disarms, and a click after it re-arms instead of
                        // clearing.
                        if (System.currentTimeMillis() < confirmClearUntil) {
                            op("clear");
                            confirmClearUntil = 0;
                        } else confirmClearUntil = System.currentTimeMillis() + 3000;
                    });
            boolean del = System.currentTimeMillis() < confirmDeleteUntil;
            button(g, mx, my, px + inner + bw + 4, ry + 22, bw, 18,
                    del ? "Confirmer ?" : "Supprimer le chemin", 2, () -> {
                        if (System.currentTimeMillis() < confirmDeleteUntil) {
                            op("delete");
                            confirmDeleteUntil = 0;
                        } else confirmDeleteUntil = System.currentTimeMillis() + 3000;
                    });
        }

        int bw = 90;
        button(g, mx, my, px + pw - inner - bw, py + ph - 44, bw, 18, "Fermer", 0,
                this::onClose);
        PageStyle.smallCentered(g, font,
                "B\u00e2ton : clic droit sur le sol = point suivant \u00b7 d\u00e9part vert, arriv\u00e9e rouge",
                px + pw / 2, py + ph - 20, 0xFF5C6370);
        // The base render draws the name box last, so it sits above the panel.
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The widgets get the click first so the name box can take focus; only an unhandled left
        // click is tested against the hit areas.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0) return false;
        // Areas are tested in draw order and only the first match runs; one click always triggers
        // at most one action.
        for (Hit h : List.copyOf(hits)) {
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                FoxSounds.play("ui.dialogue_choice");
                h.r.run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Key codes 257 and 335 in a focused, non-blank name box open that path directly and
        // consume the key before the default screen handling.
        if ((key == 257 || key == 335) && nameBox.isFocused() && !nameBox.getValue().isBlank()) {
            op("open", "id", nameBox.getValue());
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

}
