/*
 * Lets a player holding the admin wand edit music zones or protected zones: the left column lists
 * the zones, the bottom-left area drives the outline being drawn, and the right column lists every
 * track or shows the protection rules. Each frame, render rebuilds the clickable rectangles in
 * btns from the current MusicZoneClient data, and mouseClicked checks them against the last
 * frame's layout. Every edit goes out as a small JSON object through StoryClient.send on the
 * "music.edit" channel, tagged by its "a" field. The screen never changes zones locally; it shows
 * whatever MusicZoneClient reports on the next frame.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.client.music.MusicLibraryClient;
import com.dornetor.mod.client.music.MusicZoneClient;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.music.MusicTracks;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Éditeur de zones musicales (bâton d'admin en main) : zones à gauche, morceaux (toutes pistes) à droite. */
public class MusicZoneScreen extends Screen {

    /** Zone sélectionnée, mémorisée entre les ouvertures (ex. après « Modifier le tracé » en jeu). */
    private static String selected;
    /** Zone just created, selected as soon as it appears in the zone list. */
    private String pendingSelect;

    /**
     * Cleared and refilled on every render, so it only ever holds the hit areas drawn in the most
     * recent frame, including the disabled state of buttons.
     */
    private final List<Btn> btns = new ArrayList<>();
    private EditBox name;
    /**
     * Starts at -1 so nothing shows as hovered before the first render stores the real mouse
     * position.
     */
    private int mx = -1, my = -1;

    /**
     * Hit rectangle is half-open: a 20-wide button at x=10 reacts to px 10 through 29.99 but not
     * 30.
     */
    private record Btn(int x, int y, int w, int h, Runnable run) {
        boolean has(double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }

    /**
     * Read once when the screen is built, so switching the held item while the screen is open does
     * not change the mode; it decides which zones are listed and which right-hand panel is drawn.
     */
    private final boolean protection =
            AdminWand.is(Minecraft.getInstance().player.getMainHandItem(), "protection");

    private static final int W = 400, H = 250;
    /**
     * Index of the first visible track row; scrolling only nudges it, and render clamps it to the
     * list size every frame.
     */
    private int trackScroll;

    private MusicZoneScreen() {
        super(Component.literal("Zones musicales"));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new MusicZoneScreen());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
    }

    private int x0() {
        return (this.width - W) / 2;
    }

    private int y0() {
        return (this.height - H) / 2;
    }

    @Override
    protected void init() {
        this.name = new EditBox(this.font, x0() + 12, y0() + H - 44, 120, 14,
                Component.literal("Nom de la zone"));
        this.name.setMaxLength(24);
        this.name.setHint(Component.literal("nom (ex. port)"));
        // Rejects any edit that would leave characters outside lowercase letters, digits and
        // underscore, so "Port" cannot be typed, but "port_2" can.
        this.name.setFilter(s -> s.matches("[a-z0-9_]*"));
        addRenderableWidget(this.name);
    }

    /**
     * Builds the payload {"a": action, "id"?, "tracks"?}, leaving out fields that are null;
     * "tracks" always carries the complete new list, not a difference.
     */
    private void send(String a, String id, List<String> tracks) {
        JsonObject o = new JsonObject();
        o.addProperty("a", a);
        if (id != null) o.addProperty("id", id);
        if (tracks != null) {
            JsonArray t = new JsonArray();
            tracks.forEach(t::add);
            o.add("tracks", t);
        }
        StoryClient.send("music.edit", o);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        this.mx = mouseX;
        this.my = mouseY;
        // Hit areas from the previous frame are dropped before anything is drawn, so a button that
        // is not drawn this frame cannot be clicked.
        this.btns.clear();
        g.fill(0, 0, this.width, this.height, 0x50000000);

        Font font = this.font;
        int x = x0(), y = y0();
        // panneau
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xE0060910);
        g.fill(x, y, x + W, y + H, 0xF00B0F18);
        g.renderOutline(x, y, W, H, 0x90F5BF7A);

        int cy = DockStyle.title(g, font, this.protection ? "ZONES PROTÉGÉES" : "ZONES MUSICALES", x + 12, y + 8, W - 24);
        int colW = 150;
        int rx = x + 12 + colW + 14;

