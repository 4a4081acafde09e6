/*
 * Tracks, per player and per dimension, the chunk positions (packed longs) seen near the player.
 * The server tick drives it all: every 10 ticks discover first sends the whole set once per
 * session, then marks the disc of chunks around the player and sends only the new ones; every 6000
 * ticks dirty books are written to one NBT file per UUID; at ticks where t mod 1200 is 600,
 * players in WEB_DIRTY are pushed to the site through SurvieApi. A shared base set per dimension
 * is merged into full client syncs and site pushes. Login, dimension change and logout reset the
 * session maps so the tick loop resends.
 */
package com.dornetor.mod.server.map;

import com.dornetor.mod.network.ExploredChunksPacket;
import com.dornetor.mod.server.map.bake.BakedMap;
import com.dornetor.mod.server.survie.SurvieApi;
import com.mojang.brigadier.arguments.StringArgumentType;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Enregistre, par joueur et par dimension, les morceaux du monde qu'il a parcourus :
 * les morceaux autour de lui sont cochés, envoyés au client pour le brouillard,
 * sauvegardés sur disque et envoyés au site.
 */
public final class ExploredChunks {
    private static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();

    /** Rayon d'exploration en morceaux autour du joueur. */
    private static final int RADIUS = 5;
    /** Nombre maximal de morceaux par paquet lors d'un envoi complet. */
    private static final int BATCH = 20_000;

    /**
     * One chunk set per dimension id; dirty is raised when chunks are added or an admin edits the
     * set, and cleared only after a successful write, so a failed save is tried again next time.
     */
    private static final class Book {
        final Map<String, LongOpenHashSet> dims = new HashMap<>();
        boolean dirty;
        /** Set when the file could not be read, so it is never written over. */
        boolean unreadable;

        /**
         * Creates an empty set on first access, so even a read adds the dimension key, later saved
         * as an empty array.
         */
        LongOpenHashSet of(String dim) {
            return dims.computeIfAbsent(dim, k -> new LongOpenHashSet());
        }
    }

    private static final Map<UUID, Book> BOOKS = new HashMap<>();
    /** Dernier morceau traité, par joueur (inutile de refaire le tour sur place). */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /** Joueurs pour qui le carnet complet a été envoyé cette session. */
    private static final Set<UUID> SYNCED = new HashSet<>();
    /** Joueurs dont le fil a bougé depuis le dernier envoi au site. */
    private static final Set<UUID> WEB_DIRTY = new HashSet<>();

    private ExploredChunks() {}

    private static String dim(ServerPlayer p) {
        return p.level().dimension().location().toString();
    }

