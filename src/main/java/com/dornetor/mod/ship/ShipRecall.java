/*
 * Sends a player's ship home to its dock on its own: a loaded ship is checked for blocking
 * conditions, saved to NBT and discarded, and a Trip keyed by the dock's dimension and position
 * records when it is due. Once a second the tick handler refreshes the remembered positions of
 * player-owned ships. It also recreates each due ship from its NBT copy and moors it at the dock,
 * retrying while the dock is missing or its space is occupied. A ship that is not loaded is first
 * found by a Search, which force-loads chunks around its last known position for a limited time
 * and starts the trip when the ship appears. Trips and positions live in lazily loaded static maps
 * tied to one server instance and are written to the world root through a temporary file and a
 * move.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.KrakenEvent;
import com.dornetor.mod.server.map.MapPresence;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * "Faire revenir le navire au port" : le navire est sauvegardé en NBT puis retiré du monde ;
 * après un temps de trajet calculé sur la distance, il est recréé depuis cette copie et amarré à son poste.
 * <p>Les positions des navires des joueurs sont mémorisées au fil du jeu pour pouvoir
 * retrouver un navire qui n'est pas chargé.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ShipRecall {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private ShipRecall() {}
    // --- réglages ---------------------------------
    static final double AUTOPILOT = 0.5; // fraction de la vitesse du plan
    /**
     * Bounds applied by seconds(): short trips still take 60 s, long ones at most 900 s, and a
     * ship in another dimension always gets the full 900 s.
     */
    static final int MIN_SECONDS = 60;
    static final int MAX_SECONDS = 15 * 60;
    /**
     * searches() runs every server tick and decrements the countdown once per tick while the ship
     * is still missing, so a search gives up after about 240 ticks.
     */
    static final int SEARCH_TICKS = 12 * 20; // recherche : on force le chargement 12 s
    /**
     * Used by arrive() when mooring finds its space occupied: the trip's nextTry moves 30 s ahead,
     * and arrivals() skips it until then.
     */
    static final int RETRY_SECONDS = 30;     // encore encombré : nouvel essai dans 30 s

    /**
     * Throttles the owner warnings in arrive() for both a missing dock and an occupied space.
     * warnedAt starts at 0, so the first warning goes out at once.
     */
    static final int WARN_SECONDS = 5 * 60;      // délai entre deux avertissements
    /**
     * refusal() inflates the ship's bounding box by this amount on every axis when it looks for
     * living krakens and pirate ships.
     */
    static final double COMBAT_RADIUS = 96;

    /** Rayon dans lequel un autre joueur empêche le retour d'un navire au drapeau hissé. */
    static final double PLAYER_RADIUS = 64;
    /** Ticket de chargement forcé pendant une recherche. */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("dornetor_retour_navire", Comparator.comparingLong(ChunkPos::toLong), 2 * 140);

    /**
     * One pending trip per dock. nextTry and warnedAt are never written by saveTrips(), so after a
     * reload they restart at 0 and a due trip is tried on the first pass.
     */
    private static final class Trip {
        String dim;            // dimension du poste qui l'attend
        BlockPos dock;         // position du poste
        UUID owner;            // pour écrire dans SON action-bar
        UUID ship;
        long end;              // à quelle heure il arrive au port
        String from;           // "dimension x y z" — pour le journal
        CompoundTag entity;    // le navire dans sa copie NBT, recréé à l'arrivée
        long nextTry;          // prochain essai d'amarrage
        long warnedAt;         // dernier avertissement envoyé au propriétaire

        /**
         * The same format is rebuilt by hand in forget() and status() from dimension().location(),
         * so the three must stay identical. A dock at 10 64 -3 in the overworld gives
         * "minecraft:overworld|10|64|-3".
         */
        String key() {
            return dim + "|" + dock.getX() + "|" + dock.getY() + "|" + dock.getZ();
        }
    }

    /**
     * Null until the first trips() call. LinkedHashMap keeps insertion order, which is the order
     * saveTrips() writes and lines() lists.
     */
    private static Map<String, Trip> trips;
    /**
     * The server the map was loaded for. Any other MinecraftServer instance makes trips() discard
     * the map and read that server's file.
     */
    private static MinecraftServer tripsOwner;
    /** Whether the last saveTrips() call wrote the file successfully. */
    private static boolean tripsSaved;

    /**
     * A gzip-compressed NBT file in the world's root folder, read and written only through trips()
     * and saveTrips().
     */
    private static Path tripsFile(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_navires_retour.dat");
    }

    /**
     * Lazy loader for the trip map. If reading throws partway, the trips parsed before the failure
     * stay in the map, and the error is only printed.
     */
    private static Map<String, Trip> trips(MinecraftServer s) {
        if (trips == null || tripsOwner != s) {
            tripsOwner = s;
            trips = new LinkedHashMap<>();
            Path f = tripsFile(s);
            if (Files.exists(f)) {
                try {
                    // No size limit is put on the read, since each trip holds a whole entity tag.
                    CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
                    for (Tag t : root.getList("Retours", Tag.TAG_COMPOUND)) {
                        CompoundTag c = (CompoundTag) t;
                        Trip tr = new Trip();
                        tr.dim = c.getString("Dim");
                        tr.dock = new BlockPos(c.getInt("X"), c.getInt("Y"), c.getInt("Z"));
                        // Owner is optional because saveTrips() writes it only when it is
                        // non-null.
                        tr.owner = c.hasUUID("Owner") ? c.getUUID("Owner") : null;
                        tr.ship = c.getUUID("Ship");
                        tr.end = c.getLong("End");
                        tr.from = c.getString("From");
                        // A missing Entity tag reads as an empty compound. arrive() then cannot
                        // create a ship from it and keeps retrying every five minutes.
                        tr.entity = c.getCompound("Entity");
                        // The key is recomputed from the loaded fields, so the map key always
                        // matches Trip.key().
                        trips.put(tr.key(), tr);
                    }
                } catch (Exception e) {
                    System.out.println("[DorneTorMod/Retour] lecture des navires en route : " + e);
                }
            }
        }
        return trips;
    }

    /**
     * Rewrites the whole map every time. It is called after each add or remove, so the file always
     * reflects the map.
     */
    private static void saveTrips(MinecraftServer s) {
        ListTag l = new ListTag();
        for (Trip tr : trips(s).values()) {
            CompoundTag c = new CompoundTag();
            c.putString("Dim", tr.dim);
            c.putInt("X", tr.dock.getX());
            c.putInt("Y", tr.dock.getY());
            c.putInt("Z", tr.dock.getZ());
            if (tr.owner != null) c.putUUID("Owner", tr.owner);
            c.putUUID("Ship", tr.ship);
            c.putLong("End", tr.end);
            // A null origin is stored as an empty string, because putString needs a value.
            c.putString("From", tr.from == null ? "" : tr.from);
            c.put("Entity", tr.entity);
            l.add(c);
        }
        CompoundTag root = new CompoundTag();
        root.put("Retours", l);
        Path f = tripsFile(s);
        // Writing to a sibling .tmp file and then moving it over the real one means an interrupted
        // write leaves the previous file intact. Filesystems that refuse an atomic move fall back
        // to a plain replace.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            NbtIo.writeCompressed(root, tmp);
            try { Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING); }
            tripsSaved = true;
        } catch (Exception e) {
            tripsSaved = false;
            System.out.println("[DorneTorMod/Retour] enregistrement des navires en route : " + e);
        }
    }

    /** Oublie le navire en route vers ce poste, s'il y en a un. */
    static void forget(ServerLevel lv, BlockPos dock) {
        // The key is built the same way as Trip.key(). The file is rewritten and the action logged
        // only when a trip was actually removed.
        String k = lv.dimension().location() + "|" + dock.getX() + "|" + dock.getY() + "|" + dock.getZ();
        if (trips(lv.getServer()).remove(k) != null) {
            saveTrips(lv.getServer());
            System.out.println("[DorneTorMod/Retour] poste " + k + " remis à zéro : son navire en route est oublié");
        }
    }

    /** Oublie les navires en route d'un joueur (null = tous), renvoie le nombre. */
    public static int forgetOwner(MinecraftServer s, UUID owner) {
        // A null owner matches every trip. Otherwise only trips whose stored owner equals it are
        // removed, so trips with no owner go only with a null argument.
        int n = 0;
        var it = trips(s).values().iterator();
        while (it.hasNext()) {
            var tr = it.next();
            if (owner != null && !owner.equals(tr.owner)) continue;
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the map. The file is saved once at the end, and only if something was removed.
            it.remove();
            n++;
        }
        if (n > 0) saveTrips(s);
        return n;
    }

    // ===== Position des navires, mémorisée à la volée ======================

    private record Pos(String dim, double x, double y, double z, UUID owner, long at) {}

    /** Navires suivis, pour remarquer leur disparition. */
    private static final Map<ShipEntity, Boolean> SEEN =
            new WeakHashMap<>();

    /**
     * JSON object keyed by ship UUID. Each value has dim, x, y, z, an optional owner and the time
     * in milliseconds when it was last stored.
     */
    private static Path positionsFile(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_navires_positions.json");
    }

    /**
     * Plays the same role for positions as tripsOwner does for trips.
     */
    private static MinecraftServer positionsOwner;
    /**
     * Set by track() when a ship moved far enough, and cleared by savePositions().
     */
    private static boolean positionsDirty;
    /**
     * Wall-clock time of the last save. Starting at 0 lets the first change be saved at once.
     */
    private static long positionsSavedAt;

    /**
     * Lazy loader like trips(). A missing owner becomes null and a missing "at" becomes 0. Entries
     * parsed before a read error are kept.
     */
    private static Map<UUID, Pos> positions(MinecraftServer s) {
        if (positions == null || positionsOwner != s) {
            positionsOwner = s;
            positions = new HashMap<>();
            Path f = positionsFile(s);
            if (Files.exists(f)) {
                try {
                    // The whole file is one JSON object whose member names are ship UUID strings.
                    JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    for (var en : o.entrySet()) {
                        JsonObject v = en.getValue().getAsJsonObject();
                        positions.put(UUID.fromString(en.getKey()), new Pos(
                                v.get("dim").getAsString(),
                                v.get("x").getAsDouble(), v.get("y").getAsDouble(), v.get("z").getAsDouble(),
                                v.has("owner") ? UUID.fromString(v.get("owner").getAsString()) : null,
                                v.has("at") ? v.get("at").getAsLong() : 0));
                    }
                } catch (Exception e) {
                    System.out.println("[DorneTorMod/Retour] lecture des positions des navires : " + e);
                }
            }
        }
        return positions;
    }

    /**
     * Reached through positions(s); the null check there triggers the first load.
     */
    private static Map<UUID, Pos> positions;

    /**
     * Writes every remembered position through a .tmp file and a move, as saveTrips() does.
     */
    private static void savePositions(MinecraftServer s) {
        JsonObject o = new JsonObject();
        for (var en : positions(s).entrySet()) {
            Pos p = en.getValue();
            JsonObject v = new JsonObject();
            v.addProperty("dim", p.dim());
            // Rounds to one decimal: x = 12.345 gives Math.round(123.45) = 123, stored as 12.3.
            v.addProperty("x", Math.round(p.x() * 10) / 10.0);
            v.addProperty("y", Math.round(p.y() * 10) / 10.0);
            v.addProperty("z", Math.round(p.z() * 10) / 10.0);
            if (p.owner() != null) v.addProperty("owner", p.owner().toString());
            v.addProperty("at", p.at()); // dernière fois vu
            o.add(en.getKey().toString(), v);
        }
        Path f = positionsFile(s);
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            try { Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception e) {
            System.out.println("[DorneTorMod/Retour] enregistrement des positions des navires : " + e);
        }
        // The flag and timestamp are reset even when the write threw. The next attempt then waits
        // for another change and the one-minute spacing.
        positionsDirty = false;
        positionsSavedAt = System.currentTimeMillis();
    }

    /** Mémorise la position d'UN navire ; renvoie true seulement s'il a changé de dimension ou bougé d'au moins 4 blocs. */
    private static boolean note(MinecraftServer s, ShipEntity sh) {
        // Same dimension string format as Trip.dim, so seconds() can compare the two directly.
        String dim = sh.level().dimension().location().toString();
        Pos old = positions(s).get(sh.getUUID());
        // Only x and z are compared, each on its own axis. With an old x of 100, a ship at 103.9
        // counts as unchanged and keeps its old entry and time; at 104 a new entry is stored.
        if (old != null && old.dim().equals(dim)
                && Math.abs(old.x() - sh.getX()) < 4 && Math.abs(old.z() - sh.getZ()) < 4) return false;
        positions(s).put(sh.getUUID(),
                new Pos(dim, sh.getX(), sh.getY(), sh.getZ(), sh.owner(), System.currentTimeMillis()));
        return true;
    }

    /** Met à jour les positions mémorisées des navires des joueurs. */
    private static void track(MinecraftServer s) {
        // Set when a tracked ship vanished, forcing an immediate save that bypasses the one-minute
        // spacing.
        boolean now = false;
        // Navires suivis qui ont disparu : détruits → oubliés ; simplement déchargés → dernière position gardée.
        var it = SEEN.keySet().iterator();
        while (it.hasNext()) {
            ShipEntity sh = it.next();
            // A ship still in the world stays tracked.
            if (!sh.isRemoved()) continue;
            it.remove();
            net.minecraft.world.entity.Entity.RemovalReason why = sh.getRemovalReason();
            // A missing reason, or one that destroys the entity (killed or discarded), forgets the
            // position. begin() has already removed the position of a recalled ship, so its
            // discard does not force a save here.
            if (why == null || why.shouldDestroy()) {
                if (positions(s).remove(sh.getUUID()) != null) now = true;
            } else { // déchargé : l'entité est sauvée sur disque, pas perdue
                // Unloaded or changed dimension: the final position is stored, and the save is
                // forced even if note() reports no move.
                note(s, sh);
                now = true;
            }
        }
        // Navires chargés des joueurs (pirates exclus).
        for (ServerLevel lv : s.getAllLevels())
            for (ShipEntity sh : lv.getEntities(EntityTypeTest.forClass(ShipEntity.class),
                    (Predicate<ShipEntity>) x -> x.owner() != null && !PirateCrew.isPirate(x))) {
                // Weak keys let entities the game no longer holds drop out on their own. Re-adding
                // every second keeps the set current.
                SEEN.put(sh, Boolean.TRUE);
                if (note(s, sh)) positionsDirty = true;
            }
        // && binds tighter than ||, so this saves when a ship vanished, or when something moved
        // and more than 60 s have passed since the last save.
        if (now || positionsDirty && System.currentTimeMillis() - positionsSavedAt > 60_000) savePositions(s); // au plus 1×/min pour les simples déplacements
    }

    /** Dernière position connue du navire : la mémorisée, sinon celle de la carte des navires du propriétaire. */
    private static Pos lastPos(MinecraftServer s, UUID ship, UUID owner) {
        // The position remembered by this class is preferred over the map data.
        Pos p = positions(s).get(ship);
        if (p != null) return p;
        // Falls back to MapPresence's entry for the owner, used only when its element 5 equals
        // this ship's id. Elements 0 to 3 are then cast to the dimension string and x, y, z. The
        // time is 0 because it is unknown.
        Object[] o = owner == null ? null : MapPresence.ownedShips().get(owner);
        if (o != null && ship.equals(o[5]))
            return new Pos((String) o[0], (Double) o[1], (Double) o[2], (Double) o[3], owner, 0L);
        return null;
    }

    // ===== Recherche d'un navire non chargé ================

    /** Une recherche de navire : on force le chargement jusqu'à le retrouver puis le rappeler vers {@code dock}. */
    private record Search(UUID player, ServerLevel dockLevel, BlockPos dock, UUID ship,
                          ServerLevel shipLevel, ChunkPos chunk, int[] left) {}

    /**
     * Keyed by ship UUID, so there is at most one search and one chunk ticket per ship. request()
     * and adminRequest() check this map before adding either.
     */
    private static final Map<UUID, Search> SEARCHES = new HashMap<>();

    /** Le navire s'il est chargé dans un des mondes, sinon null. */
    private static ShipEntity loaded(MinecraftServer s, UUID id) {
        // getEntity by UUID only finds entities that are currently loaded, so every level is asked
        // in turn.
        for (ServerLevel lv : s.getAllLevels())
            if (lv.getEntity(id) instanceof ShipEntity sh && !sh.isRemoved()) return sh;
        return null;
    }

    /** État du navire en route vers ce poste, affiché au joueur. */
    static void status(ServerPlayer p, ShipDockBlockEntity be) {
        BlockPos b = be.getBlockPos();
        // Aucun voyage enregistré vers ce poste : on libère le poste.
        if (be.getLevel() != null
                && !trips(p.server).containsKey(
                        be.getLevel().dimension().location() + "|" + b.getX() + "|" + b.getY() + "|" + b.getZ())) {
            // No trip is stored under this dock's key, for example after forget(), forgetOwner()
            // or a cancelled arrival. The dock's recall fields and ship id are cleared so it stops
            // waiting.
            be.recallEnd = 0L; be.recallStuck = false; be.ship = null; be.changed();
            msg(p, "§cTon navire en route est introuvable §7— « Construire » le remonte au poste");
            System.out.println("[DorneTorMod/Retour] poste " + b + " : navire en route sans sauvegarde, poste libéré");
            return;
        }
        // Milliseconds left until the end time set by begin().
        long left = be.recallEnd - System.currentTimeMillis();
        // The stuck flag takes priority over the time left. A value of zero or less with no stuck
        // flag means the end has passed and the once-a-second arrivals() pass has not handled it
        // yet.
        msg(p, be.recallStuck
                ? "§eTon navire est arrivé, mais sa place au poste est encombrée §7— dégage-la : il s'amarrera tout seul"
                : left > 0
                        ? "§6Ton navire revient au port §7— encore " + ShipDockBlockEntity.duration(left)
                        : "§6Ton navire arrive au port…");
    }

    /** « Rappel » : confirmation d'abord, puis {@link #begin} ou une recherche si le navire n'est pas chargé. */
    static void request(ServerPlayer p, ShipDockBlockEntity be) {
        MinecraftServer s = p.server;
        UUID id = be.ship;
        // The action needs a dock that knows its ship and sits in a server level.
        if (id == null || !(be.getLevel() instanceof ServerLevel dl)) return;
        // Starting a second search would add a second ticket and replace the first Search entry.
        if (SEARCHES.containsKey(id)) { msg(p, "§7On cherche ton navire en mer…"); return; } // pas de double ticket
        ShipEntity sh = loaded(s, id);
        // Position : le navire tel qu'il est s'il est chargé, sinon la dernière mémorisée.
        Pos last = sh != null
                ? new Pos(sh.level().dimension().location().toString(), sh.getX(), sh.getY(), sh.getZ(), sh.owner(), 0L)
                : lastPos(s, id, be.owner);
        // Neither a loaded entity, a remembered position nor a map entry gives a position.
        if (last == null) {
            msg(p, "§cTon navire est hors de portée et personne ne sait où §7— rejoins-le une fois en mer (il sera repéré), ou « Rappeler » pour l'oublier");
            return;
        }
        // Only a loaded ship can be checked here. An unloaded one is checked by begin() once the
        // search finds it.
        if (sh != null) {
            String why = refusal(sh);
            if (why != null) { msg(p, why); return; }
        }
        // An estimate for the confirmation text. It uses the loaded ship's plan or the dock's
        // plan. begin() recomputes the duration from the ship's actual position.
        int secs = seconds(dl, be.getBlockPos(), last.dim(), last.x(), last.z(),
                sh != null ? sh.planId() : be.plan);
        // Returns here unless ShipDockBlock.confirmed reports the "recall" action as confirmed;
        // the message shown asks the player to click again.
        if (!ShipDockBlock.confirmed(p, be, "recall",
                "§eFaire revenir ton navire ? §7Il est en " + (int) last.x() + ", " + (int) last.z()
                        + " (environ " + ShipDockBlockEntity.duration(secs * 1000L) + ") §f— reclique sur le bouton pour le lancer")) return;
        // A loaded ship starts at once, and the clicking player receives the replies.
        if (sh != null) { begin(s, p.getUUID(), be, sh); return; }
        ServerLevel sl = ShipDockBlock.levelOf(s, last.dim());
        if (sl == null) { msg(p, "§cLe monde de ton navire est introuvable (" + last.dim() + ")"); return; }
        // The ticket is centred on the chunk that contains the last known block position.
        ChunkPos cp = new ChunkPos(BlockPos.containing(last.x(), last.y(), last.z()));
        // Added with the same type, level, position and key that searches() passes to
        // removeRegionTicket, so the release matches this call.
        sl.getChunkSource().addRegionTicket(TICKET, cp, 2, cp); // forcer le chargement autour de la dernière position
        // The countdown lives in a one-element array so searches() can decrement it inside the
        // otherwise immutable record.
        SEARCHES.put(id, new Search(p.getUUID(), dl, be.getBlockPos(), id, sl, cp, new int[]{SEARCH_TICKS}));
        msg(p, "§7Ton navire est loin en mer (" + (int) last.x() + ", " + (int) last.z() + ") : on le fait revenir…");
    }

    /**
     * Rappel lancé par un administrateur : comme {@link #request}, sans confirmation.
     * @return un compte rendu lisible pour la commande
     */
    public static String adminRequest(MinecraftServer s, ShipDockBlockEntity be) {
        UUID id = be.ship;
        if (id == null || !(be.getLevel() instanceof ServerLevel dl)) return "pas de navire en mer";
        // Unlike request(), a pending recall is reported here before any other check.
        if (be.recalling()) return "déjà en route vers le port";
        if (SEARCHES.containsKey(id)) return "recherche déjà en cours";
        ShipEntity sh = loaded(s, id);
        if (sh != null) {
            String why = refusal(sh);                          // la même barrière qu'un joueur.
            // Strips each § colour code with its following character, so the command shows plain
            // text.
            if (why != null) return "refusé : " + why.replaceAll("§.", "");
            // begin() runs in the owner's name, so chat replies go to the owner. It returns false
            // on refusal, a dock mismatch, a pending recall or a failed save.
            return begin(s, be.owner, be, sh) ? "parti : arrivée dans "
                    + ShipDockBlockEntity.duration(be.recallEnd - System.currentTimeMillis()) : "pas parti (voir le journal)";
        }
        Pos last = lastPos(s, id, be.owner);
        if (last == null) return "position du navire inconnue";
        ServerLevel sl = ShipDockBlock.levelOf(s, last.dim());
        if (sl == null) return "monde du navire introuvable (" + last.dim() + ")";
        ChunkPos cp = new ChunkPos(BlockPos.containing(last.x(), last.y(), last.z()));
        sl.getChunkSource().addRegionTicket(TICKET, cp, 2, cp);
        // The search is recorded under the owner, so its failure or start messages reach the
        // owner, not the admin.
        SEARCHES.put(id, new Search(be.owner, dl, be.getBlockPos(), id, sl, cp, new int[]{SEARCH_TICKS}));
        return "recherche lancée en " + (int) last.x() + " " + (int) last.z() + " (« /ponton retours » dans quelques secondes)";
    }

    /** Pourquoi le navire ne peut pas rentrer seul, ou null s'il le peut. */
    static String refusal(ShipEntity sh) {
        // Checks run in order and the first match wins: a sinking ship that is also on fire
        // reports sinking.
        if (sh.damage().sinking()) return "§eTon navire coule §7— il reviendra tout seul à son poste";
        if (sh.gliding()) return "§7Ton navire est déjà en train de s'amarrer";
        if (sh.dockHold()) return "§cTon navire est en cale sèche §7— sors-le de là d'abord";
        // Blocked by riders, or by anyone counted by aboard().
        if (!sh.getPassengers().isEmpty() || sh.aboard() > 0) return "§cQuelqu'un est à bord de ton navire §7— il ne peut pas rentrer seul";
        // Tenu par le kraken, ou un kraken vivant à proximité.
        if (KrakenEvent.held(sh) || !sh.level().getEntitiesOfClass(KrakenEntity.class, sh.getBoundingBox().inflate(COMBAT_RADIUS),
                k -> k.isAlive()).isEmpty()) {
            // Covers both a ship held through KrakenEvent and any living kraken within
            // COMBAT_RADIUS of the bounding box.
            return "§cTon navire est aux prises avec le kraken §7— il ne peut pas rentrer seul pour l'instant";
        }
        // Any other pirate-crewed ship within COMBAT_RADIUS blocks the return.
        for (ShipEntity o : sh.level().getEntitiesOfClass(ShipEntity.class, sh.getBoundingBox().inflate(COMBAT_RADIUS)))
            if (o != sh && !o.isRemoved() && PirateCrew.isPirate(o))
                return "§cDes pirates sont tout près de ton navire §7— il ne peut pas rentrer seul pour l'instant";
        if (!sh.damage().fires().isEmpty()) return "§cTon navire est en feu §7— il ne peut pas rentrer seul pour l'instant";
        // Drapeau hissé : refusé si un autre joueur (non spectateur) est à portée.
        if (sh.flagUp() && !sh.level()
                .getEntitiesOfClass(ServerPlayer.class, sh.getBoundingBox().inflate(PLAYER_RADIUS))
                .stream().allMatch(pl -> pl.isSpectator() || pl.getUUID().equals(sh.owner())))
            return "§cTon navire a hissé son drapeau et un autre joueur est tout près §7— il ne peut pas rentrer seul pour l'instant";
        // Reached only when no check matched, including the flag check above. That check refuses
        // when any non-spectator player other than the owner is within PLAYER_RADIUS; the owner
        // alone, or only spectators, does not block.
        return null;
    }

    /**
     * Durée du voyage en secondes : distance au poste à la vitesse d'autopilote du plan,
     * bornée à [MIN_SECONDS, MAX_SECONDS] ; MAX_SECONDS si le navire est dans une autre dimension.
     */
    static int seconds(ServerLevel dockLevel, BlockPos dock, String shipDim, double x, double z, String planId) {
        // Any dimension change takes the maximum time, whatever the distance.
        if (!dockLevel.dimension().location().toString().equals(shipDim)) return MAX_SECONDS;
        // An unknown or missing plan falls back to a speed of 0.3.
        ShipPlans.Plan p = planId == null ? null : ShipPlans.get(planId);
        // With the fallback: 0.3 × 20 × 0.5 = 3 blocks per second.
        double bps = (p == null ? 0.3 : p.speed()) * 20.0 * AUTOPILOT; // blocs/s, autopilote
        // Horizontal distance to the centre of the dock block; height is ignored.
        double d = Math.hypot(x - dock.getX() - 0.5, z - dock.getZ() - 0.5);
        // The floor of 0.5 avoids dividing by zero for a zero-speed plan. At 3 blocks/s: 900
        // blocks gives 300 s; 100 blocks gives 33, raised to 60; 6000 blocks gives 2000, lowered
        // to 900.
        return (int) Mth.clamp(Math.round(d / Math.max(0.5, bps)), MIN_SECONDS, MAX_SECONDS);
    }

    /** Lance le voyage d'un navire chargé : sauvegarde NBT, retrait du monde, poste en attente. */
    private static boolean begin(MinecraftServer s, UUID asker, ShipDockBlockEntity be, ShipEntity sh) {
        // Checked again because search and admin callers arrive here without a prior check, and
        // the ship may have changed since the player confirmed.
        String why = refusal(sh);
        if (why != null) { tell(s, asker, why, false); return false; }
        if (!(be.getLevel() instanceof ServerLevel dl)
                || be.isRemoved() || !sh.getUUID().equals(be.ship) || be.recallEnd > 0) return false;
        CompoundTag nbt = new CompoundTag();
        // Entity.save stores the entity type id, which EntityType.create needs in arrive(). If
        // save returns false, nothing has been changed yet.
        if (!sh.save(nbt)) { tell(s, asker, "§cTon navire ne peut pas être ramené pour l'instant", false); return false; }
        // Uses the ship's actual position and plan, not the estimate shown at confirmation.
        int secs = seconds(dl, be.getBlockPos(), sh.level().dimension().location().toString(),
                sh.getX(), sh.getZ(), sh.planId());
        Trip tr = new Trip();

        tr.dim = dl.dimension().location().toString();
        tr.dock = be.getBlockPos().immutable(); // on ne ramène un navire qu'à son poste
        // Falls back to the ship's own owner when the dock has none.
        tr.owner = be.owner != null ? be.owner : sh.owner();
        tr.ship = sh.getUUID();
        // Wall-clock milliseconds, so the trip also progresses while the server is stopped; after
        // a restart, an overdue trip is handled on the first arrivals() pass.
        tr.end = System.currentTimeMillis() + secs * 1000L;
        tr.from = sh.level().dimension().location() + " " + (int) sh.getX() + " " + (int) sh.getY() + " " + (int) sh.getZ();
        tr.entity = nbt;

        // The trip is stored and written to disk before the ship is discarded, so the ship always
        // exists either in the world or in the trips file.
        trips(s).put(tr.key(), tr);
        saveTrips(s);
        if (!tripsSaved) {
            trips(s).remove(tr.key());
            tell(s, asker, "§cTon navire ne peut pas être ramené pour l'instant", false);
            return false;
        }
        ShipMusic.stopAll(sh);
        // Discarding counts as destruction, so track() forgets the entity rather than keeping its
        // last position.
        sh.discard();
        // The remembered position is dropped so a later search or lastPos() does not point at the
        // old spot.
        if (positions(s).remove(tr.ship) != null) savePositions(s);
        // These dock fields drive what status() shows.
        be.recallEnd = tr.end; be.recallStuck = false; be.changed();
        tell(s, asker, "§6Ton navire rentre au port tout seul §7— environ "
                + ShipDockBlockEntity.duration(secs * 1000L) + " (le poste affiche le temps restant)", true);
        System.out.println("[DorneTorMod/Retour] navire " + tr.ship + " (" + sh.planId() + ") de " + tr.from
                + " vers le poste " + tr.key() + " : " + secs + " s");
        return true;
    }

    /**
     * Runs after every server tick.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // Searches advance every tick, which is why SEARCH_TICKS counts server ticks.
        if (!SEARCHES.isEmpty()) searches(s);
        // Remainder 7 of 20: tracking and arrivals run once every 20 ticks.
        if (s.getTickCount() % 20 != 7) return; // une fois par seconde suffit
        track(s);
        arrivals(s);
    }

    /** À l'arrêt : mémorise la position des navires chargés et vide l'état en mémoire. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // Stores a final position for every loaded player ship and saves unconditionally, ignoring
        // the dirty flag and the one-minute spacing.
        MinecraftServer s = e.getServer();
        for (ServerLevel lv : s.getAllLevels())
            for (ShipEntity sh : lv.getEntities(EntityTypeTest.forClass(ShipEntity.class),
                    (Predicate<ShipEntity>) x ->
                            x.owner() != null && !PirateCrew.isPirate(x)))
                note(s, sh);
        savePositions(s);
        // Only searches and tracked entities are dropped. The trip and position maps stay until a
        // different server instance triggers a reload.
        SEARCHES.clear();
        SEEN.clear();
    }

    /** Avance les recherches : navire chargé → on le rappelle ; délai écoulé → on abandonne. */
    private static void searches(MinecraftServer s) {
        // Iterates over a copy because finished searches are removed from the map inside the loop.
        for (Search se : List.copyOf(SEARCHES.values())) {
            // Looks in the recorded level first, then in every level in case the ship changed
            // dimension.
            ShipEntity sh = se.shipLevel().getEntity(se.ship()) instanceof ShipEntity x && !x.isRemoved()
                    ? x : loaded(s, se.ship());
            // Pre-decrement: starting from 240, the 240th miss brings the count to 0 and ends the
            // search as a failure.
            if (sh == null && --se.left()[0] > 0) continue;
            SEARCHES.remove(se.ship());
            // The ticket is released on both success and failure.
            se.shipLevel().getChunkSource().removeRegionTicket(TICKET, se.chunk(), 2, se.chunk());
            if (sh == null) {
                System.out.println("[DorneTorMod/Retour] navire " + se.ship() + " introuvable près de "
                        + se.chunk().getMiddleBlockX() + " " + se.chunk().getMiddleBlockZ());
                tell(s, se.player(), "§cTon navire n'a pas été retrouvé à sa dernière position connue ("
                        + se.chunk().getMiddleBlockX() + ", " + se.chunk().getMiddleBlockZ()
                        + ") §7— réessaie, ou va le chercher", false);
                continue;
            }
            // Loads the dock's chunk so the block entity lookup below can find the dock.
            se.dockLevel().getChunk(se.dock()); // charge le poste
            if (se.dockLevel().getBlockEntity(se.dock()) instanceof ShipDockBlockEntity be) {
                // begin() applies the refusal checks and tells the player the outcome, so its
                // result is not needed here. If the dock's block entity is gone, the search ends
                // without a message.
                begin(s, se.player(), be, sh);
            }
        }
    }

    /** Traite les navires en route arrivés à destination. */
    private static void arrivals(MinecraftServer s) {
        // A trip map that was never loaded is loaded here on the first pass.
        if (trips(s).isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because arrive() may remove the trip being handled.
        for (Trip tr : List.copyOf(trips(s).values()))
            if (tr.end <= now && tr.nextTry <= now) arrive(s, tr, now);
    }

    /**
     * Tries to moor one due trip. Each failure either drops the trip or moves nextTry forward so
     * arrivals() skips it until then.
     */
    private static void arrive(MinecraftServer s, Trip tr, long now) {
        ServerLevel lv = ShipDockBlock.levelOf(s, tr.dim);
        // The target dimension is not available: try again in 60 s.
        if (lv == null) { tr.nextTry = now + 60_000; return; }
        // Loads the dock's chunk so its block entity can be read.
        lv.getChunk(tr.dock);
        if (!(lv.getBlockEntity(tr.dock) instanceof ShipDockBlockEntity be)) {
            // le poste a disparu : on garde le voyage et on réessaie plus tard
            tr.nextTry = now + 60_000;
            // warnedAt starts at 0, so the first warning is immediate and later ones come at most
            // every five minutes.
            if (now - tr.warnedAt > WARN_SECONDS * 1000L) {
                tr.warnedAt = now;
                tell(s, tr.owner, "§eTon navire est arrivé au port, mais son poste d'amarrage a été retiré §7— il attend qu'il soit reposé", false);
            }
            return;
        }
        // The dock now expects another ship, or has no plan. The trip is dropped together with its
        // NBT copy.
        if (!tr.ship.equals(be.ship) || be.plan == null) { // le poste attend un autre navire (ou aucun plan) : voyage annulé
            trips(s).remove(tr.key());
            saveTrips(s);
            if (be.recallEnd > 0) { be.recallEnd = 0; be.recallStuck = false; be.changed(); }
            System.out.println("[DorneTorMod/Retour] poste " + tr.key()
                    + " : le navire attendu n'est plus le sien, retour annulé");
            return;
        }
        ShipPlans.Plan plan = ShipPlans.get(be.plan);
        // A copy of the stored tag is passed, so the original stays unchanged for the next
        // attempt. A missing plan or an unreadable tag leads to the five-minute retry.
        Entity made = plan == null ? null : EntityType.create(tr.entity.copy(), lv).orElse(null);
        if (!(made instanceof ShipEntity sh)) {
            tr.nextTry = now + 5 * 60_000;
            System.out.println("[DorneTorMod/Retour] poste " + tr.key() + " : navire illisible (plan " + be.plan + "), nouvel essai dans 5 min");
            return;
        }
        // Removes any entity with the same UUID that is still loaded, so the old one and the
        // recreated ship never coexist.
        ShipEntity stale = loaded(s, tr.ship); // un exemplaire encore chargé est remplacé
        if (stale != null) { ShipMusic.stopAll(stale); stale.discard(); }
        DockFrames.Frame fr = be.frame(plan);
        // The plan's pivot is converted to a world position using the dock frame's origin and
        // facing.
        BlockPos pv = ShipPlans.toWorld(fr.dock(), fr.facing(), plan.pivot());
        // The ship is positioned and rotated to the dock's facing before placeMoored is asked to
        // place it.
        sh.moveTo(pv.getX() + 0.5, pv.getY(), pv.getZ() + 0.5, fr.facing().toYRot(), 0f);
        // A non-null result is treated as the occupied block and reported to the owner.
        BlockPos busy = ShipDockBlock.placeMoored(lv, fr.dock(), fr.facing(), be, plan, sh);
        if (busy != null) {
            // place encombrée : on le dit au plus 1 fois / 5 min, et l'on retentera
            tr.nextTry = now + RETRY_SECONDS * 1000L;
            // The dock is marked changed only when the stuck flag actually flips.
            if (!be.recallStuck) { be.recallStuck = true; be.changed(); }
            if (now - tr.warnedAt > WARN_SECONDS * 1000L) {
                tr.warnedAt = now;
                tell(s, tr.owner, "§cTon navire est au port, mais sa place est encombrée ("
                        + busy.getX() + " " + busy.getY() + " " + busy.getZ()
                        + ") §7— dégage-la : il s'amarrera dès qu'elle sera libre", false);
            }
            return;
        }
        // Only a successful mooring removes the trip; every other path keeps it or cancels it
        // explicitly.
        trips(s).remove(tr.key()); // amarré : le voyage est terminé
        saveTrips(s);
        be.recallEnd = 0; be.recallStuck = false;
        be.changed();
        // The owner is notified only if online; there is no message for an absent owner.
        var o = tr.owner == null ? null : s.getPlayerList().getPlayer(tr.owner);
        if (o != null) {
            o.displayClientMessage(Component.literal("§6Ton navire est revenu au port §7— amarré à ton poste ("
                    + tr.dock.getX() + ", " + tr.dock.getZ() + ")"), true);
            o.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.4f);
        }
        System.out.println("[DorneTorMod/Retour] navire " + tr.ship + " amarré au poste " + tr.key());
    }

    /**
     * Les navires en route, pour l'admin.
     */
    public static List<String> lines(MinecraftServer s) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Trip tr : trips(s).values()) {
            // The owner's name comes from the profile cache when one is available. Otherwise the
            // UUID string is shown, or "null" for a trip with no owner.
            GameProfile gp = tr.owner == null ? null : s.getProfileCache() == null ? null
                    : s.getProfileCache().get(tr.owner).orElse(null);
            out.add((gp != null ? gp.getName() : String.valueOf(tr.owner)) + " · poste "
                    + tr.dock.getX() + " " + tr.dock.getY() + " " + tr.dock.getZ()
                    + " · parti de " + tr.from + " · "
                    + (tr.end > now ? "encore " + ShipDockBlockEntity.duration(tr.end - now) : "arrivé, en attente d'amarrage"));
        }
        return out;
    }

    /** Fait arriver tout de suite tous les navires en route ; renvoie leur nombre. */
    public static int arriveNow(MinecraftServer s) {
        long now = System.currentTimeMillis();
        // Clearing nextTry also cancels pending retry waits, so the next once-a-second arrivals()
        // pass tries every trip. The count returned includes trips that were already due.
        for (Trip tr : trips(s).values()) { tr.end = Math.min(tr.end, now); tr.nextTry = 0; }
        saveTrips(s);
        return trips(s).size();
    }

    /**
     * Messages go only to an online player and are not kept for later.
     */
    private static void tell(MinecraftServer s, UUID id, String text, boolean sound) {
        ServerPlayer p = id == null ? null : s.getPlayerList().getPlayer(id);
        if (p == null) return; // joueur absent : rien à afficher
        p.displayClientMessage(Component.literal(text), true);
        if (sound) p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /**
     * Passing true shows the text on the action bar instead of in the chat.
     */
    private static void msg(ServerPlayer p, String s) { p.displayClientMessage(Component.literal(s), true); }

}
