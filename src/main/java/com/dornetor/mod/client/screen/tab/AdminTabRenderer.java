/*
 * Draws the admin tab of a screen: a fixed side menu of sections on the left and, on the right, a
 * scrollable panel of buttons that each send a command or a JSON request to the server. Every
 * render rebuilds the list of clickable buttons with their on-screen rectangles, and the mouse
 * handlers then hit-test that list using the layout fields stored during the same render. Server
 * replies arrive through the static setters (dungeon list, data keyed by kind) and are read on the
 * next frame, so the panels simply show whatever was last received. Actions that change server
 * state often schedule a delayed re-request so the list redraws with the new state.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.network.AdminCommandPacket;
import com.dornetor.mod.network.AdminDungeonsPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Onglet « Admin » : menu latéral de sections et boutons qui envoient des
 * commandes au serveur.
 *
 * Les actions ne font qu'émettre une commande (via {@link #run}).
 */
public final class AdminTabRenderer {

    /**
     * Side-menu entries, drawn in declaration order, so reordering the constants reorders the
     * menu; the label is the text shown, not a value sent to the server.
     */
    private enum Section {
        BATON("Bâton"),
        PARCELLES("Parcelles"),
        MUSIQUE("Musique"),
        PROTECTION("Protection"),
        DONJONS("Donjons"),
        FAILLES("Failles"),
        TESTS("Tests"),
        MONDE("Monde"),
        JOUEUR("Joueur");

        final String label;
        Section(String l) { this.label = l; }
    }

    /** Bouton cliquable dessiné cette frame (mis à jour à chaque render). */
    private record Button(int x, int y, int w, int h, Runnable action) {}

    // ---- Liste des donjons naturels (reçue du serveur) ----
    private static volatile List<AdminDungeonsPacket.Entry> dungeons = List.of();
    /**
     * Time of the last setDungeons call in milliseconds, used only to print how old the displayed
     * list is.
     */
    private static long dungeonsAt;

    /**
     * Current section; changed by select, by the side-menu buttons, and reset to nothing else on
     * open.
     */
    private Section section = Section.BATON;

    /**
     * Static so the list can be filled without a reference to the tab; it replaces the whole list
     * and stamps its arrival time, and renderDungeons reads it on the following frame.
     */
    public static void setDungeons(List<AdminDungeonsPacket.Entry> list) {
        dungeons = list;
        dungeonsAt = System.currentTimeMillis();
    }

    /** Ouverture de l'onglet (réinitialise le scroll, demande les listes). */
    public void onOpen() {
        // Both lists are re-requested on every open so the panels do not show data from a previous
        // session of the tab.
        refreshDungeons();
        request("parcelles");
        scrollY = 0;
    }

    /** Sélectionne une section par son nom. */
    public void select(String name) {
        // Only these three names are recognised; any other string, including names of other
        // sections, falls back to the staff section.
        section = switch (name) {
            case "parcelles" -> Section.PARCELLES;
            case "musique" -> Section.MUSIQUE;
            case "protection" -> Section.PROTECTION;
            default -> Section.BATON;
        };
        scrollY = 0;
        // The parcel panel only shows the last server reply, so a fresh request is sent when it
        // becomes visible.
        if (section == Section.PARCELLES) request("parcelles");
    }

    // ====================== Données lues sur le serveur ======================
    private static final java.util.Map<String, com.google.gson.JsonElement> DATA = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Arrival time for each kind, recorded alongside the data in the same call.
     */
    private static final java.util.Map<String, Long> DATA_AT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Réponse du serveur à une demande admin.data. */
    public static void setData(com.google.gson.JsonObject o) {
        // Replies missing either field are dropped silently; a later reply for the same kind
        // overwrites the earlier one.
        if (!o.has("kind") || !o.has("data")) return;
        DATA.put(o.get("kind").getAsString(), o.get("data"));
        DATA_AT.put(o.get("kind").getAsString(), System.currentTimeMillis());
    }

    /** Demande une liste au serveur (parcelles…). */
    private static void request(String kind) {
        // The request body is just {"kind": kind}, sent on the "admin.data" channel; the answer
        // comes back through setData.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("kind", kind);
        com.dornetor.mod.client.story.StoryClient.send("admin.data", o);
    }

    /** Exécute une action sur le thread client après 700 ms. */
    private static void later(Runnable r) {
        // The wait runs on a separate thread so the client thread is not blocked, then execute
        // hands the action back to the client thread; the delay gives the server time to apply the
        // preceding command before the list is asked for again.
        new Thread(() -> { try { Thread.sleep(700); } catch (InterruptedException ignored) {} Minecraft.getInstance().execute(r); }).start();
    }

    // ====================== Bâton admin (un seul, plusieurs modes) ======================

    /** Choisit le mode du BÂTON (et le donne s'il n'est pas déjà en main). */
    private static void wandMode(String mode) {
        // Sends {"a":"set","mode":mode} on the "admin.wand" channel; which mode keys are valid
        // depends on the server side, so the callers pass the keys from AdminWand.MODES or literal
        // names.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("a", "set");
        o.addProperty("mode", mode);
        com.dornetor.mod.client.story.StoryClient.send("admin.wand", o);
        FoxSounds.play("ui.dialogue_choice");
    }

    // ====================== Confirmations à double-clic ======================
    private String armed;
    /**
     * When the armed key was set; together with armed it defines a 3000 ms window.
     */
    private long armedAt;