        // --- colonne gauche : zones ---
        g.drawString(font, "Zones", x + 12, cy, 0xFFA0A8B8, true);
        int zy = cy + 12;
        List<MusicZoneClient.Zone> zones = MusicZoneClient.zones().stream()
                .filter(z -> z.protection() == this.protection).toList();
        // A remembered selection that no longer exists, or belongs to the other mode, is dropped,
        // and the first listed zone is selected instead.
        if (this.pendingSelect != null && zones.stream().anyMatch(z -> z.id().equals(this.pendingSelect))) {
            selected = this.pendingSelect;
            this.pendingSelect = null;
        }
        if (selected != null && zones.stream().noneMatch(z -> z.id().equals(selected))) selected = null;
        if (selected == null && !zones.isEmpty()) selected = zones.get(0).id();
        for (MusicZoneClient.Zone z : zones) {
            boolean sel = z.id().equals(selected);
            // Hover uses the mouse position stored at the top of this frame, the same one button()
            // reads.
            boolean hov = mx >= x + 8 && mx < x + 12 + colW && my >= zy - 2 && my < zy + 18;
            if (sel || hov) g.fill(x + 8, zy - 2, x + 12 + colW, zy + 18, sel ? 0x38F5BF7A : 0x20FFFFFF);
            if (sel) g.fill(x + 8, zy - 2, x + 10, zy + 18, 0xFFF5BF7A);
            g.drawString(font, z.id(), x + 14, zy, sel ? 0xFFFFE9C2 : 0xFFE6E9EF, true);
            g.drawString(font, this.protection ? z.pts().size() + " points · protégée"
                            : z.pts().size() + " points · " + z.tracks().size() + " musique" + (z.tracks().size() > 1 ? "s" : ""),
                    x + 14, zy + 9, 0xFF5C6370, false);
            String id = z.id();
            this.btns.add(new Btn(x + 8, zy - 2, colW + 4, 20, () -> selected = id));
            // Rows are 22 px apart, and the list stops once zy passes y+180 (H-70), which leaves
            // room for the editor block below; zones past that point are not shown and cannot be
            // clicked.
            zy += 22;
            if (zy > y + H - 70) break;
        }
        if (zones.isEmpty()) g.drawString(font, "Aucune zone", x + 14, zy, 0xFF5C6370, true);

        // --- mode Zones -> éditeur en bas à gauche ---
        int dy = y + H - 58;
        DockStyle.filet(g, x + 12, dy - 4, colW);
        int n = MusicZoneClient.draftSize();
        String ed = MusicZoneClient.editing();
        this.name.setX(x + 12);
        this.name.setY(y + H - 44);
        // While an existing zone is being re-outlined, the name field is hidden and "Create"
        // becomes "Save" under that zone's id, so the edit overwrites it rather than adding a new
        // one.
        if (ed != null) {
            this.name.visible = false;
            g.drawString(font, "Modification de « " + ed + " » : " + n + " points", x + 12, dy, 0xFFFFE9C2, true);
            g.drawString(font, "Clic droit : prendre un point puis le poser ; sur une ligne : ajouter", x + 12, dy + 12, 0xFFA0A8B8, false);
            // Save needs at least three points; with fewer, the button is drawn greyed out and
            // button() registers no hit area.
            button(g, x + 12, y + H - 26, 82, "Enregistrer", n >= 3, () -> { send("create", ed, null); selected = ed; });
            button(g, x + 100, y + H - 26, 72, "Annuler", true, () -> send("cancel", null, null));
        } else {
            this.name.visible = true;
            g.drawString(font, "Tracé en cours : " + n + " point" + (n > 1 ? "s" : ""), x + 12, dy, n >= 3 ? 0xFFE6E9EF : 0xFFA0A8B8, true);
            boolean canCreate = n >= 3 && !this.name.getValue().isBlank();
            // The name is read before the field is cleared, so both the payload and the new
            // selection use the typed value.
            button(g, x + 12, y + H - 26, 72, "Créer", canCreate, () -> { send("create", this.name.getValue(), null); selected = this.name.getValue(); this.pendingSelect = this.name.getValue(); this.name.setValue(""); });
            button(g, x + 90, y + H - 26, 72, "Effacer", n > 0, () -> send("cancel", null, null));
        }

