/*
 * Edits the event settings of a dungeon directly inside the shared `reglages` JSON object; saving
 * happens in the parent screen. Each frame draws toggles for the five random event types, a step
 * control for event frequency, the cache toggle with its percentage, and the campfire toggle. It
 * records click zones in parallel lists, the same way the trial report does. Every action writes a
 * new value into `r`, and the next frame reads it back. `onClose` always returns to the parent
 * screen rather than closing.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Mini-menu « Événements » des réglages du donjon : quels événements sont
 * tirés au hasard, leur fréquence, la cache et le feu de camp.
 * Les valeurs vivent dans l'objet r des réglages ; cet écran ne fait que
 * modifier r, l'enregistrement se fait dans le menu parent.
 */
public final class EvenementsScreen extends Screen {
    private final Screen parent;
    /**
     * Shared with the parent, so changes here are visible there without any copy; keys that are
     * absent fall back to the defaults given at each read.
     */
    private final JsonObject r;
    private int px, py, pw, ph, in;
    private final float k = 0.22f;
    private final List<int[]> zoneRects = new ArrayList<>();
    private final List<Runnable> zoneActs = new ArrayList<>();

    public EvenementsScreen(Screen parent, JsonObject reglages) {
        super(Component.literal("Événements du donjon"));
        this.parent = parent;
        this.r = reglages;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        in = KitGui.inset(k) + 8;
        pw = Math.min(width - 16, 420);
        ph = Math.min(height - 16, 330);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    /**
     * Every boolean setting read here defaults to on when its key is absent.
     */
    private boolean on(String key, boolean def) {
        return r.has(key) ? r.get(key).getAsBoolean() : def;
    }

    private int num(String key, int def) {
        return r.has(key) ? r.get(key).getAsInt() : def;
    }

    private void zone(int x, int y, int w, int h, Runnable act) {
        zoneRects.add(new int[]{x, y, w, h});
        zoneActs.add(act);
    }

    private boolean hover(int x, int y, int w, int h, int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void btn(GuiGraphics g, int x, int y, int w, int h, String s, int style, int mx, int my, Runnable act) {
        // A null action draws the button without hover and registers no zone.
        KitGui.button(g, font, x, y, w, h, s, style, act != null && hover(x, y, w, h, mx, my), false);
        if (act != null) zone(x, y, w, h, act);
    }

    /** Boutons -/+ autour d'une valeur, calés à droite ; renvoie le x du bouton -. */
    private int stepper(GuiGraphics g, int right, int y, String value, int mx, int my, Runnable minus, Runnable plus) {
        // With a 60-pixel value and `right` = 400, `vw` is 72, the plus button sits at 384 and the
        // minus button at 296, and the text is centred in the 72-pixel gap.
        int vw = font.width(value) + 12;
        int xp = right - 16, xm = xp - vw - 16;
        btn(g, xm, y, 16, 16, "-", 0, mx, my, minus);
        g.drawString(font, value, xm + 16 + (vw - font.width(value)) / 2, y + 4, 0xFFFFD98A, false);
        btn(g, xp, y, 16, 16, "+", 0, mx, my, plus);
        return xm;
    }

    /** Petit texte, réduit pour tenir dans la largeur w. */
    private void small(GuiGraphics g, String s, int x, int y, int w, int col) {
        // Capped at 0.8, and reduced further when the text is wider than `w`; the `Math.max` keeps
        // an empty string from dividing by zero.
        float sc = Math.min(0.8f, w / Math.max(1f, font.width(s)));
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(sc, sc, 1);
        g.drawString(font, s, 0, 0, col, false);
        g.pose().popPose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        zoneRects.clear();
        zoneActs.clear();
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "ÉVÉNEMENTS", "Tirés au hasard à chaque génération");
        g.flush();
        int x = px + in, w = pw - 2 * in, y = py + KitGui.headerH(k) + 8;

        KitPage.heading(g, font, "ÉVÉNEMENTS", x, y, w);
        y += 14;
        // Each lambda captures the value read on this frame and writes its opposite, so one click
        // flips the setting once.
        for (String[] t : TYPES) {
            boolean v = on(t[0], true);
            btn(g, x, y, 92, 16, t[1] + (v ? " : oui" : " : non"), v ? 1 : 0, mx, my,
                    () -> r.addProperty(t[0], !v));
            small(g, t[2], x + 98, y + 5, w - 98, v ? 0xFFF3E6CF : 0xFFA0A8B8);
            y += 19;
        }

        // Events per room count, kept between 2 and 20 by the step buttons, with a default of 6.
        int per = num("ev_par", 6);
        g.drawString(font, "Combien", x, y + 5, 0xFFF3E6CF, false);
        stepper(g, x + w, y, "1 toutes les " + per + " pièces", mx, my,
                () -> r.addProperty("ev_par", Math.max(2, per - 1)),
                () -> r.addProperty("ev_par", Math.min(20, per + 1)));
        y += 19;
        // The example is computed from the current value: at 6, 12 rooms give 2 events and 20
        // rooms give 3, with a minimum of 1.
        small(g, "Au moins 1 dès qu'il y a des places. Ex. : 12 pièces → " + Math.max(1, 12 / per)
                        + ", 20 pièces → " + Math.max(1, 20 / per),
                x, y + 1, w, 0xFFA0A8B8);
        y += 22;

        KitPage.heading(g, font, "HORS ÉVÉNEMENTS", x, y, w);
        y += 14;
        boolean cache = on("cache", true);
        // Cache chance in steps of 10, kept between 10 and 100, with a default of 50.
        int pct = num("cache_pct", 50);
        btn(g, x, y, 92, 16, cache ? "Cache : oui" : "Cache : non", cache ? 1 : 0, mx, my,
                () -> r.addProperty("cache", !cache));
        int left = x + w;
        if (cache) {
            // The minus button's x is used to stop the caption before the step control; when the
            // cache is off the caption runs to the right edge.
            left = stepper(g, x + w, y, pct + " % de chances", mx, my,
                    () -> r.addProperty("cache_pct", Math.max(10, pct - 10)),
                    () -> r.addProperty("cache_pct", Math.min(100, pct + 10)));
        }
        small(g, "Une dalle qui sonne creux, à creuser à la pelle (une au plus par donjon)",
                x + 98, y + 5, left - 6 - (x + 98), cache ? 0xFFF3E6CF : 0xFFA0A8B8);
        y += 19;
        boolean feu = on("feu", true);
        btn(g, x, y, 92, 16, feu ? "Feu de camp : oui" : "Feu de camp : non", feu ? 1 : 0, mx, my,
                () -> r.addProperty("feu", !feu));
        small(g, "Mort dans le donjon en cours : retour à son entrée",
                x + 98, y + 5, w - 98, feu ? 0xFFF3E6CF : 0xFFA0A8B8);

        int by = py + ph - KitGui.inset(k) - 22;
        small(g, "Les changements partent avec « Enregistrer » des réglages", x, by - 12, w, 0xFFA0A8B8);
        // "Retour" only goes back to the parent; values changed here are already in `r`.
        btn(g, px + pw / 2 - 60, by, 120, 20, "Retour", 1, mx, my, this::onClose);
    }

    /**
     * Each entry holds the settings key, the button label and the caption; the key is also what
     * the toggle writes into `r`.
     */
    private static final String[][] TYPES = {
            {"ev_arene", "Arène", "En entrant, les portes se ferment : 3 vagues de monstres, puis un coffre"},
            {"ev_interrupteur", "Interrupteur", "Un bouton caché : coffre bonus, passage secret… ou une élite"},
            {"ev_piege", "Dalle piège", "Flèches depuis les murs ou nuage de poison ; cassable pour la désamorcer"},
            {"ev_mur", "Mur fragile", "Il tremble sous les coups, puis cède sur une salle cachée"},
            {"ev_mimique", "Mimique", "Un des coffres posés est un monstre ; il laisse un meilleur butin"},
    };

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        if (b == 0) {
            // Checked from the last zone added, so the latest drawn control takes the click.
            for (int i = zoneRects.size() - 1; i >= 0; i--) {
                int[] z = zoneRects.get(i);
                if (mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3]) {
                    FoxSounds.play("ui.dialogue_choice");
                    zoneActs.get(i).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public void onClose() {
        // Escape and "Retour" both go back to the parent screen, which keeps the edited settings.
        minecraft.setScreen(parent);
    }
}