    /** Action destructrice : premier clic arme, second clic exécute (3 s pour confirmer). */
    private void dangerButton(GuiGraphics g, Font font, int mx, int my, int x, int y,
                              String key, String label, Runnable action) {
        // Checked at draw time only for the label; the click handler re-checks, because the window
        // may expire between drawing and clicking.
        boolean on = key.equals(armed) && System.currentTimeMillis() - armedAt < 3000;
        String text = on ? "Confirmer ?" : label;
        // Width follows the current text, so the button grows while showing the confirmation
        // label.
        int w = font.width(text) + 14;
        button(g, font, mx, my, x, y, w, text, () -> {
            // Example: clicking at t=0 arms the key, a second click at t=2500 runs the action,
            // while a second click at t=3500 just re-arms it and shows the confirmation label
            // again.
            if (key.equals(armed) && System.currentTimeMillis() - armedAt < 3000) {
                // Cleared before running so the action cannot fire twice from a quick third click.
                armed = null;
                action.run();
            } else {
                armed = key;
                armedAt = System.currentTimeMillis();
            }
        }, true);
    }

    // ====================== Action ======================

    private static void refreshDungeons() {
        // The marker goes through send directly, not run, so it does not play the click sound or
        // start another delayed refresh.
        send("__donjons"); // marqueur spécial : le serveur ré-expédie la liste
    }

    /** Envoie une commande au serveur. */
    public static void send(String command) {
        // Every command goes out as one AdminCommandPacket holding the raw command string.
        PacketDistributor.sendToServer(new AdminCommandPacket(command));
    }

    /**
     * Expands the class placeholder, sends the command, plays the click sound, and for dungeon
     * commands schedules a list refresh.
     */
    private static void run(String command) {
        // « __cls » est remplacé par l'id de la classe équipée.
        if (command.contains("__cls")) {
            var p = Minecraft.getInstance().player;
            // The active class is looked up at click time, so changing the equipped book between
            // clicks changes what is sent.
            var cls = p == null ? null : com.dornetor.mod.gear.PlayerClass.active(p);
            if (cls == null) {
                // The true flag shows the message on the action bar; the command is not sent when
                // there is no player or no active class.
                if (p != null) p.displayClientMessage(Component.literal("Équipe un livre de classe d'abord."), true);
                return;
            }
            // Every occurrence is replaced, e.g. "equipement set __cls 5 commun" becomes the same
            // string with the class id in place of the placeholder.
            command = command.replace("__cls", cls.id);
        }
        send(command);
        FoxSounds.play("ui.dialogue_choice");
        // Après un changement d'état donjon, on rafraîchit la liste.
        if (command.startsWith("donjon ")) {
            new Thread(() -> {
                // Same pattern as later but with 600 ms, letting the server apply the dungeon
                // change before re-sending the list.
                try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                Minecraft.getInstance().execute(AdminTabRenderer::refreshDungeons);
            }).start();
        }
    }

    // ====================== Rendu ======================

    private static final int COL_GOLD = 0xFFF5BF7A;
    /**
     * Height of one button row and half of a card's height; cards in the list panels take ROW_H *
     * 2 pixels.
     */
    private static final int ROW_H = 22;

    // Zone de défilement : contenu dessiné décalé de scrollY et masqué (scissor)
    // hors de la zone visible.
    private int scrollY;
    /**
     * Content area in screen pixels, written by render and read by button, mouseClicked and
     * mouseScrolled; before the first render they are all zero.
     */
    private int contentX, contentY, contentW, contentH;
    private static final int SIDE_W = 110;

    /**
     * Rebuilt from scratch on every render, so clicks always hit the buttons of the last frame
     * drawn; side-menu buttons are added first and therefore win any overlap.
     */
    private final java.util.List<Button> buttons = new java.util.ArrayList<>();
    /**
     * Side-menu origin and width recorded on each render.
     */
    private int sideX, sideY, sideW;

