/*
 * Loads a dungeon theme from the JSON resource dungeon/<key>.json in the foxdeathmod namespace and
 * caches it per key. get goes through a shared concurrent cache plus a set of keys that failed to
 * load. load parses rooms and props, then lets handRooms swap in the hand-made rooms read from a
 * world file. It then offers the result to Projets.publishedTheme, which may return a replacement.
 * clearCache empties both the cache and the failure set, so it must run before edited files or
 * projects are read again. The nested records carry the parsed data, and RoomDef and PropDef build
 * their template paths from the theme key.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.dungeon.atelier.Projets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Un thème de donjon lu depuis data/foxdeathmod/dungeon/&lt;theme&gt;.json :
 * chaque partie, son type, son poids, sa taille et ses portes (côté,
 * position, niveau).
 */
public record DungeonTheme(
        String key,
        String title,
        String seal,
        List<RoomDef> rooms,
        List<PropDef> props,
        // Les salles d'origine remplacées par une salle faite main
        List<RoomDef> replaced,
        Extra extra
) {

    /**
     * Les extras d'un projet publié : portes, salles préfabriquées,
     * réglages, familles de salles et leurs poids.
     */
    public record Extra(String projet, List<DoorDesign> doors,
                        List<Prefab> prefabs, Settings settings,
                        Map<String, String> famille,
                        Map<String, Integer> famillePoids) {
        // Constructeur sans famille ni poids de famille
        public Extra(String projet, List<DoorDesign> doors, List<Prefab> prefabs, Settings settings) {
            // Fills in empty immutable maps, so callers that only have doors, prefabs and settings
            // never leave the family maps null.
            this(projet, doors, prefabs, settings, Map.of(), Map.of());
        }
    }

    /** Réglages de contenu : mobs, coffres, barils, préfabriqués. */
    public record Settings(List<MobEntry> mobs,
                           int min, int max, int corridorPct, int elitePct,
                           String chest, String barrel, String epic,
                           int chestMin, int chestMax,   // loot d'un coffre
                           int barrelMin, int barrelMax, // loot d'un baril
                           int chestTotal,               // plafond de coffres
                           int prefabMin, int prefabMax, // salles préfabriquées
                           int secretPct) {}             // chance d'une porte secrète

    /**
     * A mob type with its weight, as held in the list Settings.mobs.
     */
    public record MobEntry(String type, int weight) {}

    /** Un battant de porte tiré d'un projet : gabarit, taille, axe et
     *  fenêtre de la porte (a0, y0, w, h). */
    public record DoorDesign(String id, ResourceLocation tpl, int sx, int sy, int sz,
                             char axis, int a0, int y0, int w, int h, int weight) {}

    /** Une salle préfabriquée d'un projet. */
    public record Prefab(String id, ResourceLocation tpl, int sx, int sy, int sz,
                         int weight, boolean floor) {}

    /**
     * Une partie (room) du JSON. Annotations des salles faites main :
     *   chests : [[x,y,z], ...] en coordonnées de la salle
     *   mobs   : [[x,y,z,poids], ...]
     */
    public record RoomDef(String id, String title, String kind,
                          int weight, int sx, int sy, int sz, boolean openSky,
                          List<Door> doors, boolean required,
                          boolean hand, List<int[]> chests, List<int[]> mobs,
                          // gabarit explicite ; null = chemin par défaut du thème
                          ResourceLocation tpl,
                          // barils et événements, annotés comme les coffres/mobs
                          List<int[]> barrels, Settings cfg, List<int[]> events) {

        /**
         * Form used by the theme JSON loader: not hand-made, empty annotation lists, and a null
         * cfg. It also leaves tpl null, so template() falls back to the theme path.
         */
        public RoomDef(String id, String title, String kind, int weight,
                       int sx, int sy, int sz, boolean openSky,
                       List<Door> doors, boolean required) {
            this(id, title, kind, weight, sx, sy, sz, openSky, doors, required,
                    false, List.of(), List.of(), null, List.of(), null, List.of());
        }

        /**
         * Form used by handRooms: chests and mobs are given, but there is no explicit template, no
         * barrels, no events and no settings.
         */
        public RoomDef(String id, String title, String kind, int weight,
                       int sx, int sy, int sz, boolean openSky,
                       List<Door> doors, boolean required,
                       boolean hand, List<int[]> chests, List<int[]> mobs) {
            this(id, title, kind, weight, sx, sy, sz, openSky, doors, required,
                    hand, chests, mobs, null, List.of(), null, List.of());
        }

        /** Le gabarit de la salle : tpl s'il est donné, sinon
         *  dungeon/&lt;theme&gt;/&lt;id&gt;. */
        public ResourceLocation template(String theme) {
            // Example: theme "crypt", id "hall", tpl null gives foxdeathmod:dungeon/crypt/hall; a
            // non-null tpl is returned as is, whatever the theme.
            return tpl != null ? tpl
                    : ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "dungeon/" + theme + "/" + id);
        }
    }

    /**
     * side is the wall the door sits on, pos its offset along that wall, y its height. w and h
     * give the opening size, and secret marks a hidden door.
     */
    public record Door(Direction side, int pos, int y, boolean surface,
                       int w, int h, boolean secret) {
        public Door(Direction side, int pos, int y, boolean surface) {
            // Defaults to a 3 by 4 opening that is not secret; both JSON loaders only use this
            // form, so every loaded door is 3 wide and 4 high.
            this(side, pos, y, surface, 3, 4, false);
        }

        public Door(Direction side, int pos, int y, boolean surface, int w, int h) {
            this(side, pos, y, surface, w, h, false);
        }
    }

    public record PropDef(String id, int sx, int sy, int sz, int weight) {
        /**
         * Props have no template override: the path is always foxdeathmod:prop/<theme>/<id>.
         */
        public ResourceLocation template(String theme) {
            return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "prop/" + theme + "/" + id);
        }
    }

    /**
     * The listed theme keys; get accepts any key, so this list does not limit what can be loaded.
     */
    public static final List<String> KEYS = List.of(
            "crypt", "mine", "temple", "fort", "crystal",
            "ruines", "arbre", "manoir", "catacombes");

    /**
     * computeIfAbsent on a ConcurrentHashMap stores nothing when load returns null, which is why
     * failures are tracked apart in MISSING.
     */
    private static final Map<String, DungeonTheme> CACHE = new ConcurrentHashMap<>();

    /**
     * Both must be cleared together; clearing only CACHE would leave keys that once failed blocked
     * for good.
     */
    public static void clearCache() {
        CACHE.clear();
        MISSING.clear();
    }

    /** Clés déjà introuvables ou illisibles : le JSON n'est pas relu à
     *  chaque appel. */
    private static final java.util.Set<String> MISSING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static DungeonTheme get(MinecraftServer server, String key) {
        // A null key returns at once, since ConcurrentHashMap rejects null keys; known failures
        // skip the resource lookup.
        if (key == null || MISSING.contains(key)) return null;
        // load runs at most once per key while the entry stays cached.
        DungeonTheme t = CACHE.computeIfAbsent(key, k -> load(server, k));
        if (t == null) MISSING.add(key);
        return t;
    }

    /** Le thème sans la passe des projets publiés. */
    public static DungeonTheme original(MinecraftServer server, String key) {
        // Bypasses the cache and re-reads on every call. Hand-made rooms are still merged, but
        // Projets is never asked, so a house key with no JSON gives null here.
        return load(server, key, false);
    }

    private static DungeonTheme load(MinecraftServer server, String key) {
        return load(server, key, true);
    }

    /**
     * withProject decides whether Projets may supply or replace the theme. Any exception
     * (malformed JSON, missing field, wrong type) is logged and turns into null.
     */
    private static DungeonTheme load(MinecraftServer server, String key, boolean withProject) {
        try {
            Optional<Resource> res = server.getResourceManager().getResource(
                    ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                            "dungeon/" + key + ".json"));
            // With no resource, the only way to get a theme is the published one for a house key.
            if (res.isEmpty()) {
                // Sans JSON, une clé de maison prend son thème publié
                return withProject && Projets.isMaisonKey(key)
                        ? Projets.publishedTheme(server, key, null) : null;
            }
            JsonObject o;
            // try-with-resources closes the resource stream; the file is decoded as UTF-8.
            try (InputStreamReader in = new InputStreamReader(res.get().open(),
                    StandardCharsets.UTF_8)) {
                o = JsonParser.parseReader(in).getAsJsonObject();
            }

            List<RoomDef> rooms = new ArrayList<>();
            // "rooms", and in each room "size", "doors", "id", "title", "kind" and "weight", are
            // required; one missing entry throws and the whole theme fails.
            for (JsonElement el : o.getAsJsonArray("rooms")) {
                JsonObject r = el.getAsJsonObject();
                JsonArray size = r.getAsJsonArray("size");
                List<Door> doors = new ArrayList<>();
                for (JsonElement de : r.getAsJsonArray("doors")) {
                    JsonObject d = de.getAsJsonObject();
                    doors.add(new Door(
                            side(d.get("side").getAsString()),
                            d.get("pos").getAsInt(),
                            d.get("y").getAsInt(),
                            "surface".equals(d.get("level").getAsString())));
                }
                String id = r.get("id").getAsString();
                // Au fort, la salle du capitaine et la tour sont toujours requises
                boolean required = key.equals("fort")
                        && (id.equals("salle_capitaine") || id.equals("tour"))
                        || (r.has("required") && r.get("required").getAsBoolean());
                rooms.add(new RoomDef(id,
                        r.get("title").getAsString(), r.get("kind").getAsString(),
                        r.get("weight").getAsInt(),
                        size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt(),
                        r.has("open_sky") && r.get("open_sky").getAsBoolean(),
                        doors, required));
            }

            List<PropDef> props = new ArrayList<>();
            // "props" is optional, and a prop without a weight counts as weight 1.
            if (o.has("props")) for (JsonElement el : o.getAsJsonArray("props")) {
                JsonObject p = el.getAsJsonObject();
                JsonArray s = p.getAsJsonArray("size");
                props.add(new PropDef(p.get("id").getAsString(),
                        s.get(0).getAsInt(), s.get(1).getAsInt(), s.get(2).getAsInt(),
                        p.has("weight") ? p.get("weight").getAsInt() : 1));
            }

            // Les salles faites main du thème prennent la place des
            // originaux qu'elles désignent
            Set<String> repl = new HashSet<>();
            // handRooms fills repl as a side effect, so repl can only be read after this call.
            List<RoomDef> hand = handRooms(server, key, repl);
            // The replaced originals are kept in the theme's replaced list rather than dropped;
            // removeAll matches them by record equality.
            List<RoomDef> gone = rooms.stream()
                    .filter(r -> repl.contains(r.id())).toList();
            rooms.removeAll(gone);
            // Hand-made rooms come after the JSON rooms, so entrance() without a random source
            // still picks a JSON entrance first.
            rooms.addAll(hand);

            // The plain theme has no extras; extra stays null unless Projets supplies a theme.
            DungeonTheme orig = new DungeonTheme(key,
                    o.get("title").getAsString(), o.get("seal").getAsString(),
                    rooms, props, gone, null);
            // Un projet publié peut remplacer le thème ; sinon orig inchangé
            DungeonTheme made = withProject ? Projets.publishedTheme(server, key, orig) : null;
            // A null from Projets keeps the original; Projets never sees a theme when withProject
            // is false.
            return made != null ? made : orig;
        } catch (Exception e) {
            // Through get, this null also adds the key to MISSING until clearCache.
            LogUtils.getLogger().error("[Donjons] thème {} illisible", key, e);
            return null;
        }
    }

    /** Le fichier des salles faites main, à la racine du monde. */
    public static Path handFile(MinecraftServer server) {
        // One file at the world root holds the hand-made rooms of every theme; entries are told
        // apart by their "theme" field.
        return server.getWorldPath(LevelResource.ROOT).resolve("dornetor_salles.json");
    }

    /** Les salles faites main actives de ce thème. Une salle notée
     *  `remplace` ajoute l'id de l'original à `replaced`. */
    static List<RoomDef> handRooms(MinecraftServer server, String key, Set<String> replaced) {
        // With no file the result is empty. On an error the rooms read so far are still returned,
        // and replaced may already hold ids from them.
        List<RoomDef> out = new ArrayList<>();
        try {
            Path f = handFile(server);
            if (!Files.exists(f)) return out;
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("salles")) {
                JsonObject r = el.getAsJsonObject();
                // "theme", "id", "title", "kind", "weight", "size", "doors", "chests" and "mobs"
                // are required; "actif" is optional and a room without it counts as active.
                if (!key.equals(r.get("theme").getAsString())) continue;
                if (r.has("actif") && !r.get("actif").getAsBoolean()) continue;
                JsonArray size = r.getAsJsonArray("size");
                List<Door> doors = new ArrayList<>();
                for (JsonElement de : r.getAsJsonArray("doors")) {
                    JsonObject d = de.getAsJsonObject();
                    doors.add(new Door(side(d.get("side").getAsString()),
                            d.get("pos").getAsInt(), d.get("y").getAsInt(),
                            d.has("level") && "surface".equals(d.get("level").getAsString())));
                }
                // An empty "remplace" string replaces nothing.
                if (r.has("remplace") && !r.get("remplace").getAsString().isEmpty()) {
                    replaced.add(r.get("remplace").getAsString());
                }
                List<int[]> chests = new ArrayList<>();
                List<int[]> mobs = new ArrayList<>();
                for (JsonElement c : r.getAsJsonArray("chests")) {
                    JsonArray a = c.getAsJsonArray();
                    // Only the first three values are read (x, y, z); any extra values are
                    // ignored.
                    chests.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()});
                }
                for (JsonElement c : r.getAsJsonArray("mobs")) {
                    JsonArray a = c.getAsJsonArray();
                    // Mobs take four values: x, y, z, then the weight.
                    mobs.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt()});
                }
                // Hand-made rooms never have an open sky, are never required and are marked hand =
                // true.
                out.add(new RoomDef(r.get("id").getAsString(),
                        r.get("title").getAsString(), r.get("kind").getAsString(),
                        r.get("weight").getAsInt(),
                        size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt(),
                        false, doors, false, true, chests, mobs));
            }
        } catch (Exception e) {
            LogUtils.getLogger().error("[Donjons] salles faites main illisibles", e);
        }
        return out;
    }

    /**
     * Single-letter codes; "n", any unknown string or an empty one all give NORTH.
     */
    private static Direction side(String s) {
        return switch (s) {
            case "s" -> Direction.SOUTH;
            case "e" -> Direction.EAST;
            case "w" -> Direction.WEST;
            case "u" -> Direction.UP;
            case "d" -> Direction.DOWN;
            default  -> Direction.NORTH;
        };
    }

    /** Première partie d'entrée, sinon la première partie. */
    public RoomDef entrance() {
        // A linear scan for the first "entrance"; with an empty room list, rooms.get(0) throws.
        for (RoomDef r : rooms) if (r.kind().equals("entrance")) return r;
        return rooms.get(0);
    }

    /** Une partie d'entrée au hasard, sinon la première partie. */
    public RoomDef entrance(RandomSource rnd) {
        List<RoomDef> all = rooms.stream()
                .filter(r -> r.kind().equals("entrance")).toList();
        // A uniform pick: with two entrances, nextInt(2) chooses index 0 or 1; with none, the
        // first room is used.
        return all.isEmpty() ? rooms.get(0) : all.get(rnd.nextInt(all.size()));
    }

    public RoomDef byId(String id) {
        // Searches only the active rooms, not replaced, and returns the first match or null.
        for (RoomDef r : rooms) if (r.id().equals(id)) return r;
        return null;
    }
}
