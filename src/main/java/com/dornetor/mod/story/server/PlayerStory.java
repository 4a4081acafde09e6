/*
 * Holds one player's narrative state: a record per quest id, string flags, the tracked quest and
 * the compass quest. load replaces quests and flags from a JSON document and sets loaded. After
 * that, callers change quests or flags and then call markQuest, deleteQuest or markMeta, so the
 * dirty sets and flags say what must be saved and what must be pushed to the client. markQuest and
 * deleteQuest keep a quest id in at most one of dirtyQuests and deletedQuests. QuestState.toJson
 * and fromJson read and write the same keys, and metaJson writes flags and tracked.
 */
package com.dornetor.mod.story.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * État narratif d'un joueur : quêtes, flags, quête suivie.
 */
public final class PlayerStory {

    /**
     * Per-quest progress record; status starts as "active", and progress counts are keyed by
     * objective id.
     */
    public static final class QuestState {
        public String status = "active";
        public String stage;
        public final Map<String, Integer> progress = new HashMap<>();
        public final List<String> history = new ArrayList<>();
        public int completions;
        public String startedAt;
        public String completedAt;

        public boolean active() { return "active".equals(status); }

        /**
         * An objective with no entry reads as 0, so callers need not seed the map.
         */
        public int progress(String objId) { return progress.getOrDefault(objId, 0); }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("stage", stage);
            JsonObject p = new JsonObject();
            progress.forEach(p::addProperty);
            o.add("progress", p);
            JsonArray h = new JsonArray();
            history.forEach(h::add);
            o.add("history", h);
            o.addProperty("completions", completions);
            // Null timestamps are left out of the JSON rather than written as null, and fromJson
            // turns a missing key back into null.
            if (startedAt != null) o.addProperty("startedAt", startedAt);
            if (completedAt != null) o.addProperty("completedAt", completedAt);
            return o;
        }

        static QuestState fromJson(JsonObject o) {
            QuestState s = new QuestState();
            s.status = J.str(o, "status", "active");
            s.stage = J.has(o, "stage") ? J.str(o, "stage") : null;
            for (Map.Entry<String, JsonElement> e : J.obj(o, "progress").entrySet()) {
                // A progress value that getAsInt cannot read is dropped instead of failing the
                // whole quest, so that objective then reads as 0.
                try { s.progress.put(e.getKey(), e.getValue().getAsInt()); } catch (Exception ignored) {}
            }
            // History elements are not guarded: if getAsString fails here, the exception reaches
            // the caller.
            for (JsonElement e : J.arr(o, "history")) s.history.add(e.getAsString());
            s.completions = J.integer(o, "completions", 0);
            s.startedAt = J.has(o, "startedAt") ? J.str(o, "startedAt") : null;
            s.completedAt = J.has(o, "completedAt") ? J.str(o, "completedAt") : null;
            return s;
        }
    }

    public final UUID uuid;
    /**
     * Insertion order is kept, so quests iterate in the order they were loaded or first added.
     */
    public final Map<String, QuestState> quests = new LinkedHashMap<>();
    public final Map<String, String> flags = new HashMap<>();
    public String tracked;
    // Quête affichée par la boussole ; initialisée sur `tracked` au chargement.
    public String gps;
    /**
     * Only load sets this to true; nothing here resets it.
     */
    public boolean loaded;

    /** Quêtes touchées depuis le dernier enregistrement. */
    final Set<String> dirtyQuests = new HashSet<>();
    /** Quêtes supprimées, à purger côté API. */
    final Set<String> deletedQuests = new HashSet<>();
    /** Flags / tracked modifiés. */
    boolean metaDirty;
    /** Vue recalculée à pousser au client. */
    boolean viewDirty = true;

    public PlayerStory(UUID uuid) { this.uuid = uuid; }

    /**
     * The JSON is parsed before anything is cleared, so malformed input throws and leaves the
     * current state untouched. The dirty sets are not reset by a load.
     */
    public void load(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        quests.clear();
        flags.clear();
        for (JsonElement e : J.arr(o, "quests")) {
            JsonObject q = e.getAsJsonObject();
            // If two entries share a questId, the later one overwrites the earlier.
            quests.put(J.str(q, "questId"), QuestState.fromJson(q));
        }
        for (Map.Entry<String, JsonElement> e : J.obj(o, "flags").entrySet()) {
            // Only primitive values are kept, so numbers and booleans are stored in their string
            // form; objects, arrays and JSON null are skipped.
            if (e.getValue().isJsonPrimitive()) flags.put(e.getKey(), e.getValue().getAsString());
        }
        tracked = J.has(o, "tracked") ? J.str(o, "tracked") : null;
        gps = tracked;
        loaded = true;
    }

    public QuestState quest(String id) { return quests.get(id); }

    /**
     * Removing the id from deletedQuests means a quest re-created after a delete is saved again
     * instead of purged.
     */
    public void markQuest(String id) {
        dirtyQuests.add(id);
        deletedQuests.remove(id);
        viewDirty = true;
    }

    /**
     * Dropping the pending save keeps a deleted quest from being written back after its purge.
     */
    public void deleteQuest(String id) {
        quests.remove(id);
        deletedQuests.add(id);
        dirtyQuests.remove(id);
        viewDirty = true;
    }

    public void markMeta() {
        metaDirty = true;
        viewDirty = true;
    }

    public void markView() { viewDirty = true; }

    /**
     * gps is never written here, and tracked is left out when it is null.
     */
    public JsonObject metaJson() {
        JsonObject o = new JsonObject();
        JsonObject f = new JsonObject();
        flags.forEach(f::addProperty);
        o.add("flags", f);
        if (tracked != null) o.addProperty("tracked", tracked);
        return o;
    }

    /**
     * Instant.toString gives an ISO-8601 timestamp in UTC.
     */
    public static String now() { return Instant.now().toString(); }
}