    public void render(GuiGraphics g, int mx, int my, int x, int w, int y, int h, com.dornetor.mod.client.screen.ui.UICanvas canvas) {
        var font = Minecraft.getInstance().font;
        // Clearing first is what keeps the hit list in step with what is on screen; without it
        // stale buttons from earlier frames would stay clickable.
        buttons.clear();

        PageStyle.backdrop(g, x, y, w, h);

        // ---- Menu latéral ----
        sideX = x; sideY = y; sideW = SIDE_W;
        PageStyle.column(g, x, y, SIDE_W + 3, h, true);
        PageStyle.titleCentered(g, font, "ADMIN", x + SIDE_W / 2, y + 8, 1.2f, 0xFFFFD98A, true);
        com.dornetor.mod.client.screen.widget.CustomButton.separator(g, x + 6, y + 24, SIDE_W - 12);

        // Section buttons start 34 px below the top and are 16 px tall on a 19 px pitch, so the
        // nine entries end 202 px below the top.
        int sy = y + 34;
        for (Section s : Section.values()) {
            boolean sel = (s == section);
            boolean hov = mx >= x + 6 && mx < x + SIDE_W - 6 && my >= sy && my < sy + 16;
            com.dornetor.mod.client.screen.widget.CustomButton.slot(g, x + 6, sy, SIDE_W - 12, 16, sel || hov);
            if (sel) g.fillGradient(x + 7, sy + 1, x + SIDE_W - 7, sy + 15, 0x10F5BF7A, 0x40F5BF7A);
            g.drawString(font, s.label, x + 14, sy + 4, sel ? 0xFFFFD98A : 0xFFE6E9EF, false);
            final Section target = s;
            // The lambda captures a copy of the loop variable; switching section resets scroll and
            // asks the server for the list the new section shows.
            buttons.add(new Button(x + 6, sy, SIDE_W - 12, 16, () -> {
                section = target;
                scrollY = 0;
                if (target == Section.DONJONS) refreshDungeons();
                if (target == Section.PARCELLES) request("parcelles");
            }));
            sy += 19;
        }
        PageStyle.small(g, font, "Chaque bouton lance la", x + 8, y + h - 26, 0xFF5C6370);
        PageStyle.small(g, font, "commande correspondante.", x + 8, y + h - 18, 0xFF5C6370);

        // ---- Contenu de la section (zone défilable) ----
        contentX = x + SIDE_W + 14;
        contentY = y + 10;
        // 14 px are left on each side of the content; the scrollbar is drawn in the right margin
        // at contentX + contentW + 4.
        contentW = w - SIDE_W - 28;
        contentH = h - 20;

        // Tout est dessiné décalé du scroll ; ce qui dépasse de la zone est masqué.
        canvas.scissor(g, contentX, contentY, contentX + contentW, contentY + contentH);
        // Each renderer starts at base and returns the y just below what it drew, so end - base is
        // the full content height whatever the scroll.
        final int base = contentY - scrollY; // ordonnée visuelle du haut
        int end = switch (section) {
            case BATON -> renderBaton(g, font, mx, my, base);
            case FAILLES -> renderFailles(g, font, mx, my, base);
            case DONJONS -> renderDungeons(g, font, mx, my, base);
            case TESTS -> renderTests(g, font, mx, my, base);
            case MONDE -> renderMonde(g, font, mx, my, base);
            case JOUEUR -> renderJoueur(g, font, mx, my, base);
            case PARCELLES -> renderParcelles(g, font, mx, my, base);
            case MUSIQUE -> renderMusique(g, font, mx, my, base);
            case PROTECTION -> renderProtection(g, font, mx, my, base);
        };
        // The scissor is released before the scrollbar so the bar in the margin is not clipped.
        g.disableScissor();

        // Barre de défilement + borne (on ne laisse pas défiler au-delà du contenu).
        int total = end - base;
        // Scroll range: e.g. contentH = 200 and total = 300 give max = 100; content shorter than
        // the panel gives max = 0 and no bar.
        int max = Math.max(0, total - contentH);
        // The upper bound is only applied here, after drawing, so a frame drawn just after a large
        // wheel step or after the content shrank can show empty space once.
        if (scrollY > max) scrollY = max;
        if (max > 0) {
            int barX = contentX + contentW + 4;
            g.fill(barX, contentY, barX + 3, contentY + contentH, 0x40000000);
            // Thumb length is proportional to the visible share with a 10 px floor; with contentH
            // = 200 and max = 100 it is 200*200/300 = 133 px.
            int th = Math.max(10, contentH * contentH / (contentH + max));
            // Continuing the example, scrollY = 50 places the thumb at (200 - 133) * 50 / 100 = 33
            // px from the top.
            int ty = (contentH - th) * scrollY / max;
            g.fill(barX, contentY + ty, barX + 3, contentY + ty + th, COL_GOLD);
        }
    }

    // ---- En-tête de section ----
    private int title(GuiGraphics g, Font font, int y, String title, String sub) {
        // Section title with an optional subtitle and separator, taking 30 px in total.
        g.drawString(font, title, contentX, y, 0xFFFFD98A, false);
        if (sub != null) PageStyle.small(g, font, sub, contentX, y + 11, 0xFFA0A8B8);
        com.dornetor.mod.client.screen.widget.CustomButton.separator(g, contentX, y + 22, contentW);
        return y + 30;
    }

    private int header(GuiGraphics g, Font font, int y, String text) {
        // Small gold header line preceded by a diamond, 12 px tall.
        PageStyle.diamond(g, contentX + 3, y + 4, 2, COL_GOLD);
        PageStyle.small(g, font, text, contentX + 9, y + 1, COL_GOLD);
        return y + 12;
    }

    /** Rangée de boutons : (libellé, commande). Retourne l'ordonnée suivante. */
    private int row(GuiGraphics g, Font font, int mx, int my, int y, String label, String[][] items) {
        // Each item is {label, command} with an optional third element "!" marking a
        // danger-coloured button; items wrap to a new 22 px line when they would overflow
        // contentW.
        int bx = contentX + 4;
        if (label != null) {
            PageStyle.small(g, font, label, bx, y + 5, 0xFFE6E9EF);
            // The label indent is the scaled label width plus 8 with a 60 px minimum, e.g. a label
            // 40 px wide gives round(30) + 8 = 38, so 60 is used.
            bx += Math.max(60, Math.round(font.width(label) * 0.75f) + 8);
        }
        for (String[] it : items) {
            boolean danger = it.length > 2 && it[2].equals("!");
            int w = font.width(it[0]) + 14;
            // Wrapped lines restart at a fixed indent of 60 px when a label is present, not at the
            // measured label indent.
            if (bx + w > contentX + contentW) { bx = contentX + 4 + (label != null ? 60 : 0); y += ROW_H; }
            final String cmd = it[1];
            // Even danger-marked items run on a single click; only dangerButton asks for
            // confirmation.
            button(g, font, mx, my, bx, y, w, it[0], () -> run(cmd), danger);
            bx += w + 4;
        }
        // The returned y is one row below the last line used, including any wrapped lines.
        return y + ROW_H;
    }

    private void button(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, String label,
                        Runnable action, boolean danger) {
        // Every button is 17 px tall; the card layouts rely on this to fit a button row inside
        // ROW_H * 2.
        int h = 17;
        // La souris en coordonnées d'écran : on ne surligne que si elle est
        // visible ET réellement dans la zone défilée.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h
                && my >= contentY && my < contentY + contentH;
        // Hover needs the mouse inside both the button and the visible content area, so a button
        // scrolled under the clip edge does not light up.
        com.dornetor.mod.client.screen.widget.CustomButton.roundedFill(g, x, y, w, h,
                hover ? (danger ? 0xFFA04030 : 0xFFC9A927) : 0x90000000);
        com.dornetor.mod.client.screen.widget.CustomButton.roundedStroke(g, x, y, w, h,
                danger ? 0x80A04030 : 0x80F5BF7A);
        g.drawCenteredString(font, label, x + w / 2, y + 5, hover ? 0xFFFFFFFF : (danger ? 0xFFE08070 : COL_GOLD));
        // Coordinates stored are the scrolled screen positions, matching what mouseClicked
        // compares against.
        buttons.add(new Button(x, y, w, h, action));
    }

