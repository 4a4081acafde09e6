/*
 * Keeps the client-side chat tabs: each Tab holds a bounded buffer of parsed lines and an unread
 * flag, and the outer class tracks which tab is shown. Incoming text goes through push, which
 * parses it into a Line, trims the buffer to 200 entries and flags the tab unread unless it is
 * active; setActiveTab clears that flag. parse splits off a leading reply header and reads the
 * message id, reply id and sender from style insertions, with a regex over the plain text as a
 * fallback for the sender.
 */
package com.dornetor.mod.client.chat;

import com.dornetor.mod.client.party.PartyState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** État client du chat : quel onglet est actif + tampon des messages récents par onglet. */
public final class ChatTabsState {

    /** Un onglet du chat. Le Général est toujours là ; les autres n'apparaissent que si
     *  leur condition {@code visible} est remplie. */
    public static final class Tab {
        public static final Tab GENERAL = new Tab("general", "Général", () -> true);
        /** Onglet Équipe : apparaît dès qu'un groupe existe. */
        public static final Tab TEAM = new Tab("team", "Team",
                () -> !PartyState.get().isEmpty());

        public final String id;
        public final String label;
        private final BooleanSupplier visible;

        /** Tampon récent par onglet (du plus vieux au plus récent, bornés). */
        private final Deque<Line> buffer = new ArrayDeque<>();
        /** true si un message est arrivé sur cet onglet alors qu'il n'est PAS actif (pastille). */
        private volatile boolean unread = false;

        private Tab(String id, String label, BooleanSupplier visible) {
            this.id = id; this.label = label; this.visible = visible;
            // Each constant registers itself on creation, so all() lists GENERAL then TEAM in
            // declaration order.
            REGISTRY.put(id, this);
        }

        /** Visible uniquement si sa condition est remplie (ex: Équipe seulement si groupé). */
        public boolean isVisible() { return visible.getAsBoolean(); }
        public boolean hasUnread() { return unread; }
    }

    /** Tous les onglets connus, dans l'ordre d'enregistrement. */
    private static final Map<String, Tab> REGISTRY = new LinkedHashMap<>();
    /** Copie de tous les onglets enregistrés. */
    public static List<Tab> all() { return new ArrayList<>(REGISTRY.values()); }

    /** Nombre maximal de lignes gardées dans le tampon de chaque onglet. */
    private static final int MAX_LINES = 200;

    /** Une ligne du chat : son composant original, sa version {@link #body} sans le marqueur
     *  réponse, l'en-tête de réponse, l'id de message, l'id cité, l'auteur et l'heure d'ajout. */
    public record Line(Component text, Component body, Component header, int id, int replyTo,
                       String sender, long addedAtMs) {}

    /** Onglet actuellement affiché. */
    private static Tab activeTab = Tab.GENERAL;

    private ChatTabsState() {}

    /** Ajoute une ligne au tampon de l'onglet Général. */
    public static void addGeneral(Component text) { push(Tab.GENERAL, text); }

    /** Ajoute un message au tampon de l'onglet Équipe. */
    public static void addTeam(String senderName, String message) {
        push(Tab.TEAM, Component.literal("§b[Team] §f" + senderName + "§7: §f" + message));
    }

    private static void push(Tab tab, Component text) {
        tab.buffer.addLast(parse(text));
        while (tab.buffer.size() > MAX_LINES) tab.buffer.removeFirst();
        // Badge de notification : marque l'onglet non lu s'il n'est pas celui affiché.
        if (tab != getActiveTab()) tab.unread = true;
    }

    /**
     * Matches an optional "[tag] " of 1 to 16 characters, then "<name> ", "name » " or "name: ",
     * where a name is 3 to 16 letters, digits or underscores. For example "[VIP] <Fox_12> hi"
     * yields group 1 "Fox_12", and "Fox_12: hi" yields group 2.
     */
    private static final Pattern SENDER = Pattern.compile(
            "^(?:\\[[^\\]]{1,16}\\] )?(?:<([A-Za-z0-9_]{3,16})> |([A-Za-z0-9_]{3,16})(?: » |: ))");
    private static final String MSG = "foxchat:msg:";
    private static final String REPLY = "foxchat:reply:";

    /** Repère l'id du message, son AUTEUR (pseudo) et retire le marqueur « répond à » de la ligne. */
    private static Line parse(Component text) {
        Component header = null;
        Component body = text;
        // La réponse est posée comme 1er sibling → on la retire du corps et on garde
        // l'en-tête à part.
        List<Component> parts = text.getSiblings();
        if (!parts.isEmpty() && insertion(parts.get(0)).startsWith(REPLY)) {
            header = parts.get(0);
            // plainCopy keeps only the root's own content without its siblings; the root style is
            // reapplied and the siblings from index 1 on are appended.
            MutableComponent rest = text.plainCopy().withStyle(text.getStyle());
            for (int i = 1; i < parts.size(); i++) { // garde le corps, jette le retour-ligne du marqueur
                if (i == 1 && "\n".equals(parts.get(i).getString())) continue;
                rest.append(parts.get(i));
            }
            body = rest;
        }
        // -1 means no id was found; ids[0] is the message id and ids[1] the cited id.
        int[] ids = {-1, -1};
        String[] who = {null};
        // The whole original text is visited, header included, and a later matching insertion
        // overwrites an earlier one.
        text.visit((style, content) -> {
            String ins = style.getInsertion();
            // The sender is the trimmed text of the segment that carries the message insertion;
            // "foxchat:msg:17" gives id 17.
            if (ins != null && ins.startsWith(MSG)) { ids[0] = num(ins.substring(MSG.length())); who[0] = content.trim(); }
            if (ins != null && ins.startsWith(REPLY)) ids[1] = num(ins.substring(REPLY.length()));
            return Optional.empty();
        }, Style.EMPTY);
        if (who[0] == null) { // l'auteur vanilla (sans tag) ne porte pas d'insertion → depuis le texte
            // "§" and the character after it are stripped, so formatting codes do not break the
            // match.
            Matcher m = SENDER.matcher(body.getString().replaceAll("§.", ""));
            if (m.find()) who[0] = m.group(1) != null ? m.group(1) : m.group(2);
        }
        return new Line(text, body, header, ids[0], ids[1], who[0], System.currentTimeMillis());
    }

    private static String insertion(Component c) { String ins = c.getStyle().getInsertion(); return ins == null ? "" : ins; }

    /**
     * Returns -1 for text that is not an integer, such as an empty id after the prefix.
     */
    private static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; } }

    /**
     * A copy, so callers cannot change the tab's buffer.
     */
    public static List<Line> lines(Tab tab) { return new ArrayList<>(tab.buffer); }

    public static Tab getActiveTab() { return activeTab != null ? activeTab : Tab.GENERAL; }

    /** Change l'onglet affiché et efface son indicateur « non lu ». */
    public static void setActiveTab(Tab tab) { activeTab = tab; tab.unread = false; }
}