        // --- mode Protection -> paramètres de la zone (pas de musiques) ---
        if (this.protection) {
            int rx0 = x + 12 + colW + 14;
            MusicZoneClient.Zone pz = zones.stream().filter(z -> z.id().equals(selected)).findFirst().orElse(null);
            g.drawString(font, pz == null ? "Zone protégée" : "Zone « " + pz.id() + " »", rx0, cy, 0xFFA0A8B8, true);
            int ty = cy + 14;
            for (String l : new String[]{
                    "Dans une zone protégée, personne ne casse,",
                    "ne pose ni n'utilise seau ou briquet,",
                    "sauf sur ses propres terrains de parcelle.",
                    "",
                    "Dès qu'un monde a une zone protégée,",
                    "seules ses zones sont protégées (île, pont…)."}) {
                g.drawString(font, l, rx0, ty, 0xFFE6E9EF, false);
                ty += 11;
            }
            if (pz != null) {
                // Closes the screen right away so the player can reshape the outline in the world;
                // the static selected keeps the zone chosen for the next time the screen opens.
                button(g, rx0, y + H - 26, 110, "Modifier le tracé", true, () -> { send("edit", pz.id(), null); onClose(); });
                button(g, rx0 + 116, y + H - 26, 90, "Supprimer", true, () -> send("delete", pz.id(), null));
            }
            g.drawString(font, "Bâton (mode Protection) : clic droit au sol = point · sur un point = le prendre/poser · Maj = retirer",
                    x + 12, y + H + 6, 0xFFA0A8B8, true);
            // Returns early so no track list is drawn in protection mode; super.render is still
            // called so the name EditBox is drawn.
            super.render(g, mouseX, mouseY, pt);
            return;
        }

        // --- colonne droite : morceaux (TOUTES les pistes) ---
        MusicZoneClient.Zone zone = zones.stream().filter(z -> z.id().equals(selected)).findFirst().orElse(null);
        g.drawString(font, zone == null ? "Musiques" : "Musiques de « " + zone.id() + " »", rx, cy, 0xFFA0A8B8, true);
        int ty = cy + 12;
        int tw = x + W - 12 - rx;
        button(g, x + W - 92, y + 8, 80, "Recharger", true, () -> send("reload", null, null));
        java.util.ArrayList<java.util.Map.Entry<String, String>> all = new java.util.ArrayList<>(MusicTracks.ALL.entrySet());
        // Fits as many 20 px rows as the column allows, at least one. For example, with ty = y+40
        // the rows are (250-34-40)/20 = 8.
        int rows = Math.max(1, (y + H - 34 - ty) / 20);
        // Keeps the offset between 0 and size-rows. With 12 tracks and 8 rows it is at most 4.
        // When there are fewer tracks than rows, size-rows is negative and the result is 0.
        this.trackScroll = Math.max(0, Math.min(this.trackScroll, all.size() - rows));
        if (this.trackScroll > 0) g.drawString(font, "▲", rx + tw - 30, cy, 0xFFA0A8B8, false);
        if (this.trackScroll + rows < all.size()) g.drawString(font, "▼ " + (all.size() - this.trackScroll - rows), rx + tw - 40, y + H - 40, 0xFFA0A8B8, false);
        for (java.util.Map.Entry<String, String> en : all.subList(this.trackScroll, Math.min(all.size(), this.trackScroll + rows))) {
            String id = en.getKey();
            // Shows a trailing ellipsis for tracks that MusicLibraryClient lists as added but that
            // have no file yet.
            boolean loading = MusicLibraryClient.isAdded(id) && MusicLibraryClient.file(id) == null;
            boolean on = zone != null && zone.tracks().contains(id);
            boolean hov = zone != null && mx >= rx - 4 && mx < rx + tw - 26 && my >= ty - 2 && my < ty + 16;
            if (hov) g.fill(rx - 4, ty - 2, rx + tw - 26, ty + 16, 0x20FFFFFF);
            g.fill(rx, ty + 2, rx + 10, ty + 12, 0xFF20252E);
            g.renderOutline(rx, ty + 2, 10, 10, on ? 0xFFF5BF7A : 0x80A0A8B8);
            if (on) g.fill(rx + 2, ty + 4, rx + 8, ty + 10, 0xFF7BD88F);
            String label = font.plainSubstrByWidth(en.getValue(), tw - 52) + (loading ? "  …" : "");
            g.drawString(font, label, rx + 16, ty + 3, zone == null ? 0xFF5C6370 : (on ? 0xFFFFE9C2 : 0xFFE6E9EF), true);
            // Toggling a track sends a changed copy of the zone's list; the zone held in memory is
            // left untouched until new data arrives. With no zone selected, the rows are drawn
            // greyed out and are not clickable.
            if (zone != null) this.btns.add(new Btn(rx - 4, ty - 2, tw - 22, 18, () -> {
                List<String> l = new ArrayList<>(zone.tracks());
                if (l.contains(id)) l.remove(id);
                else l.add(id);
                send("tracks", zone.id(), l);
            }));
            // ▶ pré-écoute de la piste
            boolean play = id.equals(MusicZoneClient.previewing());
            int px = rx + tw - 20;
            boolean ph = mx >= px && mx < px + 18 && my >= ty && my < ty + 14;
            g.fill(px, ty, px + 18, ty + 14, ph ? 0x60303A4A : 0x40202733);
            g.drawString(font, play ? "■" : "▶", px + 6, ty + 3, play ? 0xFFFFB35C : 0xFFF5BF7A, false);
            // The play/stop state is captured while drawing, so a click on the track being
            // previewed passes null, and a click on any other track starts that one.
            this.btns.add(new Btn(px, ty, 18, 14, () -> MusicZoneClient.preview(play ? null : id)));
            ty += 20;
        }