    // ---- Sections ----

    private static final java.util.Map<String, String> THEME_NAMES = java.util.Map.of(
            "crypt", "Crypte", "mine", "Mine", "temple", "Temple",
            "fort", "Fort", "crystal", "Cristal", "arbre", "Arbre-monde", "ruines", "Ruines");

    /**
     * Draws a card per dungeon entry in server order, each with toggle, reset, demo and teleport
     * buttons.
     */
    private int renderDungeons(GuiGraphics g, Font font, int mx, int my, int y) {
        // The age is in whole seconds by integer division; an empty list reads as either none or
        // not yet received, since both look the same.
        y = title(g, font, y, "Donjons naturels",
                dungeons.isEmpty() ? "Aucun donjon enregistré (ou liste en cours de chargement)"
                        : dungeons.size() + " donjons enregistrés · liste reçue il y a "
                        + (System.currentTimeMillis() - dungeonsAt) / 1000 + " s");
        // The refresh row sends the marker through run, which forwards it unchanged.
        y = row(g, font, mx, my, y, null, new String[][]{{"Rafraîchir la liste", "__donjons"}});

        for (AdminDungeonsPacket.Entry d : dungeons) {
            // Only the exact state "OPEN" counts as open; every other state is displayed as closed
            // and gets the open button.
            boolean open = d.state().equals("OPEN");
            // Carte du donjon : nom + état et coordonnées dessous.
            g.fill(contentX, y - 2, contentX + contentW, y + ROW_H * 2 - 4, 0x14FFFFFF);
            // Themes missing from THEME_NAMES are shown by their raw key.
            String name = "#" + d.id() + "  " + THEME_NAMES.getOrDefault(d.theme(), d.theme());
            g.drawString(font, name, contentX + 4, y + 1, 0xFFE6E9EF, false);
            PageStyle.small(g, font, (open ? "OUVERT" : "FERMÉ") + " · gén. " + d.generation()
                            + " · " + d.rooms() + " salles · " + d.x() + " " + d.y() + " " + d.z()
                            + (d.demo() ? " · démo" : ""),
                    contentX + 4, y + 11, open ? 0xFF8CD05A : 0xFFE86A5A);
            // Boutons d'action.
            int bx = contentX + 4;
            // Action buttons sit on the card's second line, 2 px above the next row boundary.
            int by = y + ROW_H - 2;
            // The third element here only needs to exist to mark the danger style; the TP target
            // adds 0.5 to x and z to land on the block centre.
            String[][] items = {
                    {open ? "Fermer" : "Ouvrir", "donjon " + (open ? "fermer " : "ouvrir ") + d.id()},
                    {"Reset", "donjon reset " + d.id(), "!"},
                    {d.demo() ? "Démo : oui" : "Démo : non", "donjon demo " + d.id() + " " + (d.demo() ? "false" : "true")},
                    {"TP", "tp @s " + (d.x() + 0.5) + " " + (d.y() + 0.0) + " " + (d.z() + 0.5)},
            };
            for (String[] it : items) {
                int w = font.width(it[0]) + 14;
                final String cmd = it[1];
                // These buttons do not wrap, so a card relies on the four labels fitting across
                // contentW.
                button(g, font, mx, my, bx, by, w, it[0], () -> run(cmd), it.length > 2);
                bx += w + 4;
            }
            // Each card takes two rows, matching the 44 px background filled above.
            y += ROW_H * 2;
        }
        return y;
    }

    /** Mode du bâton tenu en main (null si on n'a pas le bâton). */
    private static String heldMode() {
        // Returns a mode only when the main-hand item is the wand; an off-hand wand counts as not
        // held.
        var p = Minecraft.getInstance().player;
        return p != null && com.dornetor.mod.admin.AdminWand.isWand(p.getMainHandItem())
                ? com.dornetor.mod.admin.AdminWand.mode(p.getMainHandItem()) : null;
    }

