/*
 * Edits cinematics entirely through the server. Each button, name chip and text commit becomes a
 * JSON op sent by StoryClient under "cine.op". The server replies with a new state, which open()
 * stores in the static field and applies through rebuild(). rebuild() computes the panel geometry
 * and recreates the four edit boxes from that state. render() redraws everything else each frame
 * and records clickable rectangles in hits, which mouseClicked tests. Typed text is pushed by
 * commitAll() before every click action, on Enter and on close, because the next rebuild replaces
 * the boxes with values from the server.
 */
package com.dornetor.mod.client.cine;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * ATELIER de cinématiques — les opérations vont au serveur sous forme de
 * patches JSON « cine.op », et l'écran se reconstruit depuis l'état « state ».
 * Blocs : la cinématique (nom, locuteur), ses plans, le plan sélectionné
 * (nom, texte, points, DURÉE réglable au pas de 0,5 s, minimum 0,5 s) et les
 * actions générales. Les textes s'envoient au clic, à Entrée et à la fermeture.
 */
public final class CineEditorScreen extends Screen {

    /**
     * Static, so the latest server snapshot outlives any screen instance; open() replaces it
     * before rebuilding, and every accessor reads from here. Keys read: id, shot, shots, names,
     * speaker.
     */
    private static JsonObject state = new JsonObject();

    /**
     * Cleared at the start of every render() and refilled while drawing, so clicks only ever match
     * what was drawn on the last frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private EditBox nameBox, textBox, shotNameBox, speakerBox;
    /**
     * Panel position and size in GUI pixels, recomputed by rebuild() from the current screen size.
     */
    private int px, py, pw, ph;
    private int inner;
    private int top;
    /**
     * Frame scale from KitGui.frameK for the panel height; it drives the inner margin and the
     * header height.
     */
    private float k;
    /**
     * Millisecond deadline of the two-click delete; any time at or past it means the button is not
     * armed.
     */
    private long confirmDeleteUntil;

    /**
     * A clickable rectangle and the action run when a left click lands inside it.
     */
    private record Hit(int x, int y, int w, int h, Runnable r) {}

