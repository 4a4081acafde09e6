/*
 * Turns catalog NPC documents into definitions for the live NPC registry and resolves player-name
 * skins into signed texture data. Only NPCs whose server field matches this server are pushed.
 * Skins come from a lowercase-keyed cache that is persisted to a JSON file and refreshed in the
 * background. A finished fetch re-pushes the NPC on the server thread so the new skin appears.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.entity.npc.NpcRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** PNJ du serveur : pousse le catalogue dans NpcRegistry (côté mod) et
 * fournit les skins de joueur (Mojang, cache de 3 jours).
 */
public final class NpcService {
    /**
     * 3 × 24 × 3600 × 1000 = 259,200,000 ms, that is three days before a cached skin is fetched
     * again.
     */
    private static final long SKIN_TTL_MS = 3L * 24 * 3600 * 1000;

    private final StoryServer story;
    private final Path cacheFile;
    /**
     * Keys are lowercase player names; values hold value, signature and the fetch time in epoch
     * milliseconds.
     */
    private final Map<String, JsonObject> skinCache = new ConcurrentHashMap<>(); // pseudo → {value,signature,at}
    /**
     * Names with a fetch in flight, so repeated pushes start at most one request per name.
     */
    private final Set<String> fetching = ConcurrentHashMap.newKeySet();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public NpcService(StoryServer story) {
        this.story = story;
        // The cache file is read once here; later changes come only from fetches.
        this.cacheFile = story.server.getServerDirectory().resolve("config").resolve("npc-skins.json");
        loadCache();
    }

    /** Pousse TOUS les PNJ de ce serveur dans le registre vivant. */
    public void pushAll() {
        // Replaces the registry's whole set with this server's NPCs; NPCs of other servers are
        // left out.
        JsonArray arr = new JsonArray();
        for (JsonObject npc : story.catalog().npcs().values()) {
            JsonObject def = modDefinition(npc);
            if (def != null) arr.add(def);
        }
        NpcRegistry.sync(arr.toString());
    }

    /** Changement d'un PNJ (éditeur/import) : upsert dans l'univers local. */
    public void push(JsonObject npc) {
        JsonObject def = modDefinition(npc);
        if (def != null) NpcRegistry.upsert(def.toString());
    }

    /** Nom de monde → clé de dimension (overworld par défaut, nether/end selon le suffixe). */
    static String dimension(String world) {
        // Examples: null or blank gives overworld, "foxdeathmod:quartier2" is returned unchanged,
        // "world_nether" gives the_nether, "world_the_end" gives the_end, and any other name gives
        // overworld.
        if (world == null || world.isBlank()) return "minecraft:overworld";
        if (world.contains(":")) return world; // déjà une clé de dimension
        if (world.endsWith("_nether")) return "minecraft:the_nether";
        if (world.endsWith("_the_end")) return "minecraft:the_end";
        return "minecraft:overworld";
    }

    /** Définition que l'univers survie comprend, ou null si le PNJ appartient à un autre serveur du cluster. */
    private JsonObject modDefinition(JsonObject npc) {
        // Returns null for NPCs bound to another server, and callers then skip them.
        if (!story.serverId().equals(J.str(npc, "server"))) return null;
        JsonObject def = npc.deepCopy();
        // L'univers survie ne connaît que des dimensions : traduit le monde en clé de dimension.
        def.addProperty("dimension", dimension(J.str(npc, "world", "world")));
        JsonObject app = J.obj(npc, "appearance");
        // Appearance type defaults to player, so skin handling applies unless another type is set.
        if ("player".equals(J.str(app, "type", "player"))) {
            String name = J.str(app, "skin").trim();
            if (!name.isEmpty()) {
                JsonObject skin = skinCache.get(name.toLowerCase());
                // A stale cached skin is still applied now, while a fresh copy is fetched in the
                // background.
                if (skin != null) {
                    def.addProperty("skinValue", J.str(skin, "value"));
                    def.addProperty("skinSig", J.str(skin, "signature"));
                }
                // An entry with no fetch time counts as time 0 and so is always refetched.
                if (skin == null || System.currentTimeMillis() - J.num(skin, "at", 0.0) > SKIN_TTL_MS) {
                    fetchSkin(name, J.str(npc, "id"));
                }
            }
        }
        return def;
    }

    private void fetchSkin(String name, String npcId) {
        String key = name.toLowerCase();
        // set.add returns false when a fetch for this name is already running, which makes this
        // call a no-op.
        if (!fetching.add(key)) return;
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject skin = fetchFromMojang(name);
                // On failure nothing is cached, so the next push for this NPC retries.
                if (skin == null) return;
                skinCache.put(key, skin);
                saveCache();
                // Re-push on the server thread; the NPC is looked up by id again in case it was
                // deleted meanwhile.
                story.server.execute(() -> {
                    JsonObject npc = story.catalog().npc(npcId);
                    if (npc != null) push(npc);
                });
            } finally {
                // Always clears the in-flight mark, including after a failure or exception.
                fetching.remove(key);
            }
        });
    }

    /** Pseudo → UUID → propriétés signées → {value, signature}. Null si le pseudo n'existe pas. */
    private JsonObject fetchFromMojang(String name) {
        try {
            // Step one turns the name into a profile id; a non-200 reply such as an unknown name
            // ends here.
            String profile = httpGet("https://api.mojang.com/users/profiles/minecraft/" + name);
            if (profile == null) {
                StoryServer.LOG.warn("[Story] skin introuvable pour le pseudo « {} »", name);
                return null;
            }
            String uuid = JsonParser.parseString(profile).getAsJsonObject().get("id").getAsString();
            // unsigned=false asks for signed properties, so the textures entry carries a
            // signature.
            String session = httpGet("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid + "?unsigned=false");
            if (session == null) return null;
            // Only the textures property is kept, stamped with the current time for the TTL check.
            for (JsonElement e : JsonParser.parseString(session).getAsJsonObject().getAsJsonArray("properties")) {
                JsonObject prop = e.getAsJsonObject();
                if ("textures".equals(J.str(prop, "name"))) {
                    JsonObject skin = new JsonObject();
                    skin.addProperty("value", J.str(prop, "value"));
                    skin.addProperty("signature", J.str(prop, "signature"));
                    skin.addProperty("at", System.currentTimeMillis());
                    return skin;
                }
            }
            return null;
        } catch (Exception e) {
            StoryServer.LOG.warn("[Story] skin « {} » : {}", name, e.getMessage());
            return null;
        }
    }

    private String httpGet(String url) throws Exception {
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).header("User-Agent", "Elvania-Story/2").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 comes back as null instead of an exception.
        return res.statusCode() == 200 ? res.body() : null;
    }

    private void loadCache() {
        if (!Files.exists(cacheFile)) return;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(cacheFile, StandardCharsets.UTF_8)).getAsJsonObject();
            // Entries that are not JSON objects are skipped; an unreadable file only leaves the
            // cache empty.
            for (var e : o.entrySet()) if (e.getValue().isJsonObject()) skinCache.put(e.getKey(), e.getValue().getAsJsonObject());
        } catch (Exception e) {
            StoryServer.LOG.warn("[Story] cache de skins illisible : {}", e.getMessage());
        }
    }

    /**
     * Synchronized because fetches for different names can finish on separate threads; each call
     * rewrites the whole file from the current map.
     */
    private synchronized void saveCache() {
        JsonObject o = new JsonObject();
        skinCache.forEach(o::add);
        try {
            Files.writeString(cacheFile, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            StoryServer.LOG.warn("[Story] écriture du cache de skins : {}", e.getMessage());
        }
    }
}
