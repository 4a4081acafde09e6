/*
 * Holds the quest panel state that the server pushes as a JSON snapshot. onQuest replaces lines,
 * lock and title together, and a snapshot without a title clears the panel. Readers poll active,
 * locked, title and lines. The fields are volatile, and lines is always swapped for an
 * unmodifiable list, so a reader sees a whole list rather than one being filled.
 */
package com.dornetor.mod.client.intro;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * État côté CLIENT du panneau de quêtes scénarisées. Le serveur pousse le
 * snapshot (titre + lignes) ; rien n'est dessiné ici, on ne fait que tenir l'état.
 */
public final class IntroQuestHud {

    private IntroQuestHud() {}

    /** Une ligne d'objectif (le préfixe ✔ du serveur est retiré, il devient coché). */
    public record Line(String text, boolean done) {}

    /** Titre de la quête affichée ; {@code null} = rien à afficher. */
    private static volatile String title;
    private static volatile List<Line> lines = Collections.emptyList();

    public static void onQuest(JsonObject o) {
        if (!o.has("title")) {
            reset();
            return;
        }
        List<Line> l = new ArrayList<>();
        if (o.has("lines")) {
            for (JsonElement e : o.getAsJsonArray("lines")) {
                String t = e.getAsString();
                // A leading ✔ marks the line done; it is removed and the rest trimmed, so "✔ Find
                // the den" becomes "Find the den" with done true.
                boolean done = t.startsWith("\u2714");
                l.add(new Line(done ? t.substring(1).trim() : t, done));
            }
        }
        lines = List.copyOf(l);
        // The lock stays on unless the server explicitly sends "lock": false.
        lock = !o.has("lock") || o.get("lock").getAsBoolean();
        title = o.get("title").getAsString();
    }

    // Verrou demandé par la quête : vrai par défaut, faux si le serveur envoie
    // "lock": false.
    private static volatile boolean lock = true;

    /**
     * lock is left as it is, but locked() still returns false because active() is false once the
     * title is null.
     */
    public static void reset() {
        title = null;
        lines = Collections.emptyList();
    }

    /** Vrai tant qu'une quête est affichée. */
    public static boolean active() { return title != null; }

    /** Vrai tant qu'une quête verrouillée est affichée. */
    public static boolean locked() { return active() && lock; }

    public static String title() { return title; }

    public static List<Line> lines() { return lines; }
}
