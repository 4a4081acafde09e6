/*
 * The quests the player follows, in pin order (oldest first), as the server keeps them in
 * QuestPinsServer. receive replaces the list from a "quest.pins" message; add and remove change it
 * at once, so the journal and tracker answer before the server's reply, and send the change on
 * the "quest.pin" channel. The server replies with its list, which then replaces the local one.
 */
package com.dornetor.mod.client.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Quêtes suivies (épinglées) côté client : au plus 3, la plus ancienne sort la première. */
public final class QuestPins {

    /** Même plafond que le serveur ({@code QuestPinsServer.MAX}). */
    private static final int MAX = 3;

    /**
     * Replaced whole, never changed in place, so the renderers on the render thread always read
     * one consistent list.
     */
    private static volatile List<String> pins = List.of();

    private QuestPins() {}

    public static boolean has(String questId) {
        return pins.contains(questId);
    }

    /** Copie de la liste, dans l'ordre des épingles. */
    public static List<String> all() {
        return new ArrayList<>(pins);
    }

    /** Épingle une quête : elle passe en dernière position, la plus ancienne sort au-delà de 3. */
    public static void add(String questId) {
        List<String> l = new ArrayList<>(pins);
        l.remove(questId);
        l.add(questId);
        while (l.size() > MAX) l.remove(0);
        pins = l;
        send(questId, true);
    }

    public static void remove(String questId) {
        List<String> l = new ArrayList<>(pins);
        l.remove(questId);
        pins = l;
        send(questId, false);
    }

    /** Liste envoyée par le serveur : {@code {"pins":[...]}}, la plus ancienne d'abord. */
    public static void receive(JsonObject data) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : QuestJournalState.arr(data, "pins")) l.add(e.getAsString());
        pins = l;
    }

    private static void send(String questId, boolean on) {
        JsonObject o = new JsonObject();
        o.addProperty("quest", questId);
        o.addProperty("on", on);
        StoryClient.send("quest.pin", o);
    }
}