    private static Path file(MinecraftServer s, UUID id) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_explored").resolve(id + ".dat");
    }

    private static Book book(ServerPlayer p) {
        return BOOKS.computeIfAbsent(p.getUUID(), id -> load(p.server, id));
    }

    /**
     * A missing file gives an empty book; a read error is logged and the book is returned with
     * whatever was added before it.
     */
    private static Book load(MinecraftServer s, UUID id) {
        Book b = new Book();
        Path f = file(s, id);
        try {
            if (Files.exists(f)) {
                CompoundTag tag = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
                // Each NBT key is a dimension id whose long array holds packed chunk positions.
                for (String k : tag.getAllKeys()) b.of(k).addAll(LongArrayList.wrap(tag.getLongArray(k)));
            }
        } catch (Exception e) {
            LOG.warn("[Brouillard] {} illisible : {}", f, e.toString());
            b.unreadable = true;
        }
        return b;
    }

    private static void save(MinecraftServer s, UUID id, Book b) {
        if (!b.dirty || b.unreadable) return;
        try {
            CompoundTag tag = new CompoundTag();
            b.dims.forEach((k, v) -> tag.putLongArray(k, v.toLongArray()));
            Path f = file(s, id);
            // The dornetor_explored folder in the world root is created on first save.
            Files.createDirectories(f.getParent());
            NbtIo.writeCompressed(tag, f);
            b.dirty = false;
        } catch (Exception e) {
            LOG.warn("[Brouillard] sauvegarde de {} impossible : {}", id, e.toString());
        }
    }

    /**
     * Returns the live set, not a copy, so changes through it are what gets saved once dirty is
     * set.
     */
    public static LongOpenHashSet of(ServerPlayer p) {
        return book(p).of(dim(p));
    }

    // --- Fil de base (commun à tous les joueurs) ---

    private static final LongOpenHashSet NO_BASE = new LongOpenHashSet();
    /**
     * Base sets are read from _base.dat on first use and cached here; null means not loaded yet.
     */
    private static Map<String, LongOpenHashSet> base;

    private static Path baseFile(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_explored").resolve("_base.dat");
    }

    private static Map<String, LongOpenHashSet> bases(MinecraftServer s) {
        if (base != null) return base;
        base = new HashMap<>();
        Path f = baseFile(s);
        try {
            if (Files.exists(f)) {
                CompoundTag tag = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
                for (String k : tag.getAllKeys()) base.put(k, new LongOpenHashSet(tag.getLongArray(k)));
            }
        } catch (Exception e) {
            LOG.warn("[Brouillard] {} illisible : {}", f, e.toString());
        }
        return base;
    }

    public static LongOpenHashSet baseOf(ServerPlayer p) {
        // Shown callers only read the shared NO_BASE set, merging it into copies.
        return bases(p.server).getOrDefault(dim(p), NO_BASE);
    }

    /** Remplace le fil de base d'une dimension et le sauvegarde tout de suite ;
     *  chaque joueur présent le reçoit à sa prochaine synchro. */
    public static void setBase(MinecraftServer s, String dim, LongOpenHashSet chunks) {
        Map<String, LongOpenHashSet> all = bases(s);
        // The given set is stored as is, then the whole base file is rewritten with every
        // dimension.
        all.put(dim, chunks);
        try {
            CompoundTag tag = new CompoundTag();
            all.forEach((k, v) -> tag.putLongArray(k, v.toLongArray()));
            Path f = baseFile(s);
            Files.createDirectories(f.getParent());
            NbtIo.writeCompressed(tag, f);
        } catch (Exception e) {
            LOG.warn("[Brouillard] base de {} non sauvegardée : {}", dim, e.toString()); 
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Leaving SYNCED makes the next discover pass resend the full set, now including the
            // new base.
            if (dim(p).equals(dim)) SYNCED.remove(p.getUUID());
        }
    }

    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        long t = s.getTickCount();
        if (t % 10 == 0) { // ~2x/s suffit pour un brouillard
            for (ServerPlayer p : s.getPlayerList().getPlayers()) discover(p);
        }
        if (t % 6000 == 0) { // sauvegarde périodique (5 min)
            // save skips clean books, so this only writes players who found something new.
            BOOKS.forEach((id, b) -> save(s, id, b));
        }
        // Une fois par minute (décalé de 30 s) : envoi au site des fils qui ont bougé.
        if (t % 1200 == 600 && !WEB_DIRTY.isEmpty()) {
            // Iterates a copy; players whose book is no longer loaded were already pushed at
            // logout and are skipped. The set is cleared even if a push fails, so it is only
            // retried after the player marks it again.
            for (UUID id : new ArrayList<>(WEB_DIRTY)) {
                Book b = BOOKS.get(id);
                if (b != null) pushWeb(s, id, b);
            }
            WEB_DIRTY.clear();
        }
    }

    /** Envoie le fil du joueur au site, dimension par dimension (seulement les
     *  dimensions publiées par SmpMapExporter). Réponse traitée de façon asynchrone. */
    private static void pushWeb(MinecraftServer s, UUID id, Book b) {
        try {
            if (!SurvieApi.enabled()) return;
            for (var en : b.dims.entrySet()) {
                String dim = en.getKey();
                // "minecraft:overworld" becomes "overworld"; without a colon indexOf gives -1 and
                // the whole id is kept.
                String web = dim.substring(dim.indexOf(':') + 1);
                if (!SmpMapExporter.web(web)) continue;
                // Copied so merging the base never alters the player's own saved set.
                LongOpenHashSet all = new LongOpenHashSet(en.getValue());
                // Le fil de base est fusionné aussi.
                all.addAll(bases(s).getOrDefault(dim, NO_BASE));
                String js = all.isEmpty()
                        ? "{\"x0\": 0, \"z0\": 0, \"w\": 1, \"h\": 1, \"rows\": [\"0\"]}"
                        : revealJson(all);
                if (js == null) continue;
                // File name is reveal_ plus the UUID without hyphens; content is the JSON as
                // Base64 of its UTF-8 bytes.
                Map<String, String> file = Map.of("name",
                        "reveal_" + id.toString().replace("-", "") + ".json",
                        "data", java.util.Base64.getEncoder().encodeToString(
                                js.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                // The request completes later; its outcome is only logged and the caller never
                // waits for it.
                SurvieApi.side("POST", "/map/files", Map.of("dim", web, "files", java.util.List.of(file)))
                        .whenComplete((r, ex) -> {
                            if (r == null || !r.ok()) LOG.warn("[Brouillard] zone découverte de {} refusée par le site ({})",
                                    id, r == null ? ex : r.status());
                        });
            }
        } catch (Exception ex) {
            LOG.warn("[Brouillard] envoi au site : {}", ex.toString());
        }
    }

    /** Le fil au format « reveal » du site : grille de '1'/'0', une ligne par z, un
     *  caractère par morceau. null si vide ou trop grand. */
    private static String revealJson(LongOpenHashSet cs) {
        if (cs.isEmpty()) return null;
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long k : cs) {
            // ChunkPos.getX and getZ unpack the two 32-bit halves of the packed long.
            int x = ChunkPos.getX(k), z = ChunkPos.getZ(k);
            x0 = Math.min(x0, x); x1 = Math.max(x1, x);
            z0 = Math.min(z0, z); z1 = Math.max(z1, z);
        }
        // Example: chunks (-2,3) and (1,5) give x0=-2, x1=1, w=4 and z0=3, z1=5, h=3, a 12-cell
        // grid.
        int w = x1 - x0 + 1, h = z1 - z0 + 1;
        // The long multiply keeps a huge w × h from overflowing int; above 4,000,000 cells nothing
        // is sent for that dimension.
        if ((long) w * h > 4_000_000L) return null; // garde-fou mémoire
        char[][] g = new char[h][w];
        for (char[] row : g) java.util.Arrays.fill(row, '0');
        // Row is z − z0 and column x − x0: in the example, chunk (1,5) sets g[2][3].
        for (long k : cs) g[ChunkPos.getZ(k) - z0][ChunkPos.getX(k) - x0] = '1';
        // Capacity covers every cell plus quotes and separators per row and the header, so the
        // builder rarely grows.
        StringBuilder sb = new StringBuilder(w * h + h * 4 + 64);
        sb.append("{\"x0\": ").append(x0).append(", \"z0\": ").append(z0)
                .append(", \"w\": ").append(w).append(", \"h\": ").append(h).append(", \"rows\": [");
        for (int j = 0; j < h; j++) {
            if (j > 0) sb.append(", ");
            sb.append('"').append(g[j]).append('"');
        }
        return sb.append("]}").toString();
    }

    private static void discover(ServerPlayer p) {
        // The full set goes out before any incremental packet in a session.
        if (!SYNCED.contains(p.getUUID())) {
            sendAll(p);
            SYNCED.add(p.getUUID());
        }
        // here mixes the chunk long with the dimension's hash shifted left one bit; it is only
        // compared with LAST to skip rescanning when the player stays in the same chunk and
        // dimension, never stored in a chunk set.
        long here = net.minecraft.world.level.ChunkPos.asLong(p.chunkPosition().x, p.chunkPosition().z)
                ^ ((long) dim(p).hashCode() << 1); // combine chunk + dimension
        Long last = LAST.get(p.getUUID());
        if (last != null && last == here) return;
        LAST.put(p.getUUID(), here);

        Book b = book(p);
        LongOpenHashSet set = b.of(dim(p));
        LongArrayList fresh = new LongArrayList();
        int cx = p.chunkPosition().x, cz = p.chunkPosition().z;
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // With RADIUS 5 the bound is 26: offset (5,1) gives 26 and is kept, (5,2) gives 29
                // and (4,4) gives 32 are dropped, trimming the corners of the 11 × 11 square.
                if (dx * dx + dz * dz > RADIUS * RADIUS + 1) continue;
                long k = net.minecraft.world.level.ChunkPos.asLong(cx + dx, cz + dz);
                // add is true only for chunks not yet in the set, so fresh holds just the newly
                // revealed ones.
                if (set.add(k)) fresh.add(k);
            }
        }
        // Nothing new means no dirty flag, no site push and no packet.
        if (fresh.isEmpty()) return;
        b.dirty = true;
        WEB_DIRTY.add(p.getUUID());
        // false marks an incremental packet; only sendAll's first batch carries true.
        PacketDistributor.sendToPlayer(p, new ExploredChunksPacket(dim(p), false, fresh.toLongArray()));
    }

    /** Envoie TOUT le carnet de la dimension courante (connexions et changements de dimension). */
    public static void sendAll(ServerPlayer p) {
        // Le fil de base est envoyé avec le découvert.
        LongOpenHashSet merged = new LongOpenHashSet(book(p).of(dim(p)));
        // Base chunks already in the player's set count once, since both go into one hash set.
        merged.addAll(baseOf(p));
        long[] all = merged.toLongArray();
        // With nothing known, a single empty packet flagged true is still sent, so a full sync
        // always yields one first packet.
        if (all.length == 0) {
            PacketDistributor.sendToPlayer(p, new ExploredChunksPacket(dim(p), true, new long[0]));
            return;
        }
        // Example: 45,000 chunks give three packets, indices 0–19,999 flagged true, then
        // 20,000–39,999 and 40,000–44,999 flagged false.
        for (int i = 0; i < all.length; i += BATCH) {
            long[] part = Arrays.copyOfRange(all, i, Math.min(all.length, i + BATCH));
            PacketDistributor.sendToPlayer(p, new ExploredChunksPacket(dim(p), i == 0, part));
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            SYNCED.remove(p.getUUID()); // forcera l'envoi complet au prochain passage
            // Clearing LAST makes discovery scan even if the player reappears in the chunk last
            // recorded.
            LAST.remove(p.getUUID());
            // Le fil sera envoyé au site au prochain envoi périodique.
            WEB_DIRTY.add(p.getUUID());
        }
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // A full send of the new dimension's set follows at the next discover pass.
            SYNCED.remove(p.getUUID());
            LAST.remove(p.getUUID());
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Removing the book means the next access reloads it from the file just saved.
        Book b = BOOKS.remove(p.getUUID());
        if (b != null) save(p.server, p.getUUID(), b);
        // Envoie au site le dernier fil s'il a bougé.
        if (b != null && WEB_DIRTY.remove(p.getUUID())) pushWeb(p.server, p.getUUID(), b);
        LAST.remove(p.getUUID());
        SYNCED.remove(p.getUUID());
    }

    /** Oublie les souvenirs d'un joueur (admin) et renvoie aussitôt au site un fil sans
     *  ses découvertes. Rend le nombre de morceaux oubliés, -1 si déjà vierge. */
    public static long forget(MinecraftServer s, UUID id) {
        // Unsaved discoveries in memory are dropped, not saved; an unloaded player's file is read
        // only to count its chunks.
        Book old = BOOKS.remove(id);
        if (old == null) old = load(s, id); // pas chargé : on lit le fichier pour le compte
        LAST.remove(id);
        SYNCED.remove(id);
        WEB_DIRTY.remove(id);
        long n = 0;
        // Empty sets under the same dimensions: pushWeb merges them with the base, so the site
        // gets a base-only reveal, or a single unrevealed cell for a dimension with no base.
        Book base = new Book(); // mêmes dimensions, mais vidées
        for (var e : old.dims.entrySet()) {
            n += e.getValue().size();
            base.of(e.getKey());
        }
        boolean had = false;
        try {
            // deleteIfExists is true only when a file was there; an online player's next discover
            // reloads an empty book and, SYNCED being cleared, resends it in full.
            had = Files.deleteIfExists(file(s, id));
        } catch (Exception ex) { LOG.warn("[Brouillard] {} non effacé : {}", id, ex.toString()); }
        pushWeb(s, id, base);
        // -1 only when no file existed and no chunks were counted; an existing file with no chunks
        // gives 0.
        return !had && n <= 0 ? -1 : n;
    }

    public static void onServerStopping(ServerStoppingEvent e) {
        BOOKS.forEach((id, b) -> save(e.getServer(), id, b));
        // Setting base to null makes bases reread _base.dat, so another world never reuses this
        // cache.
        base = null; // rechargé au prochain monde
    }

    // --- Commandes ---

    public static void registerCommands(RegisterCommandsEvent e) {
        // Needs permission level 2; without a player argument the target is the sender, who must
        // then be a player.
        e.getDispatcher().register(Commands.literal("brouillard").requires(s -> s.hasPermission(2))
                .then(Commands.argument("action", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"tout", "vide"}, b))
                        .executes(c -> admin(c.getSource(), StringArgumentType.getString(c, "action"),
                                c.getSource().getPlayerOrException()))
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> admin(c.getSource(),
                                        StringArgumentType.getString(c, "action"),
                                        EntityArgument.getPlayer(c, "joueur"))))));
    }

    private static int admin(CommandSourceStack src, String action, ServerPlayer p) {
        // Only the target's current dimension is changed.
        LongOpenHashSet set = book(p).of(dim(p));
        if (action.equals("vide")) set.clear();
        else if (action.equals("tout")) {
            // BakedMap is asked by the path part of the dimension id, such as "overworld".
            set.addAll(BakedMap.knownChunks(p.level().dimension().location().getPath()));
        } else {
            src.sendFailure(Component.literal("tout ou vide"));
            return 0;
        }
        // dirty makes the next save persist the change; the site only gets it once a later
        // discovery or login adds the player to WEB_DIRTY.
        book(p).dirty = true;
        sendAll(p);
        src.sendSuccess(() -> Component.literal("Brouillard de " + p.getName().getString()
                + " : " + set.size() + " tronçons découverts"), true);
        return 1;
    }
}