    /**
     * Mode buttons for every entry of AdminWand.MODES, followed by text-only help for the three
     * drawing modes.
     */
    private int renderBaton(GuiGraphics g, Font font, int mx, int my, int y) {
        String held = heldMode();
        y = title(g, font, y, "Bâton admin", held == null
                ? "Un seul bâton, plusieurs modes · Maj + clic gauche pour passer au mode suivant"
                : "Tu tiens le bâton en mode " + com.dornetor.mod.admin.AdminWand.label(held)
                + " · Maj + clic gauche pour changer");

        y = header(g, font, y, "CHOISIR LE MODE (DONNE LE BÂTON SI TU NE L'AS PAS)");
        int bx = contentX + 4;
        // All mode buttons are laid out on one line without wrapping, in the iteration order of
        // MODES.
        for (var e : com.dornetor.mod.admin.AdminWand.MODES.entrySet()) {
            // Le mode tenu porte un « ● » et un trait pour le distinguer des autres.
            String label = (e.getKey().equals(held) ? "● " : "") + e.getValue();
            // 18 px of padding instead of 14 leaves room for the marker prefix on the held mode.
            int w = font.width(label) + 18;
            final String mode = e.getKey();
            // Clicking only sends the mode request; the marker moves on a later frame once
            // heldMode reads the new mode from the item in hand.
            button(g, font, mx, my, bx, y, w, label, () -> wandMode(mode), false);
            if (e.getKey().equals(held)) {
                com.dornetor.mod.client.screen.widget.CustomButton.roundedStroke(g, bx, y, w, 17, COL_GOLD);
                g.fill(bx + 4, y + 15, bx + w - 4, y + 17, COL_GOLD);
            }
            bx += w + 4;
        }
        // Moves below the mode line plus 6 px of spacing before the help blocks.
        y += ROW_H + 6;

        // Parcelles : on renvoie vers la section dédiée (la liste et les actions
        // y sont directement), et on rappelle le tracé au bâton.
        y = header(g, font, y, "PARCELLES");
        PageStyle.small(g, font, "Clic droit au sol : les deux coins (tronçons). Maj + clic droit : le tronçon de départ, au bord.", contentX + 4, y, 0xFFE6E9EF);
        PageStyle.small(g, font, "Puis « Créer depuis la sélection » (section Parcelles). Prix et noms : admin web, SMP › Parcelles.", contentX + 4, y + 10, 0xFFA0A8B8);
        // Each help block is two 10 px lines plus spacing, hence 26 px.
        y += 26;

        // Musique : comment tracer, et où gérer les zones.
        y = header(g, font, y, "MUSIQUE");
        PageStyle.small(g, font, "Clic droit au sol : un point de la zone. Maj + clic droit : retirer le dernier point.", contentX + 4, y, 0xFFE6E9EF);
        PageStyle.small(g, font, "Clic droit dans le vide : le menu des zones (nom, musiques).", contentX + 4, y + 10, 0xFFA0A8B8);
        y += 26;

        // Protection : le même tracé que la musique.
        y = header(g, font, y, "PROTECTION");
        PageStyle.small(g, font, "Comme la musique : clic droit au sol = un point, sur un trait = un point de plus, Maj = retirer.", contentX + 4, y, 0xFFE6E9EF);
        PageStyle.small(g, font, "Clic droit dans le vide : le menu des zones protégées. Les parcelles restent à leurs propriétaires.", contentX + 4, y + 10, 0xFFA0A8B8);
        return y + 26;
    }

    private int renderProtection(GuiGraphics g, Font font, int mx, int my, int y) {
        // Same source as renderMusique, kept to the zones with the protection flag.
        List<com.dornetor.mod.client.music.MusicZoneClient.Zone> zones =
                com.dornetor.mod.client.music.MusicZoneClient.zones().stream()
                        .filter(com.dornetor.mod.client.music.MusicZoneClient.Zone::protection).toList();
        // The count is recomputed from the client-side zone list on every frame.
        y = title(g, font, y, "Protection", zones.size() + " zone(s) protégée(s) · dès qu'un monde en a une, seules ses zones sont protégées");

        int bx = contentX + 4;
        int w1 = font.width("Bâton en mode Protection") + 14;
        // Bypasses run, so this button does not play the sound from run; wandMode plays its own.
        button(g, font, mx, my, bx, y, w1, "Bâton en mode Protection", () -> wandMode("protection"), false);
        bx += w1 + 4;
        int w2 = font.width("Voir les rectangles (/protection)") + 14;
        button(g, font, mx, my, bx, y, w2, "Voir les rectangles (/protection)", () -> run("protection voir"), false);
        y += ROW_H + 4;

        if (zones.isEmpty()) {
            PageStyle.small(g, font, "Aucune zone tracée : le quartier entier est protégé (hors parcelles).", contentX + 4, y, 0xFFA0A8B8);
            y += 14;
        }
        // One card per protected zone, with a teleport and a confirmed delete.
        for (var z : zones) {
            // Centre géométrique : où téléporter pour la retrouver.
            double cx = 0, cz = 0;
            // Plain average of the outline points, e.g. (0,0), (10,0), (10,10), (0,10) gives (5,
            // 5); a zone with no points stays at (0, 0).
            for (double[] q : z.pts()) { cx += q[0]; cz += q[1]; }
            if (!z.pts().isEmpty()) { cx /= z.pts().size(); cz /= z.pts().size(); }
            g.fill(contentX, y - 2, contentX + contentW, y + ROW_H * 2 - 4, 0x14FFFFFF);
            g.drawString(font, z.id(), contentX + 4, y + 1, 0xFFE6E9EF, false);
            // The dimension is shown without the mod namespace prefix to keep the line short.
            PageStyle.small(g, font, z.dim().replace("foxdeathmod:", "") + " · " + z.pts().size()
                    + " points · protégée", contentX + 4, y + 11, 0xFFE08070);
            int px = contentX + 4;
            int py = y + ROW_H - 2;
            // spreadplayers is used because only x and z are known; it finds a surface position,
            // and execute in picks the zone's dimension.
            String tp = "execute in " + z.dim() + " run spreadplayers " + Math.round(cx) + " "
                    + Math.round(cz) + " 0 1 false @s";
            int wt = font.width("TP") + 14;
            button(g, font, mx, my, px, py, wt, "TP", () -> run(tp), false);
            px += wt + 4;
            String zid = z.id();
            // The key prefix keeps arming separate from music or parcel buttons that might share
            // an id; deletion goes on the "music.edit" channel as {"a":"delete","id":zid}.
            dangerButton(g, font, mx, my, px, py, "prot" + zid, "Supprimer", () -> {
                var o = new com.google.gson.JsonObject();
                o.addProperty("a", "delete");
                o.addProperty("id", zid);
                com.dornetor.mod.client.story.StoryClient.send("music.edit", o);
            });
            y += ROW_H * 2;
        }
        return y;
    }

