/*
 * Keeps three world-saved registries of ship docks in static maps. Each map is loaded lazily from
 * its own JSON file in the world folder the first time a server asks for it, and is loaded again
 * whenever a different server instance asks. The position sets drive radius searches that load
 * chunks and drop positions where no dock block entity remains. The kept map holds a removed
 * dock's serialized state under a dimension|x|y|z key, so that takeKept can hand it back once. The
 * owned map records each dock's captain, name, plan, size and sea state. Every change rewrites the
 * whole file, and changes of ownership schedule a single delayed marker resend for each affected
 * captain.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.server.Later;
import com.dornetor.mod.world.WindowPortals;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Les registres des postes d'amarrage, enregistrés avec le monde :
 *
 * <ul>
 *   <li>NOS POSTES — les positions des postes d'amarrage, par dimension ;</li>
 *   <li>LES POSTES GARDÉS — le contenu d'un poste retiré, rendu si un poste
 *       est reposé au même endroit ;</li>
 *   <li>LES POSTES DES CAPITAINES — qui possède quel poste, son nom, son
 *       bateau et son format.</li>
 * </ul>
 */
public final class DockRegistry {
    private DockRegistry() {}

    // ------------------------------------------------------------------
    //  Le registre des postes (dornetor_postes.json)
    // ------------------------------------------------------------------

