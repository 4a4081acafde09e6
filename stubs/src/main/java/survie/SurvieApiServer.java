// Stand-in for the Survie web API (the game's web back end), written from the mod's client calls:
// server/survie/SurvieApi.java, story/server/StoryApi.java and the classes that call them. A small
// JSON server on loopback that checks the X-Plugin-Key header, keeps in memory what is put or
// posted and answers later reads from that state. Plain row tables and documents cover most
// routes; Cubees, the auction house, the social graph, pins, the live map and the story catalog
// get the little logic their callers rely on. Unknown routes answer 404. Nothing is saved to disk.
package survie;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each request goes through handle, which checks the key, decodes path segments and query pairs,
 * parses any non-blank body as JSON, then calls route while holding this object's lock, so the
 * maps are touched by one request at a time. route hands the story, cubees, auction and social
 * prefixes to their own handlers, tries a few exact method-and-path cases, and leaves the rest to
 * generic. A RuntimeException on the way, such as malformed JSON, a missing field or a non-numeric
 * id, returns 400 with the exception text. Cubee instances, auction listings and teams draw ids
 * from one shared counter.
 */
public final class SurvieApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Row tables: path → the fields that key a row. PUT/POST upsert rows, GET lists them. */
    private static final Map<String, List<String>> TABLES = Map.ofEntries(
            Map.entry("/pockets", List.of("uuid")),
            Map.entry("/jobs", List.of("uuid", "job")),
            Map.entry("/quests/defs", List.of("id")),
            Map.entry("/quests/progress", List.of("uuid", "questId", "periodKey")),
            Map.entry("/quests/draw", List.of("period")),
            Map.entry("/quests/pins", List.of("uuid")),
            Map.entry("/players", List.of("uuid")),
            Map.entry("/succes/joueurs", List.of("uuid")),
            Map.entry("/loot/tables", List.of("id")),
            Map.entry("/dungeons/settings", List.of("id")),
            Map.entry("/world/tempetes/zones", List.of("id")),
            Map.entry("/map/files", List.of("dim", "name")),
            Map.entry("/map/precise", List.of("uuid")),
            Map.entry("/map/waypoints", List.of("uuid")));
    /** Write paths that feed one of the tables above. */
    private static final Map<String, String> FEEDS = Map.of(
            "/jobs/talents", "/jobs",
            "/players/seen", "/players",
            "/players/seen-batch", "/players");
    /** Whole documents: PUT or POST replaces, GET reads ({} before the first write), DELETE drops. */
    private static final Set<String> DOCS = Set.of("/loot/catalog", "/mobs/catalog", "/mobs/settings",
            "/dungeons/items", "/dungeons/sync", "/islands/sync", "/islands/status", "/world/acces",
            "/world/saison/etat", "/succes/catalogue");
    /** Actions left by the admin site: POST adds, GET hands out the pending ones and empties it. */
    private static final Set<String> QUEUES = Set.of("/dungeons/actions", "/islands/actions");

    private record Reply(int status, JsonElement body) {}

    private final HttpServer http;
    private final String key;

    // --- state (guarded by this) ---
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private final Map<String, JsonElement> docs = new HashMap<>();
    private final Map<String, List<JsonElement>> queues = new HashMap<>();
    /** Cubees per player uuid: owned instances (newest first) and slot → instance id. */
    private final Map<String, List<JsonObject>> cubeesOwned = new HashMap<>();
    private final Map<String, TreeMap<Integer, Integer>> cubeesActive = new HashMap<>();
    private final Map<Integer, JsonObject> auctionOpen = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> auctionClosed = new HashMap<>();
    /** Friend rows by unordered pair "a|b" (smaller uuid first). */
    private final Map<String, JsonObject> friends = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> teams = new LinkedHashMap<>();
    /** Pins set from the site, each stamped with its revision. */
    private final List<JsonObject> pinChanges = new ArrayList<>();
    /** Story documents: kind → id → document, and per player: quest states and meta. */
    private final Map<String, Map<String, JsonElement>> story = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> storyQuests = new HashMap<>();
    private final Map<String, JsonObject> storyMeta = new HashMap<>();
    private long storyVersion = 1;
    private int nextId = 1;

    private SurvieApiServer(HttpServer http, String key) {
        this.http = http;
        this.key = key;
    }

    /** Starts the API on 127.0.0.1 with an ephemeral port; requests must carry this key. */
    public static SurvieApiServer start(String key) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            SurvieApiServer api = new SurvieApiServer(http, key);
            http.createContext("/", api::handle);
            // The dispatcher thread takes the daemon flag of the thread that starts it, so starting
            // from a daemon thread keeps the API from holding the JVM open at exit.
            Thread t = new Thread(http::start, "survie-api-server");
            t.setDaemon(true);
            t.start();
            t.join();
            return api;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Survie API stand-in not started", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String key() { return key; }

    public void stop() { http.stop(0); }

    /**
     * Writes config/survie-api.properties under the server directory, pointing at this API; the
     * other settings already in the file (such as map.dims) are kept.
     */
    public static void writeConfig(Path serverDir, SurvieApiServer api) {
        try {
            Path f = serverDir.resolve("config").resolve("survie-api.properties");
            Files.createDirectories(f.getParent());
            StringBuilder kept = new StringBuilder();
            if (Files.exists(f)) {
                for (String line : Files.readAllLines(f)) {
                    if (!line.startsWith("api.url=") && !line.startsWith("api.key=")) kept.append(line).append('\n');
                }
            }
            Files.writeString(f, "api.url=http://127.0.0.1:" + api.port() + "\napi.key=" + api.key() + "\n" + kept);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            if (!key.equals(ex.getRequestHeaders().getFirst("X-Plugin-Key"))) {
                r = error(401, "bad key");
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
                List<String> seg = new ArrayList<>();
                for (String s : ex.getRequestURI().getRawPath().split("/"))
                    if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                Map<String, String> q = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                if (raw != null) for (String p : raw.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
                synchronized (this) {
                    r = route(ex.getRequestMethod(), seg, "/" + String.join("/", seg), q, body);
                }
            }
        } catch (RuntimeException e) {
            r = error(400, String.valueOf(e));
        }
        byte[] out = GSON.toJson(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String m, List<String> seg, String path, Map<String, String> q, JsonElement body) {
        if (seg.isEmpty()) return error(404, "no route");
        switch (seg.get(0)) {
            case "story": return story(m, seg, q, body);
            case "cubees": return cubees(m, seg, body);
            case "auction": return auction(m, seg, body);
            case "social": return social(m, seg, body);
            default: break;
        }
        switch (m + " " + path) {
            case "GET /quests/pins/changes": {
                long since = Long.parseLong(q.getOrDefault("since", "0"));
                JsonArray rows = new JsonArray();
                for (JsonObject c : pinChanges) if (c.get("rev").getAsLong() > since) rows.add(c.deepCopy());
                return ok(obj("rev", pinChanges.size(), "rows", rows));
            }
            case "POST /quests/pins/changes": {
                // A pin list set from the site: kept in the pins table and offered to the game.
                JsonObject row = body.getAsJsonObject().deepCopy();
                upsert("/quests/pins", List.of(row));
                row.addProperty("rev", pinChanges.size() + 1);
                pinChanges.add(row);
                return ok(obj("rev", pinChanges.size()));
            }
            case "GET /quests/progress": {
                if (!q.containsKey("keys")) break;
                List<String> keys = List.of(q.get("keys").split(","));
                JsonArray out = new JsonArray();
                for (JsonObject r : table("/quests/progress").values())
                    if (keys.contains(r.get("periodKey").getAsString())) out.add(r.deepCopy());
                return ok(out);
            }
            case "PUT /jobs/talents": {
                // A talent row for a job never played starts that job at 0 xp.
                List<JsonObject> rows = rows("/jobs", body);
                for (JsonObject r : rows)
                    if (!table("/jobs").containsKey(rowKey(TABLES.get("/jobs"), r))) r.addProperty("xp", 0);
                return ok(obj("count", upsert("/jobs", rows)));
            }
            case "POST /map/files": {
                JsonObject o = body.getAsJsonObject();
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement f : o.getAsJsonArray("files")) {
                    JsonObject r = f.getAsJsonObject().deepCopy();
                    r.add("dim", o.get("dim"));
                    rows.add(r);
                }
                return ok(obj("count", upsert("/map/files", rows)));
            }
            case "POST /map/waypoint/game", "POST /map/waypoint/site": {
                JsonObject r = body.getAsJsonObject().deepCopy();
                r.addProperty("from", seg.get(2));
                r.addProperty("at", System.currentTimeMillis());
                upsert("/map/waypoints", List.of(r));
                return ok(r);
            }
            case "POST /map/live": {
                docs.put(path, body);
                // Players the site follows closely, and waypoints the site set since wpSince.
                long since = body.getAsJsonObject().has("wpSince")
                        ? body.getAsJsonObject().get("wpSince").getAsLong() : 0;
                JsonArray wps = new JsonArray();
                for (JsonObject w : table("/map/waypoints").values())
                    if ("site".equals(w.get("from").getAsString()) && w.get("at").getAsLong() > since)
                        wps.add(w.deepCopy());
                return ok(obj("precise", precise(), "waypoints", wps));
            }
            case "POST /map/precise/pos":
                docs.put(path, body);
                return ok(obj("precise", precise()));
            case "POST /world/tempetes/sync":
                docs.put("/world/tempetes/actives", body);
                return ok(obj("zones", list("/world/tempetes/zones")));
            default: break;
        }
        return generic(m, seg, path, body);
    }

    /** Tables, feeds, documents and queues. */
    private Reply generic(String m, List<String> seg, String path, JsonElement body) {
        String feed = FEEDS.get(path);
        if (feed != null && (m.equals("PUT") || m.equals("POST")))
            return ok(obj("count", upsert(feed, rows(feed, body))));
        if (TABLES.containsKey(path)) {
            if (m.equals("GET")) return ok(list(path));
            if (m.equals("PUT") || m.equals("POST")) return ok(obj("count", upsert(path, rows(path, body))));
        }
        // One row of a single-key table: /loot/tables/{id}, /map/precise/{uuid}, ...
        String parent = path.substring(0, path.lastIndexOf('/'));
        List<String> keys = TABLES.get(parent);
        if (keys != null && keys.size() == 1) {
            String k = seg.get(seg.size() - 1);
            Map<String, JsonObject> t = table(parent);
            switch (m) {
                case "GET": return t.containsKey(k) ? ok(t.get(k)) : error(404, "no such row");
                case "PUT": {
                    JsonObject r = body.getAsJsonObject().deepCopy();
                    r.addProperty(keys.get(0), k);
                    upsert(parent, List.of(r));
                    return ok(t.get(k));
                }
                case "DELETE": return t.remove(k) != null ? ok(obj("deleted", k)) : error(404, "no such row");
                default: break;
            }
        }
        if (DOCS.contains(path)) {
            switch (m) {
                case "GET": return ok(docs.getOrDefault(path, new JsonObject()));
                case "PUT", "POST": docs.put(path, body); return ok(body);
                case "DELETE": return docs.remove(path) != null ? ok(obj("deleted", path)) : error(404, "no such document");
                default: break;
            }
        }
        if (QUEUES.contains(path)) {
            List<JsonElement> queue = queues.computeIfAbsent(path, k -> new ArrayList<>());
            if (m.equals("GET")) {
                JsonArray out = new JsonArray();
                queue.forEach(out::add);
                queue.clear();
                return ok(out);
            }
            if (m.equals("POST")) {
                if (body.isJsonArray()) body.getAsJsonArray().forEach(queue::add);
                else queue.add(body);
                return ok(obj("pending", queue.size()));
            }
        }
        return error(404, "no route " + m + " " + path);
    }

    // --- Cubees: /cubees/{uuid}[/instances[/{id}[/enchants|/rarity]] | /active/{slot}] ---

    private Reply cubees(String m, List<String> seg, JsonElement body) {
        if (seg.size() < 2) return error(404, "no route");
        String who = seg.get(1);
        List<JsonObject> owned = cubeesOwned.computeIfAbsent(who, k -> new ArrayList<>());
        TreeMap<Integer, Integer> active = cubeesActive.computeIfAbsent(who, k -> new TreeMap<>());
        String sub = seg.size() > 2 ? seg.get(2) : "";
        if (seg.size() == 2 && m.equals("GET")) {
            JsonArray own = new JsonArray(), act = new JsonArray();
            owned.forEach(i -> own.add(i.deepCopy()));
            active.forEach((slot, id) -> act.add(obj("slot", slot, "instanceId", id)));
            return ok(obj("owned", own, "active", act));
        }
        if (sub.equals("instances") && seg.size() == 3 && m.equals("POST")) {
            JsonObject b = body.getAsJsonObject();
            JsonObject inst = obj("id", nextId++, "cubeeId", b.get("cubee_id").getAsString(),
                    "rarity", b.has("rarity") ? b.get("rarity").getAsString() : "common",
                    "stats", new JsonObject(), "enchants", new JsonArray());
            owned.add(0, inst);
            return ok(inst);
        }
        if (sub.equals("instances") && seg.size() >= 4) {
            int id = Integer.parseInt(seg.get(3));
            JsonObject inst = null;
            for (JsonObject i : owned) if (i.get("id").getAsInt() == id) inst = i;
            if (inst == null) return error(404, "no such instance");
            if (seg.size() == 4 && m.equals("DELETE")) {
                owned.remove(inst);
                active.values().removeIf(v -> v == id);
                return ok(inst);
            }
            if (seg.size() == 5 && m.equals("PUT") && seg.get(4).equals("enchants")) {
                inst.add("enchants", body.getAsJsonObject().getAsJsonArray("enchants").deepCopy());
                return ok(inst);
            }
            if (seg.size() == 5 && m.equals("PUT") && seg.get(4).equals("rarity")) {
                inst.add("rarity", body.getAsJsonObject().get("rarity"));
                return ok(inst);
            }
        }
        if (sub.equals("active") && seg.size() == 4) {
            int slot = Integer.parseInt(seg.get(3));
            if (m.equals("PUT")) {
                int id = body.getAsJsonObject().get("instance_id").getAsInt();
                if (owned.stream().noneMatch(i -> i.get("id").getAsInt() == id))
                    return error(404, "no such instance");
                // A Cubee serves in one slot only: equipping it elsewhere frees its old slot.
                active.values().removeIf(v -> v == id);
                active.put(slot, id);
                return ok(obj("slot", slot, "instanceId", id));
            }
            if (m.equals("DELETE")) {
                Integer was = active.remove(slot);
                return was != null ? ok(obj("slot", slot, "instanceId", was)) : error(404, "slot empty");
            }
        }
        return error(404, "no route");
    }

    // --- Auction house: /auction, /auction/{id}/close ---

    private Reply auction(String m, List<String> seg, JsonElement body) {
        if (seg.size() == 1 && m.equals("GET")) {
            JsonArray out = new JsonArray();
            auctionOpen.values().forEach(l -> out.add(l.deepCopy()));
            return ok(out);
        }
        if (seg.size() == 1 && m.equals("POST")) {
            JsonObject l = body.getAsJsonObject().deepCopy();
            l.addProperty("id", nextId++);
            l.addProperty("createdAt", System.currentTimeMillis());
            auctionOpen.put(l.get("id").getAsInt(), l);
            return ok(l);
        }
        if (seg.size() == 3 && seg.get(2).equals("close") && m.equals("POST")) {
            int id = Integer.parseInt(seg.get(1));
            if (auctionClosed.containsKey(id)) return error(409, "already closed");
            JsonObject l = auctionOpen.remove(id);
            if (l == null) return error(404, "no such listing");
            body.getAsJsonObject().entrySet().forEach(e -> l.add(e.getKey(), e.getValue()));
            l.addProperty("closedAt", System.currentTimeMillis());
            auctionClosed.put(id, l);
            return ok(l);
        }
        return error(404, "no route");
    }

    // --- Social: /social/state, /social/friends[/delete], /social/teams[/{id}[/members/{uuid}]] ---

    private Reply social(String m, List<String> seg, JsonElement body) {
        String path = String.join("/", seg);
        if (path.equals("social/state") && m.equals("GET")) {
            JsonArray f = new JsonArray(), t = new JsonArray();
            friends.values().forEach(r -> f.add(r.deepCopy()));
            teams.values().forEach(r -> t.add(r.deepCopy()));
            return ok(obj("friends", f, "teams", t));
        }
        if (path.equals("social/friends") && m.equals("PUT")) {
            JsonObject r = body.getAsJsonObject().deepCopy();
            friends.put(pair(r), r);
            return ok(r);
        }
        if (path.equals("social/friends/delete") && m.equals("POST")) {
            JsonObject r = friends.remove(pair(body.getAsJsonObject()));
            return r != null ? ok(r) : error(404, "no such friendship");
        }
        if (path.equals("social/teams") && m.equals("POST")) {
            JsonObject b = body.getAsJsonObject();
            JsonArray members = new JsonArray();
            members.add(obj("uuid", b.get("owner").getAsString(), "role", "owner"));
            JsonObject t = obj("id", nextId++, "name", b.get("name").getAsString(),
                    "owner", b.get("owner").getAsString(), "members", members);
            teams.put(t.get("id").getAsInt(), t);
            return ok(t);
        }
        if (seg.size() >= 3 && seg.get(1).equals("teams")) {
            JsonObject t = teams.get(Integer.parseInt(seg.get(2)));
            if (t == null) return error(404, "no such team");
            if (seg.size() == 3 && m.equals("DELETE")) return ok(teams.remove(t.get("id").getAsInt()));
            if (seg.size() == 5 && seg.get(3).equals("members")) {
                String u = seg.get(4);
                JsonArray members = t.getAsJsonArray("members");
                JsonElement had = null;
                for (JsonElement e : members) if (e.getAsJsonObject().get("uuid").getAsString().equals(u)) had = e;
                if (m.equals("DELETE")) {
                    if (had == null) return error(404, "not a member");
                    members.remove(had);
                    return ok(t);
                }
                if (m.equals("PUT")) {
                    if (had != null) members.remove(had);
                    String role = body.isJsonObject() && body.getAsJsonObject().has("role")
                            ? body.getAsJsonObject().get("role").getAsString() : "member";
                    members.add(obj("uuid", u, "role", role));
                    return ok(t);
                }
            }
        }
        return error(404, "no route");
    }

    private static String pair(JsonObject r) {
        String a = r.get("a").getAsString(), b = r.get("b").getAsString();
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    // --- Story: /story/version, /story/bundle, /story/players/{uuid}[/quests/{id}|/meta], /story/{kind}/{id} ---

    private Reply story(String m, List<String> seg, Map<String, String> q, JsonElement body) {
        if (seg.size() == 2 && m.equals("GET") && seg.get(1).equals("version"))
            return ok(obj("version", storyVersion));
        if (seg.size() == 2 && m.equals("GET") && seg.get(1).equals("bundle")) {
            JsonObject b = obj("version", storyVersion);
            story.forEach((kind, byId) -> {
                JsonArray arr = new JsonArray();
                byId.values().forEach(d -> arr.add(d.deepCopy()));
                b.add(kind, arr);
            });
            return ok(b);
        }
        if (seg.size() >= 3 && seg.get(1).equals("players")) {
            String u = seg.get(2);
            Map<String, JsonObject> quests = storyQuests.computeIfAbsent(u, k -> new LinkedHashMap<>());
            if (seg.size() == 3 && m.equals("GET")) {
                JsonObject out = storyMeta.getOrDefault(u, new JsonObject()).deepCopy();
                if (!out.has("flags")) out.add("flags", new JsonObject());
                JsonArray arr = new JsonArray();
                quests.forEach((id, st) -> {
                    JsonObject o = st.deepCopy();
                    o.addProperty("questId", id);
                    arr.add(o);
                });
                out.add("quests", arr);
                return ok(out);
            }
            if (seg.size() == 3 && m.equals("DELETE")) {
                int n = quests.size();
                storyQuests.remove(u);
                storyMeta.remove(u);
                return ok(obj("deleted", n));
            }
            if (seg.size() == 4 && seg.get(3).equals("meta") && m.equals("PUT")) {
                storyMeta.put(u, body.getAsJsonObject());
                return ok(body);
            }
            if (seg.size() == 5 && seg.get(3).equals("quests")) {
                if (m.equals("PUT")) {
                    quests.put(seg.get(4), body.getAsJsonObject());
                    return ok(body);
                }
                if (m.equals("DELETE")) return ok(obj("deleted", quests.remove(seg.get(4)) != null));
            }
            return error(404, "no route");
        }
        if (seg.size() == 3) {
            Map<String, JsonElement> byId = story.computeIfAbsent(seg.get(1), k -> new LinkedHashMap<>());
            if (m.equals("PUT")) {
                byId.put(seg.get(2), body);
                storyVersion++;
                return ok(obj("version", storyVersion));
            }
            if (m.equals("DELETE")) {
                if (byId.remove(seg.get(2)) == null) return error(404, "no such document");
                storyVersion++;
                return ok(obj("version", storyVersion));
            }
            if (m.equals("GET"))
                return byId.containsKey(seg.get(2)) ? ok(byId.get(seg.get(2))) : error(404, "no such document");
        }
        return error(404, "no route");
    }

    // --- tables ---

    private Map<String, JsonObject> table(String path) {
        return tables.computeIfAbsent(path, k -> new LinkedHashMap<>());
    }

    private JsonArray list(String path) {
        JsonArray out = new JsonArray();
        table(path).values().forEach(r -> out.add(r.deepCopy()));
        return out;
    }

    private JsonArray precise() {
        JsonArray out = new JsonArray();
        table("/map/precise").keySet().forEach(out::add);
        return out;
    }

    /**
     * The rows a write carries: a bare array, the first array field of an object ({"jobs": [...]}),
     * or the object itself when it carries the table's key fields (one row).
     */
    private static List<JsonObject> rows(String table, JsonElement body) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement arr = body;
        if (body.isJsonObject()) {
            JsonObject o = body.getAsJsonObject();
            if (rowKey(TABLES.get(table), o) != null) return List.of(o.deepCopy());
            arr = o.entrySet().stream().map(Map.Entry::getValue).filter(JsonElement::isJsonArray)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no rows in body"));
        }
        for (JsonElement e : arr.getAsJsonArray()) out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    /** Merges each row into the one with the same key; a row without its key fields is refused. */
    private int upsert(String table, List<JsonObject> rows) {
        List<String> keys = TABLES.get(table);
        for (JsonObject r : rows)
            if (rowKey(keys, r) == null) throw new IllegalArgumentException("row without " + keys + ": " + r);
        Map<String, JsonObject> t = table(table);
        for (JsonObject r : rows) {
            JsonObject cur = t.computeIfAbsent(rowKey(keys, r), k -> new JsonObject());
            r.entrySet().forEach(e -> cur.add(e.getKey(), e.getValue()));
        }
        return rows.size();
    }

    private static String rowKey(List<String> keys, JsonObject r) {
        StringBuilder k = new StringBuilder();
        for (String f : keys) {
            if (!r.has(f) || !r.get(f).isJsonPrimitive()) return null;
            k.append(k.isEmpty() ? "" : "|").append(r.get(f).getAsString());
        }
        return k.toString();
    }

    // --- JSON helpers ---

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static Reply ok(JsonElement body) { return new Reply(200, body); }

    private static Reply error(int status, String message) { return new Reply(status, obj("error", message)); }
}