    /**
     * Lists parcels from the last "parcelles" reply in DATA, with actions that re-request the list
     * after they change it.
     */
    private int renderParcelles(GuiGraphics g, Font font, int mx, int my, int y) {
        // Les parcelles viennent du serveur (demande admin.data).
        var data = DATA.get("parcelles");
        // Non-array data counts as zero entries, and the method returns after the top buttons in
        // that case.
        int n = data != null && data.isJsonArray() ? data.getAsJsonArray().size() : 0;
        y = title(g, font, y, "Parcelles",
                data == null ? "Liste en cours de chargement…"
                        : n + " parcelle" + (n > 1 ? "s" : "") + " · prix, noms et hauteurs : admin web (SMP › Parcelles)");

        int bx = contentX + 4;
        int w0 = font.width("Bâton en mode Parcelles") + 14;
        button(g, font, mx, my, bx, y, w0, "Bâton en mode Parcelles", () -> wandMode("parcelles"), false);
        bx += w0 + 4;
        int w1 = font.width("Créer depuis la sélection") + 14;
        // Creation runs the command, then later asks for the list again so the new parcel appears
        // without a manual refresh.
        button(g, font, mx, my, bx, y, w1, "Créer depuis la sélection", () -> { run("parcelle creer"); later(() -> request("parcelles")); }, false);
        bx += w1 + 4;
        int w2 = font.width("Rafraîchir") + 14;
        button(g, font, mx, my, bx, y, w2, "Rafraîchir", () -> request("parcelles"), false);
        y += ROW_H + 4;

        // A missing reply shows only the loading subtitle and the buttons; an empty array shows
        // the help line below.
        if (data == null || !data.isJsonArray()) return y;
        if (n == 0) {
            PageStyle.small(g, font, "Aucune parcelle : bâton en mode Parcelles, deux coins, le départ,"
                            + " puis « Créer depuis la sélection ».",
                    contentX + 4, y, 0xFFA0A8B8);
            return y + 14;
        }

        // Every field except ownerName is read unconditionally, so each entry must carry all of
        // them; Gson's get returns null for a missing key and the following getAs call then
        // throws.
        for (var el : data.getAsJsonArray()) {
            com.google.gson.JsonObject p = el.getAsJsonObject();
            int id = p.get("id").getAsInt();
            String name = p.get("name").getAsString();
            boolean sale = p.get("forSale").getAsBoolean();
            // An empty ownerName string counts as unowned, the same as a missing one.
            boolean owned = p.has("ownerName") && !p.get("ownerName").getAsString().isEmpty();
            // Number of sections in the parcel grid, e.g. w = 3 and h = 2 give 6, used as the
            // denominator for owned plots.
            int total = p.get("w").getAsInt() * p.get("h").getAsInt();
            g.fill(contentX, y - 2, contentX + contentW, y + ROW_H * 2 - 4, 0x14FFFFFF);
            g.drawString(font, "#" + id + "  " + (name.isEmpty() ? "sans nom" : name),
                    contentX + 4, y + 1, 0xFFE6E9EF, false);
            String state = owned ? "À " + p.get("ownerName").getAsString() + " · "
                    + p.get("count").getAsInt() + " terrain(s) sur " + total
                    : (sale ? "EN VENTE" : "HORS VENTE");
            PageStyle.small(g, font, state + " · " + p.get("w").getAsInt() + " × " + p.get("h").getAsInt()
                            + " tronçons · " + p.get("priceFirst").getAsLong() + " / "
                            + p.get("priceNext").getAsLong() + " pièces · y " + p.get("yMin").getAsInt()
                            + ".." + p.get("yMax").getAsInt(),
                    contentX + 4, y + 11, owned ? 0xFF8CD05A : (sale ? COL_GOLD : 0xFFB0A090));

            // Téléportation au point de départ dans la dimension de la parcelle.
            String dim = p.get("dim").getAsString();
            // Teleports to the start section, centred on the block and one above the reported
            // ground height.
            String tp = "execute in " + dim + " run tp @s " + (p.get("startX").getAsInt() + 0.5) + " "
                    + (p.get("ground").getAsInt() + 1) + " " + (p.get("startZ").getAsInt() + 0.5);

            int px = contentX + 4;
            int py = y + ROW_H - 2;
            String saleLabel = sale ? "Retirer de la vente" : "Mettre en vente";
            int ws = font.width(saleLabel) + 14;
            // The toggle runs one command and refreshes after the delay, so its label flips only
            // when the new list arrives.
            button(g, font, mx, my, px, py, ws, saleLabel, () -> { run("parcelle vente " + id); later(() -> request("parcelles")); }, false);
            px += ws + 4;
            int wt = font.width("TP au départ") + 14;
            button(g, font, mx, my, px, py, wt, "TP au départ", () -> run(tp), false);
            px += wt + 4;
            if (owned) {
                // Freeing a plot is only offered when the parcel has an owner.
                dangerButton(g, font, mx, my, px, py, "lib" + id, "Libérer",
                        () -> { run("parcelle liberer " + id); later(() -> request("parcelles")); });
                // Advances by the armed width plus the 4 px gap, so the delete button does not
                // move when this one switches to its longer confirmation label.
                px += font.width("Confirmer ?") + 18;
            }
            // The "sup" and "lib" prefixes let both danger buttons of the same parcel be armed
            // independently of each other by key.
            dangerButton(g, font, mx, my, px, py, "sup" + id, "Supprimer",
                    () -> { run("parcelle supprimer " + id); later(() -> request("parcelles")); });
            y += ROW_H * 2;
        }
        return y;
    }