    /**
     * Called with each server state: an editor already on screen relays itself out in place,
     * otherwise a new one is opened and its init() performs the first rebuild.
     */
    public static void open(JsonObject s) {
        state = s;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CineEditorScreen cs) cs.rebuild();
        else mc.setScreen(new CineEditorScreen());
    }

    /**
     * Acts only when this editor is the current screen, and calls setScreen directly instead of
     * onClose, so commitAll() does not run here.
     */
    public static void closeFromServer() {
        if (Minecraft.getInstance().screen instanceof CineEditorScreen) {
            Minecraft.getInstance().setScreen(null);
        }
    }

    private CineEditorScreen() {
        super(Component.literal("Cinématiques"));
    }

    /**
     * A null object or a missing key gives "", which the callers treat as "none".
     */
    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) ? o.get(k).getAsString() : "";
    }

    private String id() { return str(state, "id"); }

    /**
     * Falls back to 0 when the server sends no selection; shot() still range-checks the result.
     */
    private int cur() { return state.has("shot") ? state.get("shot").getAsInt() : 0; }

    private JsonArray shots() {
        return state.has("shots") ? state.getAsJsonArray("shots") : new JsonArray();
    }

    /**
     * Returns null for any index outside the array, including every index when there are no shots;
     * callers then hide or skip the shot controls.
     */
    private JsonObject shot(int i) {
        JsonArray s = shots();
        return (i >= 0 && i < s.size()) ? s.get(i).getAsJsonObject() : null;
    }

    /**
     * kv alternates key and value: numbers stay JSON numbers and everything else is stringified,
     * so op("select", "shot", 2) sends {"op":"select","shot":2}. A trailing key without a value is
     * dropped by the i + 1 bound.
     */
    private static void op(String op, Object... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number n) o.addProperty((String) kv[i], n);
            else o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
        StoryClient.send("cine.op", o);
    }

    @Override
    protected void init() {
        // init() runs on first display and again on every resize, so the layout always matches the
        // current size.
        if (textBox != null) commitAll();
        rebuild();
    }

    /**
     * All boxes are 16 px high, and the hint text also serves as the widget's title.
     */
    private EditBox box(int x, int y, int w, int max, String hint, String value) {
        EditBox b = new EditBox(font, x, y, w, 16, Component.literal(hint));
        b.setMaxLength(max);
        b.setHint(Component.literal(hint));
        b.setValue(value);
        addRenderableWidget(b);
        return b;
    }

    /**
     * clearWidgets() discards the old boxes together with any text not yet committed; the new ones
     * are filled from state.
     */
    private void rebuild() {
        clearWidgets();
        setFocused(null);
        // The panel is capped at 460 by 372 and keeps margins of 10 px on each side and 8 px above
        // and below; for example, width 400 gives pw 380 and px 10.
        pw = Math.min(460, width - 20);
        ph = Math.min(height - 16, 372);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        k = KitGui.frameK(ph);
        inner = KitGui.inset(k) + 8;
        top = py + KitGui.headerH(k) + 6;

        // Bloc 1 — la cinématique : nom + ouvrir/créer, renommer, locuteur.
        nameBox = box(px + inner, top, pw - 2 * inner - 196, 40,
                "nom de la cinématique (ex. visite_ile)", id());
        // Its label "Qui parle :" is drawn by render() to the left, 70 px from the inner edge.
        speakerBox = box(px + inner + 70, top + 40, 170, 40,
                "ex. Nolwenn (vide = personne)", str(state, "speaker"));
        speakerBox.visible = !id().isEmpty();

        // Bloc 2/3 — le plan sélectionné : nom + texte, en bas de l'écran.
        JsonObject sh = shot(cur());
        // The shot editor sits 132 px above the panel bottom; render() uses the same offset for
        // its labels and buttons, so both must change together.
        int dy = py + ph - 132;
        // Right-aligned; render() places its "Nom :" label 198 px from the right inner edge, just
        // left of this 170 px box.
        shotNameBox = box(px + pw - inner - 170, dy, 170, 40,
                "nom du plan (ex. le château)", sh == null ? "" : str(sh, "name"));
        textBox = box(px + inner, dy + 22, pw - 2 * inner, 400,
                "texte sous-titré de ce plan (vide = rien)",
                sh == null ? "" : str(sh, "text"));
        // Hidden when no shot is selected; commitAll() also skips the shot fields in that case.
        shotNameBox.visible = textBox.visible = sh != null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Le voile translucide est dessiné dans render().
    }

    /**
     * Drawing and hit registration happen together, so a button can be clicked only if it was
     * drawn on the last frame.
     */
    private void button(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
            String label, int style, Runnable r) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        KitGui.button(g, font, x, y, w, h, label, style, hov, false);
        hits.add(new Hit(x, y, w, h, r));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        hits.clear();
        g.fill(0, 0, width, height, 0x88000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "CINÉMATIQUES",
                id().isEmpty() ? "aucune ouverte" : id());

        // ── Bloc 1 : la cinématique ──
        button(g, mx, my, px + pw - inner - 190, top - 1, 100, 18, "Ouvrir / créer", 1,
                () -> { if (!nameBox.getValue().isBlank()) op("open", "id", nameBox.getValue()); });
        // Renaming needs an open cinematic and a non-blank new name.
        button(g, mx, my, px + pw - inner - 86, top - 1, 86, 18, "Renommer", 0,
                () -> { if (!id().isEmpty() && !nameBox.getValue().isBlank())
                        op("rename", "id", nameBox.getValue()); });
        int y = top + 22;
        int x = px + inner;
        JsonArray names = state.has("names") ? state.getAsJsonArray("names") : new JsonArray();
        for (JsonElement n : names) {
            String s = n.getAsString();
            // The chip width assumes small text drawn at 0.75 scale plus 6 px padding on each
            // side; a 40 px name gives 30 + 12 = 42. The first chip that would overflow the row
            // ends the loop, so later names are neither drawn nor clickable.
            int w = Math.round(font.width(s) * 0.75f) + 12;
            if (x + w > px + pw - inner) break;
            boolean sel = s.equals(id());
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + 12;
            g.fill(x, y, x + w, y + 12, sel ? 0xC0E88A1E : hov ? 0x60FFFFFF : 0x40FFFFFF);
            PageStyle.small(g, font, s, x + 6, y + 3, sel ? 0xFF1A1208 : 0xFFE6E9EF);
            hits.add(new Hit(x, y, w, 12, () -> op("open", "id", s)));
            x += w + 4;
        }
        if (!id().isEmpty()) {
            PageStyle.small(g, font, "Qui parle :", px + inner, top + 45, 0xFFA0A8B8);
        }

        // ── Bloc 2 : les plans ──
        y = top + 62;
        JsonArray shots = shots();
        if (id().isEmpty()) {
            PageStyle.small(g, font,
                    "Ouvre ou crée une cinématique, puis pose des points au bâton (clic droit).",
                    px + inner, y + 4, 0xFFA0A8B8);
        } else if (shots.isEmpty()) {
            PageStyle.small(g, font,
                    "Aucun plan : pose un premier point au bâton, ou « Nouveau plan ».",
                    px + inner, y + 4, 0xFFA0A8B8);
        }
        int listBottom = py + ph - 140;
        int rowH = 15;
        // Rows are 15 px with a 2 px gap and stop at listBottom, 8 px above the shot editor; shots
        // past that point are not listed and cannot be selected here.
        for (int i = 0; i < shots.size() && y + rowH <= listBottom; i++, y += rowH + 2) {
            JsonObject sh = shots.get(i).getAsJsonObject();
            // Expects every shot to carry a "points" array.
            int n = sh.getAsJsonArray("points").size();
            // Shots without a duration are shown with 4 s.
            float d = sh.has("duration") ? sh.get("duration").getAsFloat() : 4f;
            String nm = str(sh, "name");
            boolean sel = i == cur();
            boolean hov = mx >= px + inner && mx < px + pw - inner && my >= y && my < y + rowH;
            g.fill(px + inner, y, px + pw - inner, y + rowH,
                    sel ? 0x50E88A1E : hov ? 0x30FFFFFF : 0x18FFFFFF);
            if (sel) g.fill(px + inner, y, px + inner + 2, y + rowH, 0xFFE88A1E);
            String head = "Plan " + (i + 1) + (nm.isBlank() ? "" : " · " + nm);
            // The French locale gives a decimal comma: 2 points and 4.5 s read "2 points · 4,5 s".
            String info = String.format(Locale.FRANCE, "%d point%s · %.1f s", n, n > 1 ? "s" : "", d);
            g.drawString(font, head, px + inner + 6, y + 4, sel ? 0xFFFFD98A : 0xFFE6E9EF, false);
            int iw = Math.round(font.width(info) * 0.75f);
            PageStyle.small(g, font, info, px + pw - inner - iw - 6, y + 5, 0xFFA0A8B8);
            // Copies the loop index so the lambda captures an effectively final value.
            int fi = i;
            hits.add(new Hit(px + inner, y, pw - 2 * inner, rowH, () -> op("select", "shot", fi)));
        }

        // ── Actions du plan sélectionné : la durée au pas précis, + points ──
        JsonObject sh = shot(cur());
        int dy = py + ph - 132;
        if (sh != null) {
            PageStyle.small(g, font, "PLAN " + (cur() + 1) + " · durée", px + inner, dy + 5, 0xFFF5BF7A);
            // d is captured when the frame is drawn, so a click computes from the value on screen.
            // From 1.0 s, "−" sends 0.5; another "−" sends max(0.5, 0.0) = 0.5, which keeps the
            // minimum.
            float d = sh.has("duration") ? sh.get("duration").getAsFloat() : 4f;
            int dx = px + inner + 80;
            button(g, mx, my, dx, dy, 22, 16, "−", 0,
                    () -> op("duration", "shot", cur(), "value", Math.max(0.5, d - 0.5)));
            g.drawString(font, String.format(Locale.FRANCE, "%.1f s", d),
                    dx + 30, dy + 4, 0xFFE6E9EF, false);
            button(g, mx, my, dx + 70, dy, 22, 16, "+", 0,
                    () -> op("duration", "shot", cur(), "value", d + 0.5));
            PageStyle.small(g, font, "Nom :", px + pw - inner - 198, dy + 5, 0xFFA0A8B8);

            // DEUXIÈME RANGÉE : actions sur les points.
            int bw = (pw - 2 * inner - 8) / 3;
            int ry = dy + 44;
            button(g, mx, my, px + inner, ry, bw, 18, "Retirer le dernier point", 0,
                    () -> op("undo", "shot", cur()));
            button(g, mx, my, px + inner + bw + 4, ry, bw, 18, "Aller au 1er point", 0,
                    () -> op("goto", "shot", cur()));
            button(g, mx, my, px + inner + 2 * (bw + 4), ry, bw, 18, "Supprimer ce plan", 2,
                    () -> op("delshot", "shot", cur()));
        }

        // ── Actions générales ──
        int bw = (pw - 2 * inner - 12) / 4;
        int ry = py + ph - 46;
        if (!id().isEmpty()) {
            button(g, mx, my, px + inner, ry, bw, 18, "+ Nouveau plan", 1,
                    () -> op("newshot"));
            button(g, mx, my, px + inner + bw + 4, ry, bw, 18, "Aperçu", 1,
                    () -> { commitAll(); op("preview"); });
            // The label uses the time at draw time, and the action checks the clock again at click
            // time. The first click arms the button for 3 s; a second click inside that window
            // sends "delete" and disarms it.
            boolean armed = System.currentTimeMillis() < confirmDeleteUntil;
            button(g, mx, my, px + inner + 2 * (bw + 4), ry, bw, 18,
                    armed ? "Confirmer ?" : "Supprimer la cinématique", 2, () -> {
                        if (System.currentTimeMillis() < confirmDeleteUntil) {
                            op("delete");
                            confirmDeleteUntil = 0L;
                        } else confirmDeleteUntil = System.currentTimeMillis() + 3000L;
                    });
        }
        // Goes through onClose(), so pending text is committed before the screen closes.
        button(g, mx, my, px + inner + 3 * (bw + 4), ry, bw, 18, "Fermer", 0, this::onClose);
        PageStyle.smallCentered(g, font,
                "Bâton : clic droit = point de caméra (où tu es, où tu regardes) dans le plan choisi",
                px + pw / 2, py + ph - 22, 0xFF5C6370);

        // Draws the edit boxes on top of the panel.
        super.render(g, mx, my, pt);
    }

    /**
     * Sends only the fields whose box differs from the server state, so a repeated call with
     * unchanged text sends nothing. Shot ops target the selection as it is at call time.
     */
    private void commitAll() {
        JsonObject sh = shot(cur());
        if (sh != null) {
            if (!textBox.getValue().equals(str(sh, "text")))
                op("text", "shot", cur(), "value", textBox.getValue());
            if (!shotNameBox.getValue().equals(str(sh, "name")))
                op("shotname", "shot", cur(), "value", shotNameBox.getValue());
        }
        if (!id().isEmpty() && !speakerBox.getValue().equals(str(state, "speaker")))
            op("speaker", "value", speakerBox.getValue());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The edit boxes get the click first; a click they consume neither commits nor runs a hit.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0) return false;
        // Iterates a copy, so any change to hits made while an action runs cannot disturb the
        // loop.
        for (Hit h : List.copyOf(hits)) {
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                // Committing first lets the server receive the text before an action such as
                // "select" moves to another shot.
                commitAll();
                FoxSounds.play("ui.dialogue_choice");
                h.r.run();
                return true;
            }
        }
        // A left click outside every hit area still commits, which covers a click that leaves a
        // box.
        commitAll();
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 257 || key == 335) { // Entrée
            if (nameBox.isFocused() && !nameBox.getValue().isBlank()) {
                // The name is read first: the reply to the commit rebuilds the boxes.
                String id = nameBox.getValue();
                commitAll();
                op("open", "id", id);
                return true;
            }
            if (textBox.isFocused() || shotNameBox.isFocused() || speakerBox.isFocused()) {
                commitAll();
                // Focus is cleared, so the next keys no longer type into the box.
                setFocused(null);
                return true;
            }
        }
        // Other keys keep the default handling, including Escape, which reaches onClose().
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        // Commits any typed text before the screen is removed.
        commitAll();
        super.onClose();
    }
}