    /** dimension -> positions (BlockPos.asLong) des postes de ce monde. */
    private static Map<String, Set<Long>> data;
    /**
     * The server the position map was loaded for; a different instance forces a fresh load, so one
     * world never reuses another world's positions.
     */
    private static MinecraftServer owner;

    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_postes.json");
    }

    /**
     * The field is assigned before parsing, so any exception (missing file, bad JSON, a value that
     * is not an array) leaves only the entries parsed so far, possibly none; an existing file that
     * fails to load is logged and copied aside before a later save can replace it.
     * LinkedHashSet keeps the file's order, so save writes positions back in the same order.
     */
    private static Map<String, Set<Long>> data(MinecraftServer s) {
        if (data == null || owner != s) {
            owner = s;
            data = new HashMap<>();
            try {
                JsonObject o = JsonParser.parseString(
                        Files.readString(file(s), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    Set<Long> set = new LinkedHashSet<>();
                    for (JsonElement v : e.getValue().getAsJsonArray()) {
                        set.add(v.getAsLong());
                    }
                    data.put(e.getKey(), set);
                }
            } catch (Exception e) {
                Path f = file(s);
                if (Files.exists(f)) {
                    System.out.println("[DorneTorMod/DockRegistry] lecture des postes : " + e);
                    try {
                        Files.copy(f, f.resolveSibling(f.getFileName() + ".illisible"),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception ignored) {}
                }
            }
        }
        return data;
    }

    /**
     * Writes the whole map as an object of dimension id to an array of longs, through a temporary
     * file moved over the old one. A failure is only printed, so the in-memory set keeps changes
     * the file lacks.
     */
    private static void save(MinecraftServer s) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Set<Long>> e : data(s).entrySet()) {
            JsonArray a = new JsonArray();
            for (long v : e.getValue()) a.add(v);
            o.add(e.getKey(), a);
        }
        try {
            Path f = file(s);
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e3) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            System.out.println("[DorneTorMod/DockRegistry] enregistrement : " + e);
        }
    }

    /** Un poste vient d'être posé. */
    public static void add(ServerLevel level, BlockPos pos) {
        // Set.add returns false for a position already registered, so a duplicate placement skips
        // the write; the key is the dimension id string, such as minecraft:overworld.
        if (data(level.getServer())
                .computeIfAbsent(level.dimension().location().toString(), k -> new LinkedHashSet<>())
                .add(pos.asLong())) {
            save(level.getServer());
        }
    }

    /** Le poste a été retiré. */
    public static void remove(ServerLevel level, BlockPos pos) {
        Set<Long> set = data(level.getServer()).get(level.dimension().location().toString());
        if (set != null && set.remove(pos.asLong())) {
            save(level.getServer());
        }
        // Runs even when the position was not in the set, so any captain entry for the spot is
        // always cleared.
        forgetOwner(level, pos);
    }

    /** Les postes connus dans un rayon autour d'un point, chargés à la demande. */
    public static List<ShipDockBlockEntity> around(ServerLevel level, double x, double z, double radius) {
        // Only the horizontal distance from the block centre counts and Y is ignored. For a dock
        // at x=10, z=-3 with centre 0,0 and radius 10: dx=10.5, dz=-2.5, 110.25+6.25=116.5 > 100,
        // so it is skipped.
        List<ShipDockBlockEntity> out = new ArrayList<>();
        Set<Long> set = data(level.getServer()).get(level.dimension().location().toString());
        if (set == null) return out;
        boolean dirty = false;
        // Iterates over a copy because entries are removed from the live set inside the loop.
        for (long v : List.copyOf(set)) {
            BlockPos p = BlockPos.of(v);
            double dx = p.getX() + 0.5 - x;
            double dz = p.getZ() + 0.5 - z;
            if (dx * dx + dz * dz > radius * radius) continue;
            // Forcing the chunk to load lets the lookup see the real block entity, rather than
            // treating an unloaded dock as gone and pruning it.
            level.getChunk(p); // charge le tronçon du poste
            if (level.getBlockEntity(p) instanceof ShipDockBlockEntity be) {
                out.add(be);
            } else {
                // Le poste n'existe plus : on l'oublie.
                set.remove(v);
                dirty = true;
                // Pruning also drops the captain entry, which may rewrite the captains file and
                // resend markers.
                forgetOwner(level, p);
            }
        }
        // One write after the loop covers every pruned position.
        if (dirty) save(level.getServer());
        return out;
    }

    // ------------------------------------------------------------------
    //  Les postes GARDÉS (dornetor_postes_gardes.json)
    // ------------------------------------------------------------------

    private static Map<String, JsonObject> kept;
    /**
     * Same role as owner, for the kept map.
     */
    private static MinecraftServer keptOwner;

    private static Path keptFile(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_postes_gardes.json");
    }

    /**
     * Builds a key such as minecraft:overworld|10|64|-3, shared by the kept and captain maps;
     * keptLines and owned() split it on | and expect exactly four parts.
     */
    private static String key(ServerLevel level, BlockPos pos) {
        return level.dimension().location() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
    }

    /**
     * Unlike data(), checks that the file exists and logs parse errors; values that are not
     * objects are skipped. Insertion order is kept, so keptLines lists docks in the order they
     * were kept.
     */
    private static Map<String, JsonObject> kept(MinecraftServer s) {
        if (kept == null || keptOwner != s) {
            keptOwner = s;
            kept = new LinkedHashMap<>();
            Path f = keptFile(s);
            if (Files.exists(f)) {
                try {
                    JsonObject o = JsonParser.parseString(
                            Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        if (e.getValue().isJsonObject()) kept.put(e.getKey(), e.getValue().getAsJsonObject());
                    }
                } catch (Exception e) {
                    System.out.println("[DorneTorMod/DockRegistry] lecture des postes gardés : " + e);
                }
            }
        }
        return kept;
    }

    private static void saveKept(MinecraftServer s) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonObject> e : kept(s).entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        // Écriture atomique : un fichier temporaire, puis déplacé à la place
        // de l'ancien.
        Path f = keptFile(s);
        // The temporary file sits beside the target, and the plain replacing move is the fallback
        // when the file system refuses an atomic move.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e3) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            System.out.println("[DorneTorMod/DockRegistry] enregistrement des postes gardés : " + e);
        }
    }

    /**
     * Le poste est retiré : on GARDE son contenu et son capitaine, pour le
     * rendre si un poste est reposé au même endroit.
     */
    public static void keep(ServerLevel level, BlockPos pos, ShipDockBlockEntity be) {
        // Snapshots the full block entity state as the base of the restored dock.
        CompoundTag t = be.saveWithoutMetadata(level.registryAccess());
        // L'état du panneau ouvert n'est pas gardé.
        t.remove("PanelUser");
        t.remove("PanelSide");
        t.remove("PanelAt");
        JsonObject o = new JsonObject();
        // With no owner the field is left out, so forgetKept can remove such an entry only when
        // called with null.
        if (be.owner != null) o.addProperty("owner", be.owner.toString());
        o.addProperty("name", be.ownerName == null ? "" : be.ownerName);
        if (be.plan != null) o.addProperty("plan", be.plan);
        // Removal time in milliseconds, used by keptLines to show the entry's age.
        o.addProperty("at", System.currentTimeMillis());
        // Stored as SNBT text and parsed back with TagParser in takeKept and keptShipLost.
        o.addProperty("nbt", t.toString());
        // A later removal at the same spot replaces any earlier kept entry.
        kept(level.getServer()).put(key(level, pos), o);
        saveKept(level.getServer());
        System.out.println("[DorneTorMod/Postes] poste retiré en " + pos.getX() + " " + pos.getY() + " "
                + pos.getZ() + " : gardé (" + (be.ownerName == null || be.ownerName.isEmpty()
                ? "sans capitaine" : be.ownerName) + ", " + be.plan
                + (be.ship != null ? ", navire en mer" : "") + ") — il revient si un poste est reposé ici");
    }

    /** Le contenu gardé, puis effacé — à la repose du poste. Null s'il n'y en a pas. */
    public static CompoundTag takeKept(ServerLevel level, BlockPos pos) {
        // The entry is removed and saved before parsing, so unreadable or missing nbt yields null
        // exactly once and the entry is gone for good.
        JsonObject o = kept(level.getServer()).remove(key(level, pos));
        if (o == null) return null;
        saveKept(level.getServer());
        try {
            return TagParser.parseTag(o.get("nbt").getAsString());
        } catch (Exception e) {
            System.out.println("[DorneTorMod/DockRegistry] poste gardé illisible en " + pos + " : " + e);
            return null;
        }
    }

    /** Le navire du poste gardé est perdu : il est retiré du contenu gardé,
     *  et la repose du poste reconstruira un navire. Faux si le poste gardé
     *  ne concerne pas ce navire. */
    static boolean keptShipLost(ServerLevel level, BlockPos pos, ShipEntity ship) {
        // Reads without removing; the entry is edited in place and stays kept.
        JsonObject o = kept(level.getServer()).get(key(level, pos));
        if (o == null) return false;
        try {
            CompoundTag t = TagParser.parseTag(o.get("nbt").getAsString());
            // Returns false when the kept dock has no ship or a different one, leaving the entry
            // untouched.
            if (!t.hasUUID("Ship") || !t.getUUID("Ship").equals(ship.getUUID())) return false;
            // Les canons à bord reviennent au stock du poste (64 au plus
            // par calibre).
            int[] stock = new int[3];
            int[] had = t.getIntArray("CannonStock");
            // Pads the stored array to three calibres. For example, had=[5] gives [5,0,0]; a ship
            // with two tier-1 cannons and one tier-3 then ends at [7,0,1], and a calibre already
            // at 64 stays at 64.
            for (int i = 0; i < 3; i++) stock[i] = i < had.length ? had[i] : 0;
            for (BlockState s : ship.blocks.values()) {
                int tier = ShipCannonBlock.tierOf(s);
                if (tier > 0) stock[tier - 1] = Math.min(64, stock[tier - 1] + 1);
            }
            // Dropping Ship unlinks the lost vessel, CannonsAboard is zeroed because those cannons
            // were moved into the stock, and Rebuild is what keptLines looks for.
            t.remove("Ship");
            t.putIntArray("CannonStock", stock);
            t.putIntArray("CannonsAboard", new int[3]);
            t.putBoolean("Rebuild", true);
            // o is the same object held in the map, so this updates the kept entry directly before
            // it is saved.
            o.addProperty("nbt", t.toString());
            saveKept(level.getServer());
            return true;
        } catch (Exception e) {
            // Any parse error reports false and leaves the stored text unchanged.
            return false;
        }
    }

    /**
     * Formats one line per kept dock. Key minecraft:overworld|10|64|-3 with at 150 minutes ago
     * gives 10 64 -3 (minecraft:overworld) · name · plan · il y a 2 h, since 150/60 is 2 in
     * integer division; under 120 minutes the age is shown in minutes. A key without four parts is
     * printed as it stands.
     */
    public static List<String> keptLines(MinecraftServer s) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonObject> e : kept(s).entrySet()) {
            JsonObject o = e.getValue();
            String[] p = e.getKey().split("\\|");
            // -1 marks an entry without a timestamp, which then gets no age suffix.
            long min = o.has("at") ? (now - o.get("at").getAsLong()) / 60000L : -1;
            out.add((p.length == 4 ? p[1] + " " + p[2] + " " + p[3] + " (" + p[0] + ")" : e.getKey())
                    + " · " + (o.has("name") && !o.get("name").getAsString().isEmpty()
                    ? o.get("name").getAsString() : "sans capitaine")
                    + " · " + (o.has("plan") ? o.get("plan").getAsString() : "sans plan")
                    + (o.has("nbt") && o.get("nbt").getAsString().contains("Rebuild") ? " · navire à reconstruire" : "")
                    + (min >= 0 ? " · il y a " + (min < 120 ? min + " min" : (min / 60) + " h") : ""));
        }
        return out;
    }

    /** On oublie les postes gardés d'un capitaine (null = tous). */
    public static int forgetKept(MinecraftServer s, UUID owner) {
        // Removes through the iterator while walking the map, and writes the file only when at
        // least one entry went; the count is returned.
        int n = 0;
        Iterator<Map.Entry<String, JsonObject>> it = kept(s).entrySet().iterator();
        while (it.hasNext()) {
            JsonObject o = it.next().getValue();
            if (owner == null || (o.has("owner") && owner.toString().equals(o.get("owner").getAsString()))) {
                it.remove();
                n++;
            }
        }
        if (n > 0) saveKept(s);
        return n;
    }

    // ------------------------------------------------------------------
    //  Les postes des CAPITAINES (dornetor_postes_capitaines.json)
    // ------------------------------------------------------------------

    /** Une ligne du registre : qui possède quel poste, son nom, son bateau. */
    public record Owned(String dim, BlockPos pos, UUID owner, String name, String plan,
                        int maxSize, boolean atSea, boolean bought, boolean back) {
        /**
         * An explicit maxSize wins; otherwise the size comes from the plan through
         * ShipDockBlock.sizeOf, and with neither it is 0, which sizeLabel shows as the generic
         * label.
         */
        public int size() {
            return maxSize > 0 ? maxSize : plan != null ? ShipDockBlock.sizeOf(plan) : 0;
        }
        /** La ligne affichée pour ce poste : son format et son bateau. */
        public String sub() {
            // A plan unknown to ShipPlans also shows sans bateau. The level suffix is left out
            // only when the level is at most 1 and there is no next level, and back takes
            // precedence over atSea. For example, a size-2 dock whose level-2 plan is at sea shows
            // jusqu'au sloop  ·  plus the plan name, niv. 2 and (en mer).
            ShipPlans.Plan info = plan == null ? null : ShipPlans.get(plan);
            String boat = info == null ? "sans bateau" : info.name()
                    + (info.level() <= 1 && info.next() == null
                    ? "" : " niv. " + info.level())
                    + (back ? " (revient au port)" : atSea ? " (en mer)" : "");
            return sizeLabel(size()) + "  ·  " + boat;
        }
    }

    /** La dimension d'un poste, en mots que le capitaine comprend. */
    public static String sizeLabel(int size) {
        // Any other size, 0 included, falls to the generic label.
        return switch (size) {
            case 1 -> "pêche";
            case 2 -> "jusqu'au sloop";
            case 3 -> "jusqu'à la brigantine";
            default -> "poste d'amarrage";
        };
    }

    /** Capitaines dont les marqueurs seront renvoyés sous peu : un seul
     *  envoi en attente par capitaine. */
    private static final Set<UUID> REFRESH = new HashSet<>();

    private static Path ownedFile(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_postes_capitaines.json");
    }

    /** monde|x|y|z -> la ligne du poste. */
    private static Map<String, Owned> owned;
    /**
     * Same role as owner, for the captain map.
     */
    private static MinecraftServer ownedOwner;

    /**
     * Keys without four parts, values that are not objects and entries without an owner are
     * skipped silently. A bad number or UUID throws, which stops loading and logs, keeping the
     * entries read so far. Missing fields default to an empty name, a null plan, size 0 and false
     * flags.
     */
    private static Map<String, Owned> owned(MinecraftServer s) {
        if (owned == null || ownedOwner != s) {
            ownedOwner = s;
            owned = new LinkedHashMap<>();
            Path f = ownedFile(s);
            if (Files.exists(f)) {
                try {
                    JsonObject o = JsonParser.parseString(
                            Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        String[] p = e.getKey().split("\\|");
                        if (p.length != 4 || !e.getValue().isJsonObject()) continue;
                        JsonObject v = e.getValue().getAsJsonObject();
                        if (!v.has("owner")) continue;
                        owned.put(e.getKey(), new Owned(p[0],
                                new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                                UUID.fromString(v.get("owner").getAsString()),
                                v.has("name") ? v.get("name").getAsString() : "",
                                v.has("plan") ? v.get("plan").getAsString() : null,
                                v.has("size") ? v.get("size").getAsInt() : 0,
                                v.has("sea") && v.get("sea").getAsBoolean(),
                                v.has("bought") && v.get("bought").getAsBoolean(),
                                v.has("back") && v.get("back").getAsBoolean()));
                    }
                } catch (Exception e) {
                    System.out.println("[DorneTorMod/DockRegistry] lecture des capitaines : " + e);
                }
            }
        }
        return owned;
    }

    /**
     * Leaves out false flags and a null plan, matching the defaults owned() applies, so a save and
     * reload give equal records; size is always written.
     */
    private static void saveOwned(MinecraftServer s) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Owned> e : owned(s).entrySet()) {
            Owned d = e.getValue();
            JsonObject v = new JsonObject();
            v.addProperty("owner", d.owner().toString());
            v.addProperty("name", d.name());
            if (d.plan() != null) v.addProperty("plan", d.plan());
            v.addProperty("size", d.maxSize());
            if (d.atSea()) v.addProperty("sea", true);
            if (d.bought()) v.addProperty("bought", true);
            if (d.back()) v.addProperty("back", true);
            o.add(e.getKey(), v);
        }
        // Écriture atomique, comme pour les postes gardés.
        Path f = ownedFile(s);
        // Same temporary file and move fallback as saveKept.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e3) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            System.out.println("[DorneTorMod/DockRegistry] enregistrement des capitaines : " + e);
        }
    }

    /** Un poste vient de changer d'état : on met sa ligne à jour et l'on
     *  renvoie les marqueurs à l'ancien et au nouveau capitaine. */
    static void noteOwner(ServerLevel level, ShipDockBlockEntity be) {
        if (be.isRemoved()) return; // le retrait a son propre constat
        BlockPos pos = be.getBlockPos();
        String k = key(level, pos);
        Map<String, Owned> map = owned(level.getServer());
        Owned before = map.get(k);
        // With no owner the dock counts as unowned and its entry is removed below.
        Owned now = be.owner == null ? null : new Owned(
                level.dimension().location().toString(), pos.immutable(),
                be.owner, be.ownerName == null ? "" : be.ownerName, be.plan,
                be.maxSize(), be.ship != null, be.bought, be.recalling());
        // Record equality compares every component, with BlockPos by value, so an unchanged state
        // skips both the write and the marker resend.
        if (Objects.equals(before, now)) return;
        if (now == null) map.remove(k);
        else map.put(k, now);
        saveOwned(level.getServer());
        // Both the previous and the new captain are refreshed; when they are the same, the pending
        // set in refreshMarkers reduces this to one send.
        if (before != null) refreshMarkers(level.getServer(), before.owner());
        if (now != null) refreshMarkers(level.getServer(), now.owner());
    }

    /**
     * Shared by remove and the pruning in around; it writes and refreshes only when an entry
     * really existed.
     */
    private static void forgetOwner(ServerLevel level, BlockPos pos) {
        Owned before = owned(level.getServer()).remove(key(level, pos));
        if (before == null) return;
        saveOwned(level.getServer());
        refreshMarkers(level.getServer(), before.owner());
    }

    /** Tous les postes dont il est le propriétaire. */
    public static List<Owned> docksOf(MinecraftServer s, UUID owner) {
        List<Owned> out = new ArrayList<>();
        // A null owner yields an empty list rather than matching entries.
        if (owner == null) return out;
        for (Owned d : owned(s).values()) {
            if (owner.equals(d.owner())) out.add(d);
        }
        return out;
    }

    /** Tous les postes, à qui qu'ils appartiennent. */
    public static List<Owned> allOwned(MinecraftServer s) {
        // Returns a copy, so callers can sort or filter it without touching the registry.
        return new ArrayList<>(owned(s).values());
    }

    /** Ce poste est-il inscrit au registre au nom de ce capitaine ? */
    static boolean knownOwner(ServerLevel level, BlockPos pos, UUID id) {
        Owned d = owned(level.getServer()).get(key(level, pos));
        // A null id never matches, since equals on the stored UUID returns false.
        return d != null && d.owner().equals(id);
    }

    private static void refreshMarkers(MinecraftServer server, UUID owner) {
        // REFRESH.add returns false when a send is already pending for this captain, so several
        // changes before the delay ends collapse into one send.
        if (owner == null || !REFRESH.add(owner)) return;
        Later.run(2, () -> {
            // Cleared when the task runs, so the next change schedules a new send.
            REFRESH.remove(owner);
            // The player is looked up when the task runs; a captain who is offline by then gets
            // nothing.
            ServerPlayer p = server.getPlayerList().getPlayer(owner);
            if (p != null) WindowPortals.sendMarkers(p);
        });
    }
}
