/*
 * Keeps the narrative catalog in memory: NPCs, quests, dialogues and sagas keyed by id, and roads
 * keyed by world. load replaces everything from a bundle response, while upsert and remove apply
 * single edits. version records the bundle version, and callers can set it after applying changes.
 * The static helpers walk a quest's JSON to find stages and objectives. The accessors return the
 * live maps, not copies.
 */
package com.dornetor.mod.story.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogue narratif tenu en mémoire côté serveur : PNJ, quêtes, dialogues,
 * sagas et routes.
 */
public final class StoryCatalog {

    /**
     * Linked maps keep bundle order, so questsGivenBy returns quests in that order.
     */
    private final Map<String, JsonObject> npcs = new LinkedHashMap<>();
    private final Map<String, JsonObject> quests = new LinkedHashMap<>();
    private final Map<String, JsonObject> dialogues = new LinkedHashMap<>();
    private final Map<String, JsonObject> sagas = new LinkedHashMap<>();
    /** Routes indexées par monde. */
    private final Map<String, JsonObject> roads = new HashMap<>();
    /**
     * -1 means no bundle has been loaded, or the bundle had no version.
     */
    private long version = -1;

    /** @param bundleJson réponse de GET /story/bundle */
    public void load(String bundleJson) {
        // The bundle is parsed before the maps are cleared, so malformed JSON throws and leaves
        // the old catalog in place.
        JsonObject b = JsonParser.parseString(bundleJson).getAsJsonObject();
        npcs.clear();
        quests.clear();
        dialogues.clear();
        sagas.clear();
        roads.clear();
        version = b.has("version") ? b.get("version").getAsLong() : -1;

        for (JsonElement e : J.arr(b, "npcs")) put(npcs, e);
        for (JsonElement e : J.arr(b, "quests")) put(quests, e);
        for (JsonElement e : J.arr(b, "dialogues")) put(dialogues, e);
        for (JsonElement e : J.arr(b, "sagas")) put(sagas, e);
        // Routes par monde ("world" par défaut).
        for (JsonElement e : J.arr(b, "roads")) {
            JsonObject r = e.getAsJsonObject();
            roads.put(J.str(r, "world", "world"), r);
        }
    }

    private static void put(Map<String, JsonObject> map, JsonElement e) {
        // Non-object elements and entries with an empty id are skipped. For a duplicate id the
        // last document wins, but it keeps the first one's place in the iteration order.
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        String id = J.str(o, "id");
        if (!id.isEmpty()) map.put(id, o);
    }

    public long version() { return version; }
    /**
     * Lets a caller record a newer version without reloading the bundle.
     */
    public void version(long v) { version = v; }

    public Map<String, JsonObject> npcs() { return npcs; }
    public Map<String, JsonObject> quests() { return quests; }
    public Map<String, JsonObject> dialogues() { return dialogues; }
    public Map<String, JsonObject> sagas() { return sagas; }

    /**
     * A null id returns null without a map lookup.
     */
    public JsonObject npc(String id) { return id == null ? null : npcs.get(id); }
    public JsonObject quest(String id) { return id == null ? null : quests.get(id); }
    public JsonObject dialogue(String id) { return id == null ? null : dialogues.get(id); }

    /** Toutes les routes, indexées par monde. */
    public Map<String, JsonObject> allRoads() { return roads; }

    /** @return les quêtes dont {@code giver} est ce PNJ */
    public List<JsonObject> questsGivenBy(String npcId) {
        // Scans every quest; npcId must not be null, because equals is called on it.
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : quests.values()) {
            if (npcId.equals(J.str(q, "giver"))) out.add(q);
        }
        return out;
    }

    public String npcName(String npcId) {
        JsonObject n = npc(npcId);
        // An unknown NPC, or one with no name, falls back to the id itself.
        return n == null ? npcId : J.str(n, "name", npcId);
    }

    public static JsonObject stage(JsonObject quest, String stageId) {
        if (quest == null || stageId == null) return null;
        // Returns the first stage whose id matches; a stage that is not a JSON object makes
        // getAsJsonObject throw.
        for (JsonElement e : J.arr(quest, "stages")) {
            JsonObject s = e.getAsJsonObject();
            if (stageId.equals(J.str(s, "id"))) return s;
        }
        return null;
    }

    public static JsonObject firstStage(JsonObject quest) {
        JsonArray st = J.arr(quest, "stages");
        // The first element of the array is the starting stage; returns null when the quest has no
        // stages.
        return st.isEmpty() ? null : st.get(0).getAsJsonObject();
    }

    /**
     * A null stage returns null; objId must not be null.
     */
    public static JsonObject objective(JsonObject stage, String objId) {
        if (stage == null) return null;
        for (JsonElement e : J.arr(stage, "objectives")) {
            JsonObject o = e.getAsJsonObject();
            if (objId.equals(J.str(o, "id"))) return o;
        }
        return null;
    }

    /** Ajoute ou remplace un document du catalogue, indexé par son id. */
    public void upsert(String kind, JsonObject doc) {
        // Unlike put() in load, an empty id is not filtered out here. An unknown kind, roads
        // included, is ignored.
        String id = J.str(doc, "id");
        switch (kind) {
            case "npcs" -> npcs.put(id, doc);
            case "quests" -> quests.put(id, doc);
            case "dialogues" -> dialogues.put(id, doc);
            case "sagas" -> sagas.put(id, doc);
            default -> {}
        }
    }

    /**
     * Roads cannot be removed through this method; an unknown kind is ignored.
     */
    public void remove(String kind, String id) {
        switch (kind) {
            case "npcs" -> npcs.remove(id);
            case "quests" -> quests.remove(id);
            case "dialogues" -> dialogues.remove(id);
            case "sagas" -> sagas.remove(id);
            default -> {}
        }
    }
}
