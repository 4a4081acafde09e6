/*
 * Builds a client-side snapshot of the quest journal from one JSON object and serves it to
 * readers. `set` parses quests and sagas through tolerant helpers that fall back to an empty
 * string, 0, false or an empty array. It then swaps whole new lists into volatile fields and bumps
 * `version`, so callers can compare versions to notice a refresh. `clear` empties everything the
 * same way. `tracked` and `pinned` look up quests by id and keep only those whose status is
 * "active".
 */
package com.dornetor.mod.client.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * État local du journal des quêtes, rempli depuis un objet JSON par {@link #set(JsonObject)}.
 */
public final class QuestJournalState {

    public record Objective(String label, int cur, int max, boolean done, boolean gps, String server) {}
    public record Reward(String label, String item, int amount) {}
    public record Stage(String title, String description) {}
    public record SagaRef(String name, int chapter, int total) {}
    public record Saga(String id, String name, int chapter, int total, boolean done, String cooldown, int fails) {}
    public record Quest(
            String id, String name, String category, String status, int level, String summary, String giver,
            Stage stage, java.util.List<Objective> objectives, java.util.List<Stage> history,
            java.util.List<Reward> rewards, boolean canAbandon, SagaRef saga) {
        public boolean active() { return "active".equals(status); }
    }

    /**
     * Lists are replaced as whole objects and never modified in place, so a reader holding an
     * earlier reference still sees the list as it was.
     */
    private static volatile java.util.List<Quest> quests = java.util.Collections.emptyList();
    private static volatile java.util.List<Saga> sagas = java.util.Collections.emptyList();
    private static volatile String tracked;
    private static volatile String gps;
    private static volatile long version;

    private QuestJournalState() {}

    public static void set(JsonObject o) {
        java.util.List<Quest> out = new java.util.ArrayList<>();
        for (JsonElement e : arr(o, "quests")) {
            JsonObject q = e.getAsJsonObject();
            // A missing or non-object stage becomes an empty object, which yields a `Stage` with
            // an empty title and description.
            JsonObject st = q.has("stage") && q.get("stage").isJsonObject() ? q.getAsJsonObject("stage") : new JsonObject();
            java.util.List<Objective> objs = new java.util.ArrayList<>();
            for (JsonElement oe : arr(q, "objectives")) {
                JsonObject ob = oe.getAsJsonObject();
                // `max` is raised to at least 1, so a missing or zero max becomes 1; `cur` is kept
                // as read, with no clamp.
                objs.add(new Objective(str(ob, "label"), num(ob, "cur"), Math.max(1, num(ob, "max")),
                        bool(ob, "done"), bool(ob, "gps"), str(ob, "server")));
            }
            java.util.List<Stage> hist = new java.util.ArrayList<>();
            for (JsonElement he : arr(q, "history")) {
                JsonObject h = he.getAsJsonObject();
                hist.add(new Stage(str(h, "title"), str(h, "description")));
            }
            java.util.List<Reward> rewards = new java.util.ArrayList<>();
            for (JsonElement re : arr(q, "rewards")) {
                JsonObject r = re.getAsJsonObject();
                // A missing or non-positive amount becomes 1.
                rewards.add(new Reward(str(r, "label"), str(r, "item"), Math.max(1, num(r, "amount"))));
            }
            SagaRef saga = null;
            if (q.has("saga") && q.get("saga").isJsonObject()) {
                JsonObject sg = q.getAsJsonObject("saga");
                // A missing chapter or total reads as 0.
                saga = new SagaRef(str(sg, "name"), num(sg, "chapter"), num(sg, "total"));
            }
            out.add(new Quest(
                    str(q, "id"), str(q, "name"), str(q, "category"), str(q, "status"), num(q, "level"),
                    str(q, "summary"), str(q, "giver"),
                    new Stage(str(st, "title"), str(st, "description")),
                    objs, hist, rewards, !q.has("canAbandon") || bool(q, "canAbandon"), saga));
        }
        quests = out;
        java.util.List<Saga> sg = new java.util.ArrayList<>();
        for (JsonElement e : arr(o, "sagas")) {
            JsonObject s = e.getAsJsonObject();
            sg.add(new Saga(str(s, "id"), str(s, "name"), num(s, "chapter"), num(s, "total"),
                    bool(s, "done"), str(s, "cooldown"), num(s, "fails")));
        }
        sagas = sg;
        // Both `tracked` and `gps` become null when the key is absent or holds JSON null.
        tracked = o.has("tracked") && !o.get("tracked").isJsonNull() ? o.get("tracked").getAsString() : null;
        gps = o.has("gps") && !o.get("gps").isJsonNull() ? o.get("gps").getAsString() : null;
        // Incremented only after every field above has been assigned.
        version++;
    }

    public static void clear() {
        quests = java.util.Collections.emptyList();
        sagas = java.util.Collections.emptyList();
        tracked = null;
        gps = null;
        version++;
    }

    public static java.util.List<Quest> quests() { return quests; }
    public static java.util.List<Saga> sagas() { return sagas; }
    public static String trackedId() { return tracked; }
    public static String gpsId() { return gps; }
    public static long version() { return version; }

    /** La quête actuellement suivie, ou {@code null} si aucune (ou plus active). */
    public static Quest tracked() {
        String t = tracked;
        if (t == null) return null;
        // Returns null both when no quest has that id and when the matching quest is no longer
        // active.
        for (Quest q : quests) if (q.id().equals(t) && q.active()) return q;
        return null;
    }

    /** Les quêtes suivies (QuestPins) encore actives dans le journal, dans l'ordre des épingles. */
    public static java.util.List<Quest> pinned() {
        java.util.List<Quest> out = new java.util.ArrayList<>();
        // Reads the volatile field once, so every pin id is matched against the same list even if
        // `set` runs meanwhile.
        java.util.List<Quest> all = quests;
        // Results follow the order of `QuestPins.all()`; for each id, only the first active match
        // is added.
        for (String id : QuestPins.all()) {
            for (Quest q : all) {
                if (q.id().equals(id) && q.active()) { out.add(q); break; }
            }
        }
        return out;
    }

    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    static String str(JsonObject o, String k) {
        // Returns "" for a missing key, JSON null, an array or an object.
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
    static int num(JsonObject o, String k) {
        // Returns 0 for a missing or non-primitive value, or one that fails integer parsing, such
        // as "abc".
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; }
    }
    static boolean bool(JsonObject o, String k) {
        // Returns false when the key is missing or the value is not a primitive.
        try { return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean(); } catch (Exception e) { return false; }
    }
}