    /**
     * Same card layout as renderProtection for zones without the protection flag, plus a button
     * opening the zone menu screen.
     */
    private int renderMusique(GuiGraphics g, Font font, int mx, int my, int y) {
        // Les zones protégées sont rangées à part, dans leur propre section.
        List<com.dornetor.mod.client.music.MusicZoneClient.Zone> zones =
                com.dornetor.mod.client.music.MusicZoneClient.zones().stream()
                        .filter(z -> !z.protection()).toList();
        y = title(g, font, y, "Musique", zones.size() + " zone(s) musicale(s) · les musiques d'une zone se règlent dans le menu des zones");

        int bx = contentX + 4;
        int w1 = font.width("Bâton en mode Musique") + 14;
        button(g, font, mx, my, bx, y, w1, "Bâton en mode Musique", () -> wandMode("musique"), false);
        bx += w1 + 4;
        int w2 = font.width("Menu des zones") + 14;
        // The button opens the screen directly on the client; no command is sent.
        button(g, font, mx, my, bx, y, w2, "Menu des zones", com.dornetor.mod.client.screen.MusicZoneScreen::open, false);
        y += ROW_H + 4;

        for (var z : zones) {
            double cx = 0, cz = 0;
            // Centre is the average of the outline points, as in the protection list.
            for (double[] q : z.pts()) { cx += q[0]; cz += q[1]; }
            if (!z.pts().isEmpty()) { cx /= z.pts().size(); cz /= z.pts().size(); }
            g.fill(contentX, y - 2, contentX + contentW, y + ROW_H * 2 - 4, 0x14FFFFFF);
            g.drawString(font, z.id(), contentX + 4, y + 1, 0xFFE6E9EF, false);
            // Track count comes from the client copy of the zone; its list being empty is reported
            // as no music.
            PageStyle.small(g, font, z.dim().replace("foxdeathmod:", "") + " · " + z.pts().size()
                    + " points · " + (z.tracks().isEmpty() ? "pas de musique" : z.tracks().size() + " musique(s)"),
                    contentX + 4, y + 11, 0xFFA0A8B8);
            int px = contentX + 4;
            int py = y + ROW_H - 2;
            String tp = "execute in " + z.dim() + " run spreadplayers " + Math.round(cx) + " "
                    + Math.round(cz) + " 0 1 false @s";
            int wt = font.width("TP") + 14;
            button(g, font, mx, my, px, py, wt, "TP", () -> run(tp), false);
            px += wt + 4;
            String zid = z.id();
            // Uses the "mus" key prefix and the same delete request as protection zones.
            dangerButton(g, font, mx, my, px, py, "mus" + zid, "Supprimer", () -> {
                var o = new com.google.gson.JsonObject();
                o.addProperty("a", "delete");
                o.addProperty("id", zid);
                com.dornetor.mod.client.story.StoryClient.send("music.edit", o);
            });
            y += ROW_H * 2;
        }
        return y;
    }

    /**
     * Static command rows for the rifts section; the first row is built from the theme map at
     * render time.
     */
    private int renderFailles(GuiGraphics g, Font font, int mx, int my, int y) {
        y = title(g, font, y, "Failles", "Donjons instanciés dans la dimension des failles");
        y = header(g, font, y, "OUVRIR UNE FAILLE ET Y ENTRER");
        // Les thèmes viennent du gestionnaire de failles.
        java.util.List<String[]> open = new java.util.ArrayList<>();
        // Map value is the button label and map key is the command argument, so "faille ouvrir
        // <key>" is sent.
        for (var e : com.dornetor.mod.faille.FailleManager.THEMES.entrySet()) {
            open.add(new String[]{e.getValue(), "faille ouvrir " + e.getKey()});
        }
        // row wraps these buttons, so adding themes only lengthens the block.
        y = row(g, font, mx, my, y, null, open.toArray(new String[0][]));
        // The extra 4 px separate the header from the wrapped row above.
        y = header(g, font, y + 4, "DANS UNE FAILLE");
        y = row(g, font, mx, my, y, null, new String[][]{
                {"Sortir", "faille sortir"},
                {"Une clé de ronce", "faille cle"},
                {"Trois clés", "faille cle 3"},
                {"Liste des instances", "faille liste"},
        });
        y = header(g, font, y + 4, "PORTAIL");
        y = row(g, font, mx, my, y, null, new String[][]{
                {"Poser un portail (Ruines)", "faille poser ruines"},
        });
        return y;
    }

