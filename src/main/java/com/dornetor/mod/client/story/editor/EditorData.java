package com.dornetor.mod.client.story.editor;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Cache client des données de l'éditeur reçues du serveur : mondes et
 * catalogue (PNJ, quêtes, dialogues), plus le dernier résultat d'action.
 */
public final class EditorData {

    private EditorData() {}

    /**
     * Fields are volatile because set and result are fed from the network handler while the screen
     * reads them.
     */
    private static volatile String server = "";
    private static volatile String world = "world";
    private static volatile List<String> worlds = Collections.emptyList();
    private static volatile List<JsonObject> npcs = Collections.emptyList();
    private static volatile List<JsonObject> quests = Collections.emptyList();
    private static volatile List<JsonObject> dialogues = Collections.emptyList();
    private static volatile boolean roadEditing;

    /** Incrémenté à chaque réception du catalogue. */
    private static volatile long revision;

    /** Dernier message de résultat d'action serveur + son horodatage. */
    private static volatile String message = "";
    private static volatile boolean messageOk = true;
    private static volatile long messageAt;

    /** Rappel pour un résultat portant « hand » (et non un message) :
     *  remis à null juste après usage. */
    private static Consumer<JsonObject> handCallback;

    // ==== Réception ==========================================================

    public static void set(JsonObject o) {
        // Each list is rebuilt and swapped whole, so readers never see a half-filled list.
        server = str(o, "server");
        world = str(o, "world");
        List<String> ws = new ArrayList<>();
        for (JsonElement e : arr(o, "worlds")) ws.add(e.getAsString());
        worlds = ws;
        npcs = docs(arr(o, "npcs"));
        quests = docs(arr(o, "quests"));
        dialogues = docs(arr(o, "dialogues"));
        // Absent roadEditing means false; a non-boolean value would throw from getAsBoolean.
        roadEditing = o.has("roadEditing") && o.get("roadEditing").getAsBoolean();
        // Lets screens notice a fresh catalogue by comparing revisions.
        revision++;

        // Only an open editor screen is notified; otherwise the data waits to be read later.
        if (Minecraft.getInstance().screen instanceof StoryEditorScreen s) {
            s.onDataUpdated();
        }
    }

    public static void result(JsonObject o) {
        // Réponse à requestHand : transmise au rappel en attente, usage unique.
        if (o.has("hand")) {
            Consumer<JsonObject> cb = handCallback;
            // Cleared before the call so a callback that issues another requestHand keeps its new
            // callback.
            handCallback = null;
            if (cb != null) cb.accept(o);
            return;
        }
        message = str(o, "message");
        // A missing "ok" counts as success.
        messageOk = !o.has("ok") || o.get("ok").getAsBoolean();
        messageAt = System.currentTimeMillis();
        if (Minecraft.getInstance().screen instanceof StoryEditorScreen s) s.onResult(messageOk);
    }

    /** Demande au serveur l'objet en main et rappelle avec la réponse —
     *  usage unique. */
    public static void requestHand(Consumer<JsonObject> callback) {
        handCallback = callback;
        StoryClient.send("editor.hand");
    }

    private static List<JsonObject> docs(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        // Sorted by id ignoring case so lists show in a stable order; missing ids sort first as
        // empty strings.
        out.sort((x, y) -> str(x, "id").compareToIgnoreCase(str(y, "id")));
        return out;
    }

    // ==== Accesseurs ==========================================================

    public static String server() { return server; }
    public static String world() { return world; }
    public static List<String> worlds() { return worlds; }
    public static List<JsonObject> npcs() { return npcs; }
    public static List<JsonObject> quests() { return quests; }
    public static List<JsonObject> dialogues() { return dialogues; }
    public static boolean roadEditing() { return roadEditing; }
    public static long revision() { return revision; }
    public static String message() { return message; }
    public static boolean messageOk() { return messageOk; }
    public static long messageAt() { return messageAt; }

    /** Liste d'une catégorie (clé = nom de racine catalogue). */
    public static List<JsonObject> list(String kind) {
        return switch (kind) {
            case "npcs" -> npcs;
            case "quests" -> quests;
            case "dialogues" -> dialogues;
            // Unknown kinds give an empty immutable list, so find returns null for them.
            default -> List.of();
        };
    }

    /** Document par id dans une catégorie, ou null. */
    public static JsonObject find(String kind, String id) {
        // Returns the first match; id must not be null.
        for (JsonObject o : list(kind)) if (id.equals(str(o, "id"))) return o;
        return null;
    }

    // ==== Aides JSON ==========================================================

    static String str(JsonObject o, String k) {
        // Missing, null, object or array values read as an empty string.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    static JsonArray arr(JsonObject o, String k) {
        // A missing key gives a fresh detached array; adding to it does not change the object.
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
