/*
 * Player housing of the quarter. The homes are kept in the world file dornetor_logements.json, one
 * entry a home: its id, an optional name, its dimension, its door and its owner (a UUID, absent
 * while the home is free). assign gives a player a free home drawn at random, unless the player
 * already has one; release frees a player's homes. The file is read once per server and written
 * whole after each change.
 */
package com.dornetor.mod.housing;

import com.dornetor.mod.world.WindowPortals;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Les logements du quartier et leurs occupants. */
public final class Logements {
    private Logements() {}

    private static final String FILE = "dornetor_logements.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Un logement : porte {x, y, z} dans la dimension {@code dim} ; {@code owner} nul = libre. */
    public static final class Home {
        public String id;
        public String name;
        public String dim;
        public int[] door;
        public String owner;

        BlockPos doorPos() {
            return door == null || door.length < 3 ? null : new BlockPos(door[0], door[1], door[2]);
        }
    }

    /** Logements lus pour ce serveur (relus quand le serveur change). */
    private static List<Home> homes = new ArrayList<>();
    private static MinecraftServer loadedFor;

    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }

    private static List<Home> homes(MinecraftServer s) {
        if (loadedFor == s) return homes;
        loadedFor = s;
        homes = new ArrayList<>();
        try {
            if (Files.exists(file(s))) {
                List<Home> l = GSON.fromJson(Files.readString(file(s), StandardCharsets.UTF_8),
                        new TypeToken<List<Home>>() {}.getType());
                if (l != null) homes = new ArrayList<>(l);
            }
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Logements] lecture de {} impossible", FILE, ex);
        }
        return homes;
    }

    private static void save(MinecraftServer s) {
        try {
            Files.writeString(file(s), GSON.toJson(homes(s)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Logements] \u00e9criture de {} impossible", FILE, ex);
        }
    }

    /** Le logement du joueur, ou null. */
    public static Home of(ServerPlayer p) {
        String me = p.getUUID().toString();
        for (Home h : homes(p.getServer())) if (me.equals(h.owner)) return h;
        return null;
    }

    /**
     * Donne au joueur un logement libre tiré au hasard ; s'il en a déjà un, il le garde.
     * Null quand aucun n'est libre.
     */
    public static Home assign(ServerPlayer p) {
        Home h = of(p);
        if (h != null) return h;
        List<Home> free = new ArrayList<>();
        for (Home x : homes(p.getServer())) if (x.owner == null && x.doorPos() != null && x.dim != null) free.add(x);
        if (free.isEmpty()) return null;
        h = free.get(p.getRandom().nextInt(free.size()));
        h.owner = p.getUUID().toString();
        save(p.getServer());
        // The home marker is part of the world markers: sent again so it shows at once.
        WindowPortals.sendMarkers(p);
        return h;
    }

    /** Libellé du logement : son nom (ou son numéro) et la porte. */
    public static String describe(Home h) {
        if (h == null) return "";
        String name = h.name == null || h.name.isBlank() ? "logement " + h.id : h.name;
        BlockPos d = h.doorPos();
        return d == null ? name : name + " (porte en " + d.getX() + " " + d.getY() + " " + d.getZ() + ")";
    }

    /** Porte du logement du joueur, ou null s'il n'en a pas. */
    public static BlockPos doorOf(ServerPlayer p) {
        Home h = of(p);
        return h == null ? null : h.doorPos();
    }

    /** Dimension du logement (ex. « foxdeathmod:quartier2 »), ou null. */
    public static String dimOf(ServerPlayer p) {
        Home h = of(p);
        return h == null ? null : h.dim;
    }

    /** Libère les logements du joueur ; renvoie leur nombre. */
    public static int release(MinecraftServer s, UUID id) {
        String who = id.toString();
        int n = 0;
        for (Home h : homes(s)) if (who.equals(h.owner)) { h.owner = null; n++; }
        if (n > 0) save(s);
        return n;
    }

    public static int release(ServerPlayer p) {
        return release(p.getServer(), p.getUUID());
    }
}