        // --- mode Musique -> tracé de la zone ---
        if (zone != null) {
            button(g, rx, y + H - 26, 110, "Modifier le tracé", true, () -> { send("edit", zone.id(), null); onClose(); });
            button(g, rx + 116, y + H - 26, 90, "Supprimer", true, () -> send("delete", zone.id(), null));
        }
        g.drawString(font, "Bâton (mode Musique) : clic droit au sol = point · sur un point = le prendre/poser · Maj = retirer",
                x + 12, y + H + 6, 0xFFA0A8B8, true);
        super.render(g, mouseX, mouseY, pt);
    }

    private void button(GuiGraphics g, int x, int y, int w, String label, boolean on, Runnable run) {
        // A disabled button never shows hover and adds no hit area, so clicks on it fall through
        // to the widgets below.
        boolean hov = on && mx >= x && mx < x + w && my >= y && my < y + 16;
        g.fill(x, y, x + w, y + 16, hov ? 0x70303A4A : 0x50202733);
        g.renderOutline(x, y, w, 16, on ? (hov ? 0xFFF5BF7A : 0x80F5BF7A) : 0x40A0A8B8);
        g.drawString(this.font, label, x + (w - this.font.width(label)) / 2, y + 4,
                on ? (hov ? 0xFFFFE9C2 : 0xFFE6E9EF) : 0xFF5C6370, true);
        if (on) this.btns.add(new Btn(x, y, w, 16, run));
    }

    @Override
    public boolean mouseScrolled(double px, double py, double sx, double sy) {
        // Moves one row per scroll notch whatever the wheel delta, and never goes below 0; the
        // upper limit is applied by the clamp on the next render.
        this.trackScroll = Math.max(0, this.trackScroll - (int) Math.signum(sy));
        return true;
    }

    @Override
    public boolean mouseClicked(double px, double py, int button) {
        if (button == 0) {
            // Loops over a snapshot, because a callback can change btns while the loop is still
            // running. Only the first matching rectangle runs, in the order they were added.
            for (Btn b : java.util.List.copyOf(this.btns)) {
                if (b.has(px, py)) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    b.run().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(px, py, button);
    }

    @Override
    public void removed() {
        // Stops any track preview when the screen goes away, however it was closed.
        MusicZoneClient.preview(null);
        super.removed();
    }
}