    /**
     * Test commands grouped by labelled rows; items marked "!" are drawn in danger colours.
     */
    private int renderTests(GuiGraphics g, Font font, int mx, int my, int y) {
        y = title(g, font, y, "Tests", "Monstres, mannequin, équipement");
        y = header(g, font, y, "ZOMBIE (niveau)");
        y = row(g, font, mx, my, y, "Un zombie", new String[][]{
                {"niv. 1", "zombie 1"}, {"5", "zombie 5"}, {"10", "zombie 10"},
                {"25", "zombie 25"}, {"50", "zombie 50"},
        });
        y = row(g, font, mx, my, y, "Cinq zombies", new String[][]{
                {"niv. 5", "zombie 5 5"}, {"10", "zombie 10 5"}, {"25", "zombie 25 5"},
        });
        y = row(g, font, mx, my, y, "Élite", new String[][]{
                {"niv. 10", "zombie 10 1 elite"}, {"25", "zombie 25 1 elite"}, {"50", "zombie 50 1 elite"},
        });
        y = row(g, font, mx, my, y, null, new String[][]{{"Tuer tous les zombies", "zombie tuer", "!"}});

        y = header(g, font, y + 4, "MANNEQUIN D'ENTRAÎNEMENT");
        y = row(g, font, mx, my, y, null, new String[][]{
                {"Poser un mannequin", "summon foxdeathmod:training_dummy ~ ~ ~1"},
                {"Retirer les mannequins", "kill @e[type=foxdeathmod:training_dummy,distance=..16]", "!"},
        });

        y = header(g, font, y + 4, "ÉQUIPEMENT");
        y = row(g, font, mx, my, y, null, new String[][]{
                {"Mon GS", "equipement gs"},
                {"Se donner des objets (/objets)", "objets"},
        });
        y = row(g, font, mx, my, y, "Arme (ma classe)", new String[][]{
                {"T1 commune", "equipement armeclasse 1 commun"},
                {"T3 rare", "equipement armeclasse 3 rare"},
                {"T5 commune", "equipement armeclasse 5 commun"},
                {"T5 légendaire", "equipement armeclasse 5 legendaire"},
        });
        // These commands contain the class placeholder, which run replaces with the equipped class
        // id or refuses with a message.
        y = row(g, font, mx, my, y, "Set (ma classe)", new String[][]{
                {"T1 commun", "equipement set __cls 1 commun"},
                {"T5 commun", "equipement set __cls 5 commun"},
                {"T5 légendaire", "equipement set __cls 5 legendaire"},
        });
        java.util.List<String[]> books = new java.util.ArrayList<>();
        // One button per class constant, in declaration order, labelled by its display name.
        for (com.dornetor.mod.gear.PlayerClass c : com.dornetor.mod.gear.PlayerClass.values()) {
            books.add(new String[]{c.name, "classe livre " + c.id});
        }
        y = row(g, font, mx, my, y, "Livre", books.toArray(new String[0][]));
        return y;
    }

    /**
     * Rows of vanilla time and weather commands, a node command, and fixed teleport targets.
     */
    private int renderMonde(GuiGraphics g, Font font, int mx, int my, int y) {
        y = title(g, font, y, "Monde", "Heure, météo, nœuds de minage");
        y = row(g, font, mx, my, y, "Heure", new String[][]{
                {"Aube", "time set day"}, {"Midi", "time set noon"},
                {"Crépuscule", "time set 12500"}, {"Nuit", "time set night"},
                {"Minuit", "time set midnight"},
        });
        y = row(g, font, mx, my, y, "Météo", new String[][]{
                {"Clair", "weather clear"}, {"Pluie", "weather rain"},
                {"Orage", "weather thunder"},
        });
        y = row(g, font, mx, my, y, "Nœuds", new String[][]{
                {"Repousse immédiate", "noeud repousse 0"},
        });
        y = header(g, font, y + 4, "HUB DE LA MAP DE TEST");
        y = row(g, font, mx, my, y, null, new String[][]{
                {"Hub", "tp @s 298.5 -57 -8"},
                {"Zone Donjons", "tp @s 298.5 -57 -62"},
                {"Zone Failles", "tp @s 110.5 -57 70"},
        });
        return y;
    }

    /**
     * Game-mode, healing and inventory commands applied to the sender.
     */
    private int renderJoueur(GuiGraphics g, Font font, int mx, int my, int y) {
        y = title(g, font, y, "Joueur", "Mode de jeu, soins, effets");
        y = row(g, font, mx, my, y, "Mode", new String[][]{
                {"Survie", "gamemode survival"}, {"Créatif", "gamemode creative"},
                {"Spectateur", "gamemode spectator"},
        });
        y = row(g, font, mx, my, y, "Soins", new String[][]{
                {"Soigner", "effect give @s minecraft:instant_health 1 10 true"},
                {"Nourrir", "effect give @s minecraft:saturation 1 10 true"},
                {"Retirer les effets", "effect clear @s"},
        });
        // Clearing the inventory is only styled as dangerous; it runs on the first click.
        y = row(g, font, mx, my, y, "Divers", new String[][]{
                {"Vider l'inventaire", "clear @s", "!"},
                {"Niveau 30", "xp set @s 30 levels"},
        });
        return y;
    }

    // ====================== Interaction ======================

    /**
     * Clic en coordonnées d'écran. On n'accepte que les boutons réellement
     * visibles : ceux de la zone de défilement (si la souris y est) ou ceux du
     * menu latéral fixe.
     */
    public boolean mouseClicked(int mx, int my) {
        // Buttons are checked in the order they were added, so the side menu is tested before the
        // content and the first match consumes the click.
        for (Button b : buttons) {
            // Content buttons only count when the mouse is inside the visible panel, which keeps
            // clipped rows from reacting to clicks above or below it.
            boolean inContent = b.x() >= contentX && my >= contentY && my < contentY + contentH;
            // Side-menu buttons start left of contentX while every content button starts at or
            // right of it, so the x position tells them apart.
            boolean inSide = b.x() < contentX; // bouton du menu latéral
            if ((inContent || inSide) && mx >= b.x() && mx < b.x() + b.w()
                    && my >= b.y() && my < b.y() + b.h()) {
                // Actions run immediately on the calling thread; anything changing section or
                // scroll takes effect from the next render.
                b.action().run();
                return true;
            }
        }
        return false;
    }

    /** Molette : fait défiler le contenu (au-dessus de la zone uniquement). */
    public boolean mouseScrolled(double mx, double my, double delta) {
        // The extra 8 px on the right let the wheel work over the scrollbar, which sits 4 to 7 px
        // past contentW.
        if (mx < contentX || mx > contentX + contentW + 8 || my < contentY || my >= contentY + contentH) {
            return false;
        }
        // Each wheel unit moves 22 px, one row; e.g. delta = 1 at scrollY = 10 gives max(0, -12) =
        // 0, and the upper bound is applied on the next render.
        scrollY = Math.max(0, scrollY - (int) (delta * ROW_H));
        return true;
    }
}
