/*
 * Keeps a block-column web map for the dimensions listed under map.dims. At startup it loads each
 * dimension's state index. Each tick it rescans a few chunks near players and hashes their
 * per-column block runs; a 64×64 tile is marked dirty only when a hash changes. Every 30 s, flush
 * writes dirty tiles, touched 256-block LOD regions and the state index to disk, then posts them
 * through SurvieApi for web dimensions. In parallel it posts live positions every second and
 * precise positions every 4 ticks, while /mapgen walks saved chunks under region tickets within a
 * per-tick time budget. All maps and queues are static and used from the server thread; only the
 * busy flags, PRECISE, GROUND and liveWarnAt are also touched by request completions.
 */
package com.dornetor.mod.server.map;

import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.server.map.bake.BakedMap;
import com.dornetor.mod.server.survie.SurvieApi;
import com.dornetor.mod.ship.ShipEntity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Carte web des mondes suivis (clé {@code map.dims}) : colonnes (hauteur, état) du
 * terrain en tuiles, relief simplifié et positions en direct, envoyés par l'API
 * side-car.
 *
 * <p>Les chunks autour des joueurs sont relus en continu (budget fixe par tick) ; une
 * tuile n'est marquée « sale » que si le contenu de ses colonnes change.
 */
public final class SmpMapExporter {

    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /**
     * A tile is 4×4 chunks, so its coordinates come from floorDiv(block, 64); chunk -1 starts at
     * block -16 and falls in tile -1, not tile 0.
     */
    private static final int TILE = 64;            // carrés de 64 colonnes
    /**
     * Rings 0 to 8 give a 17×17 square of 289 chunks per player, which takes about 145 ticks to
     * drain at two chunks per tick.
     */
    private static final int RADIUS = 8;           // rayon de relecture autour des joueurs, en chunks
    /**
     * A region keeps one sample every second column, so LOD / 2 must equal LN for the index
     * arithmetic in lodSamples and lodRegion to line up.
     */
    private static final int LOD = 256;            // carrés de 256 colonnes pour le relief simplifié
    /**
     * LN × LN = 16384 samples of 4 bytes each, so an uncompressed region file is 12 + 65536 bytes.
     */
    private static final int LN = 128;             // points par côté d'une région de relief (une colonne sur deux)

    /**
     * Per-dimension state. states, idx and visible are parallel and only ever grow, so an id
     * written into a tile keeps its meaning for as long as states.json is kept.
     */
    private static final class Dim {
        final ResourceKey<Level> key;
        final String name;         // chemin de la clé (« quartier »)
        final Path dir;            // <monde>/smp_map/<name>
        final List<String> states = new ArrayList<>();
        final Map<String, Integer> idx = new HashMap<>();
        /**
         * Packed chunk position to deepHashCode of its last runs. This map is in memory only, so
         * after a restart the first check of every chunk finds no old hash and marks its tiles
         * dirty.
         */
        final Map<Long, Integer> hashes = new HashMap<>();
        /**
         * Packed tile coordinates (tx, tz). Filled by check and by zone rereads, and drained up to
         * 24 per pass by flush.
         */
        final Set<Long> dirtyTiles = new HashSet<>();
        final List<Boolean> visible = new ArrayList<>(); // état « dessinable » (pas plein air)
        final Map<Long, short[]> lodY = new HashMap<>();  // hauteurs de surface par région de 256
        final Map<Long, char[]> lodId = new HashMap<>();  // id d'état de surface par région de 256
        /**
         * Region keys whose samples changed since they were last written. flush and genFinish
         * clear it.
         */
        final Set<Long> dirtyLods = new HashSet<>();
        /**
         * Set when id() interns a new state. It is cleared only after states.json has been
         * written, so a failed write retries on the next flush.
         */
        boolean statesChanged;

        Dim(ResourceKey<Level> key, Path dir) {
            this.key = key;
            // Only the path of the key is kept. "foxdeathmod:quartier" becomes "quartier", which
            // is also the name used in file paths and in API bodies.
            this.name = key.location().getPath();
            this.dir = dir;
        }

        /** Index de l'état, ajouté à la table au premier passage. */
        int id(BlockState s) {
            // The canonical string from stateName is the key, so two BlockStates with equal
            // properties always share one id.
            String k = stateName(s);
            Integer i = idx.get(k);
            if (i == null) {
                // A new id is the current list size, and it is appended to all three parallel
                // lists at once so they stay the same length.
                i = states.size();
                states.add(k);
                idx.put(k, i);
                visible.add(seen(s));
                statesChanged = true;
            }
            return i;
        }

        boolean visible(int id) {
            // Id 0 (air) is never visible. An id past the end of the table, for example one read
            // from an old tile file, also counts as invisible instead of throwing.
            return id > 0 && id < visible.size() && visible.get(id);
        }
    }

    private static final Map<ResourceKey<Level>, Dim> DIMS = new HashMap<>();
    /**
     * Each job is {index into ORDER, packed chunk}. onServerTick consumes two per tick.
     */
    private static final ArrayDeque<long[]> SCAN = new ArrayDeque<>();      // {index dim, coord}
    /**
     * A dimension's position in this list is the index stored in SCAN jobs. Entries are only
     * appended at startup, so the indices stay stable.
     */
    private static final List<Dim> ORDER = new ArrayList<>();

    /**
     * Written from request completions, so it is volatile. It throttles refusal warnings to one
     * every 300000 ms.
     */
    private static volatile long liveWarnAt;
    /**
     * Each flag is set just before its POST and cleared in the completion, so at most one live and
     * one file upload are in flight at a time.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean LIVE_BUSY = new java.util.concurrent.atomic.AtomicBoolean();
    private static final java.util.concurrent.atomic.AtomicBoolean FILES_BUSY = new java.util.concurrent.atomic.AtomicBoolean();

    private SmpMapExporter() {}

    public static void onServerStarted(ServerStartedEvent e) {
        MinecraftServer server = e.getServer();
        // With the API disabled nothing is loaded, so DIMS stays empty and onServerTick returns at
        // once every tick.
        if (!SurvieApi.enabled()) return;
        String list = SurvieApi.property("map.dims", "foxdeathmod:quartier,foxdeathmod:quartier2");
        // Mondes dont les fichiers partent par l'API.
        for (String w : SurvieApi.property("map.web", "quartier,quartier2").split(",")) {
            // WEB holds dimension path names such as "quartier". It is compared with Dim.name, not
            // with full ids.
            WEB.add(w.trim());
        }
        for (String d : list.split(",")) {
            d = d.trim();
            // Blank entries, for example from a trailing comma, are skipped.
            if (d.isEmpty()) continue;
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(d));
            // Files go under <world root>/smp_map/<path of the dimension id>.
            Dim dim = new Dim(key, server.getWorldPath(LevelResource.ROOT)
                    .resolve("smp_map").resolve(key.location().getPath()));
            try {
                // Les états déjà publiés gardent leur index entre les redémarrages.
                Path st = dim.dir.resolve("states.json");
                if (Files.exists(st)) {
                    // Each name's position in the saved list is its id. Visibility is recomputed
                    // by parsing the name, because the file holds names only.
                    List<String> s = GSON.fromJson(Files.readString(st, StandardCharsets.UTF_8),
                            new TypeToken<List<String>>() {}.getType());
                    for (String x : s) {
                        dim.idx.put(x, dim.states.size());
                        dim.states.add(x);
                        dim.visible.add(seen(x));
                    }
                } else {
                    // On a fresh start index 0 is reserved for air, which matches chunkRuns
                    // mapping air to 0 without interning it.
                    dim.states.add("minecraft:air");
                    dim.idx.put("minecraft:air", 0);
                    dim.visible.add(false);
                }
            } catch (Exception ex) {
                // États illisibles : le monde n'est pas suivi plutôt que réindexé à neuf.
                LOG.error("[Carte web] états de {} illisibles", d, ex);
                continue;
            }
            DIMS.put(key, dim);
            ORDER.add(dim);
        }
        LOG.info("[Carte web] relief suivi pour {}", DIMS.keySet());
    }

    /**
     * Order within a tick: generation step, live and precise sends, queue refill, two chunk
     * checks, then possibly a flush. At 20 ticks per second, t % 20 fires once a second and t %
     * 600 == 300 fires every 30 s, the first time at tick 300.
     */
    public static void onServerTick(ServerTickEvent.Post e) {
        if (DIMS.isEmpty()) return;
        MinecraftServer server = e.getServer();
        int t = server.getTickCount();
        // Active only while a /mapgen run or zone reread is in progress.
        if (gen != null) genTick(server);
        if (t % 20 == 0) sendLive(server);
        if (t % 4 == 0) sendPrecise(server); // positions précises, tous les 4 ticks
        // Les chunks chargés autour des joueurs sont relus régulièrement (budget fixe) ;
        // une tuile n'est marquée « sale » que si le contenu de ses colonnes change.
        if (SCAN.isEmpty() && t % 20 == 0) refillScan(server);
        for (int k = 0; k < 2 && !SCAN.isEmpty(); k++) { // ~40 chunks/s max
            long[] job = SCAN.poll();
            Dim d = ORDER.get((int) job[0]);
            ServerLevel lvl = server.getLevel(d.key);
            // If the dimension is not loaded, the job is dropped. The next refill queues it again.
            if (lvl != null) check(lvl, d, ChunkPos.getX(job[1]), ChunkPos.getZ(job[1]));
        }
        // Envoi des tuiles salies, toutes les 30 s.
        if (t % 600 == 300) flush(server);
    }

    /** Remplit la file de relecture avec les chunks autour des joueurs, anneau par anneau. */
    private static void refillScan(MinecraftServer server) {
        // Deduplicates chunks shared by several players in the same dimension.
        Set<Long> seen = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Dim d = DIMS.get(p.level().dimension());
            if (d == null) continue;
            int di = ORDER.indexOf(d);
            // The shift floors toward negative infinity, so block x = -1 gives chunk -1.
            int pcx = p.blockPosition().getX() >> 4, pcz = p.blockPosition().getZ() >> 4;
            for (int r = 0; r <= RADIUS; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only cells at Chebyshev distance exactly r are kept, so ring 0 gives one
                        // chunk, ring 1 gives eight, and nearer chunks are queued first.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        long key = ChunkPos.asLong(pcx + dx, pcz + dz);
                        // Mixes the chunk key with the dimension index so the same chunk position
                        // in two dimensions is queued twice.
                        if (seen.add(key * 31 + di)) SCAN.add(new long[]{di, key});
                    }
                }
            }
        }
    }

    /**
     * Relit un chunk et marque ses tuiles sales si le <u>contenu de ses colonnes</u>
     * (runs d'états) a changé, pas seulement sa surface.
     */
    public static void checkChunk(ServerLevel lvl, int cx, int cz) {
        // Public entry for callers outside the tick loop. Untracked dimensions are ignored.
        Dim d = DIMS.get(lvl.dimension());
        if (d != null) check(lvl, d, cx, cz);
    }

    private static void check(ServerLevel lvl, Dim d, int cx, int cz) {
        // getChunkNow never loads a chunk, so an unloaded chunk is simply skipped. chunkRuns
        // relies on this check having been made.
        if (lvl.getChunkSource().getChunkNow(cx, cz) == null) return;
        int[][] runs = chunkRuns(lvl, d, cx, cz);
        int h = java.util.Arrays.deepHashCode(runs);
        long key = ChunkPos.asLong(cx, cz);
        // The new hash is stored before the comparison, so a changed chunk does not mark its tiles
        // again until its content changes once more.
        Integer old = d.hashes.put(key, h);
        if (old != null && old == h) return;
        // La tuile qui contient ce chunk, et celles de ses voisins (les colonnes de
        // bordure dépendent du chunk d'à côté).
        for (int[] o : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            int nx = cx + o[0], nz = cz + o[1];
            d.dirtyTiles.add(ChunkPos.asLong(Math.floorDiv(nx * 16, TILE), Math.floorDiv(nz * 16, TILE)));
        }
    }

    /**
     * Runs des 16×16 colonnes du chunk, de haut en bas : {début, longueur, id} par suite
     * d'états identiques (l'air n'est pas noté).
     */
    private static int[][] chunkRuns(ServerLevel lvl, Dim d, int cx, int cz) {
        // The output is indexed j*16+i (z-major). Each run is {top y, length going down, id}.
        // Example column: grass at 70, dirt 69..67, air, stone 60..50 gives {70,1,grass,
        // 69,3,dirt, 60,11,stone}.
        int x0 = cx << 4, z0 = cz << 4, minY = lvl.getMinBuildHeight();
        // Surfaces et planchers sur 18×18 : le chunk et une colonne de bordure.
        int[] top = new int[(16 + 2) * (16 + 2)];
        int[] floor = new int[(16 + 2) * (16 + 2)];
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int i = -1; i <= 16; i++) {
            for (int j = -1; j <= 16; j++) {
                int wx = x0 + i, wz = z0 + j, k = (i + 1) * (16 + 2) + j + 1;
                boolean inside = i >= 0 && i < 16 && j >= 0 && j < 16;
                // Bordure dans un chunk non chargé : plancher inconnu.
                if (!inside && lvl.getChunkSource().getChunkNow(wx >> 4, wz >> 4) == null) {
                    floor[k] = Integer.MAX_VALUE;
                } else {
                    // One below the WORLD_SURFACE height is the highest non-air block. In an empty
                    // column it is minY - 1, which the check at the run loop rejects.
                    int h = lvl.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                    top[k] = h;
                    floor[k] = MapColumns.floorOf(lvl, wx, wz, h, minY, mp);
                }
            }
        }
        // A lows entry of Integer.MAX_VALUE makes that column produce no runs.
        int[] lows = MapColumns.lows(lvl, x0, z0, top, floor, minY, mp);
        int[][] out = new int[16 * 16][];
        // Sections d'air repérées une fois par chunk, pour descendre dans les cavités.
        LevelChunk chunk = lvl.getChunkSource().getChunkNow(cx, cz);
        boolean[] airy = MapColumns.airySections(chunk);
        for (int j = 0; j < 16; j++) {
            for (int i = 0; i < 16; i++) {
                int k = (i + 1) * (16 + 2) + j + 1;
                int h = top[k];
                List<Integer> r = new ArrayList<>();
                // Columns with no block or no known bottom become empty arrays, not null.
                if (h >= minY && lows[k] != Integer.MAX_VALUE) {
                    // La colonne descend jusqu'au fond de la cavité sous elle, s'il y en a une.
                    int low = Math.min(lows[k],
                            MapColumns.cavityBottom(chunk, airy, x0 + i, z0 + j, lows[k], mp));
                    int prev = -1, start = 0, n = 0;
                    for (int y = h; y >= low; y--) {
                        BlockState s = lvl.getBlockState(mp.set(x0 + i, y, z0 + j));
                        // Air maps to 0 and is never interned. Runs of id 0 are never emitted, so
                        // air shows up only as gaps between runs.
                        int v = s.isAir() ? 0 : d.id(s);
                        if (v == prev) n++;
                        else {
                            // A run is flushed when the id changes. The block at y then starts the
                            // next run with length 1.
                            if (prev > 0) { r.add(start); r.add(n); r.add(prev); }
                            prev = v; start = y; n = 1;
                        }
                    }
                    if (prev > 0) { r.add(start); r.add(n); r.add(prev); }
                }
                // An empty list becomes a zero-length array. buildTile writes that as a column
                // with 0 runs.
                out[j * 16 + i] = r.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        return out;
    }

    /** « Dessinable » : un fluide, ou un état qui a une forme de collision. */
    private static boolean seen(BlockState s) {
        // Examples: water is visible through its fluid, short grass has an empty collision shape
        // and is invisible, so LOD sampling looks past it to the block below. Waterlogged states
        // count as visible.
        if (s.isAir()) return false;
        if (!s.getFluidState().isEmpty()) return true;
        // The shape is taken in an empty getter at the origin, so it ignores neighbouring blocks.
        return !s.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                net.minecraft.core.BlockPos.ZERO).isEmpty();
    }

    private static boolean seen(String state) {
        try {
            // Parsed against the live block registry without NBT. This rebuilds visibility for
            // names loaded from states.json.
            return seen(net.minecraft.commands.arguments.blocks.BlockStateParser.parseForBlock(
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), state, false).blockState());
        } catch (Exception ignored) {
            return true; // état que le serveur ne reconnaît pas : gardé visible
        }
    }

    private static String stateName(BlockState s) {
        // Builds "namespace:block[prop=value,...]" with properties sorted by name, for example
        // "minecraft:oak_log[axis=y]", so the string does not depend on property iteration order.
        StringBuilder b = new StringBuilder(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
        List<Property<?>> props = new ArrayList<>(s.getProperties());
        if (!props.isEmpty()) {
            props.sort(Comparator.comparing(Property::getName));
            b.append('[');
            for (int i = 0; i < props.size(); i++) {
                if (i > 0) b.append(',');
                b.append(props.get(i).getName()).append('=').append(value(s, props.get(i)));
            }
            b.append(']');
        }
        return b.toString();
    }

    private static <T extends Comparable<T>> String value(BlockState s, Property<T> p) {
        // The generic type lets getName accept the value with its matching type T.
        return p.getName(s.getValue(p));
    }

    /**
     * Écrit sur disque les tuiles salies (24 par monde et par passage au plus), le relief
     * simplifié touché et l'index d'états, puis envoie ces fichiers par l'API pour les
     * mondes web.
     */
    private static void flush(MinecraftServer server) {
        // While a previous upload is pending the whole pass is skipped. Dirty sets are kept and
        // handled 30 s later.
        if (FILES_BUSY.get()) return;
        List<Map<String, String>> files = new ArrayList<>();
        List<String> dims = new ArrayList<>();
        for (Dim d : ORDER) {
            // Dimensions with no dirty tiles and no new states are skipped.
            if (d.dirtyTiles.isEmpty() && !d.statesChanged) continue;
            ServerLevel lvl = server.getLevel(d.key);
            // If the level is not loaded, its tiles stay dirty until a later pass.
            if (lvl == null) continue;
            Iterator<Long> it = d.dirtyTiles.iterator();
            // At most 24 tiles per dimension per pass, so 60 dirty tiles take three passes, about
            // 90 s. A tile is removed before it is built, so one that throws, or one with no
            // loaded chunk (null), is not retried until its chunks change again.
            for (int n = 0; it.hasNext() && n < 24; n++) {
                long tk = it.next();
                it.remove();
                int tx = ChunkPos.getX(tk), tz = ChunkPos.getZ(tk);
                try {
                    byte[] gz = buildTile(lvl, d, tx, tz);
                    if (gz != null) {
                        Path f = d.dir.resolve("tiles").resolve(tx + "_" + tz + ".bin");
                        Files.createDirectories(f.getParent());
                        Files.write(f, gz);
                        // Called only after the file is on disk.
                        BakedMap.tileChanged(d.name, tx, tz);
                        // Each entry carries the dimension name, the path relative to the
                        // dimension folder, and the gzip bytes in Base64.
                        files.add(Map.of("dim", d.name, "name", "tiles/" + tx + "_" + tz + ".bin",
                                "data", Base64.getEncoder().encodeToString(gz)));
                    }
                } catch (Exception ex) {
                    LOG.warn("[Carte web] tuile {} {} : {}", tx, tz, ex.toString());
                }
            }
            // Relief simplifié : seules les régions que ces tuiles ont touchées.
            for (long rk : d.dirtyLods) {
                try {
                    byte[] gz = lodFile(d, rk);
                    String name = "lod/" + ChunkPos.getX(rk) + "_" + ChunkPos.getZ(rk) + ".bin";
                    Path f = d.dir.resolve(name);
                    Files.createDirectories(f.getParent());
                    Files.write(f, gz);
                    files.add(Map.of("dim", d.name, "name", name,
                            "data", Base64.getEncoder().encodeToString(gz)));
                } catch (IOException ex) {
                    LOG.warn("[Carte web] relief simplifié : {}", ex.toString());
                }
            }
            // Cleared even if a write failed. That region is only rewritten once one of its
            // samples changes again.
            d.dirtyLods.clear();
            // L'index d'états, s'il a grandi : sur disque et dans le même envoi.
            if (d.statesChanged) try {
                String js = GSON.toJson(d.states);
                Files.createDirectories(d.dir);
                Files.writeString(d.dir.resolve("states.json"), js, StandardCharsets.UTF_8);
                files.add(Map.of("dim", d.name, "name", "states.json",
                        "data", Base64.getEncoder().encodeToString(js.getBytes(StandardCharsets.UTF_8))));
                d.statesChanged = false;
            } catch (IOException ex) {
                LOG.warn("[Carte web] états : {}", ex.toString());
            }
            if (!dims.contains(d.name)) dims.add(d.name);
        }
        // Files for non-web dimensions have already been written to disk. Only the upload is
        // limited here.
        files.removeIf(f -> !WEB.contains(f.get("dim"))); // seuls les mondes web sont envoyés
        if (files.isEmpty()) return;
        // The flag is set only when something is actually sent.
        FILES_BUSY.set(true);
        // Un envoi par monde.
        Map<String, List<Map<String, String>>> by = new LinkedHashMap<>();
        for (Map<String, String> f : files)
            by.computeIfAbsent(f.get("dim"), k -> new ArrayList<>())
                    .add(Map.of("name", f.get("name"), "data", f.get("data")));
        var all = new ArrayList<CompletableFuture<SurvieApi.Result>>();
        // One POST per dimension, with body {"dim": name, "files": [{name, data}, ...]}.
        for (var en : by.entrySet())
            all.add(SurvieApi.side("POST", "/map/files", Map.of("dim", en.getKey(), "files", en.getValue())));
        java.util.concurrent.CompletableFuture.allOf(all.toArray(new java.util.concurrent.CompletableFuture[0]))
                .whenComplete((v, ex) -> {
                    FILES_BUSY.set(false);
                    for (var f : all) {
                        var r = f.isCompletedExceptionally() ? null : f.getNow(null);
                        if (r == null || !r.ok())
                            LOG.warn("[Carte web] envoi des tuiles refusé ({})", r == null ? "?" : r.status());
                    }
                });
        // Counts the files handed to the requests before any of them has completed.
        LOG.info("[Carte web] {} fichier(s) envoyé(s)", files.size());
    }

    /** Tuile terrain : en-tête + 4096 colonnes (n, puis n × {y, longueur, id}). */
    private static byte[] buildTile(ServerLevel lvl, Dim d, int tx, int tz) throws IOException {
        // Indexed (z within tile) * 64 + (x within tile). Entries stay null for columns found
        // neither in the old file nor in a loaded chunk.
        int[][] cols = new int[TILE * TILE][];
        // Les chunks non chargés gardent les colonnes de la tuile déjà écrite.
        Path f = d.dir.resolve("tiles").resolve(tx + "_" + tz + ".bin");
        // A read or gzip error in the old file propagates as an IOException. The caller logs it
        // and writes nothing for this tile.
        if (Files.exists(f)) readTile(Files.readAllBytes(f), cols);
        boolean any = false;
        for (int a = 0; a < TILE / 16; a++) {
            for (int b = 0; b < TILE / 16; b++) {
                // Multiplying before dividing keeps this exact for negative tiles: tx = -2 gives
                // chunks -8 to -5.
                int cx = tx * TILE / 16 + a, cz = tz * TILE / 16 + b;
                if (lvl.getChunkSource().getChunkNow(cx, cz) == null) continue;
                int[][] r = chunkRuns(lvl, d, cx, cz);
                for (int j = 0; j < 16; j++)
                    for (int i = 0; i < 16; i++)
                        cols[(b * 16 + j) * TILE + a * 16 + i] = r[j * 16 + i];
                any = true;
            }
        }
        // Null means none of the 16 chunks was loaded, and the caller writes no file.
        if (!any) return null;
        // Relief simplifié depuis les mêmes colonnes.
        lodSamples(d, tx, tz, cols);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // 12-byte little-endian header: the ASCII tag, then tx and tz.
        ByteBuffer hdr = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        hdr.put("SMP1".getBytes(StandardCharsets.US_ASCII)).putInt(tx).putInt(tz);
        raw.write(hdr.array());
        for (int[] c : cols) {
            // A column is a short run count followed by y, length and id as shorts, so two runs
            // take 2 + 12 = 14 bytes. A null column is written as 0 runs. readTile reads length
            // and id back unsigned and y signed.
            int n = c == null ? 0 : c.length / 3;
            ByteBuffer bb = ByteBuffer.allocate(2 + n * 6).order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort((short) n);
            for (int k = 0; k < n; k++)
                bb.putShort((short) c[k * 3]).putShort((short) c[k * 3 + 1]).putShort((short) c[k * 3 + 2]);
            raw.write(bb.array());
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // The whole uncompressed buffer is gzipped in one piece.
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) { z.write(raw.toByteArray()); }
        return gz.toByteArray();
    }

    /** Relève, une colonne sur deux, la première surface visible dans le relief simplifié. */
    private static void lodSamples(Dim d, int tx, int tz, int[][] cols) {
        // Only even offsets are sampled, which gives 32×32 samples per tile and 128×128 per
        // 256-block region.
        for (int j = 0; j < TILE; j += 2) {
            for (int i = 0; i < TILE; i += 2) {
                int wx = tx * TILE + i, wz = tz * TILE + j;
                int rx = Math.floorDiv(wx, LOD), rz = Math.floorDiv(wz, LOD);
                long rk = ChunkPos.asLong(rx, rz);
                // lodRegion also fills lodId for this key, so the get on the next line is never
                // null.
                short[] ys = lodRegion(d, rk);
                char[] ids = d.lodId.get(rk);
                // Example: wx = -64, wz = 130 gives region (-1, 0) and local offsets 192 and 130,
                // so k = 65*128 + 96 = 8416.
                int k = (wz - rz * LOD) / 2 * (LOD / 2) + (wx - rx * LOD) / 2;
                // Premier run visible depuis le haut de la colonne.
                short y = Short.MIN_VALUE; char id = 0;
                int[] c = cols[j * TILE + i];
                // Runs are ordered from the top down, so the first visible one is the highest
                // drawable surface.
                if (c != null) for (int r = 0; r + 2 < c.length; r += 3) {
                    if (d.visible(c[r + 2])) {
                        y = (short) c[r]; id = (char) c[r + 2]; break;
                    }
                }
                // A region is marked dirty only if a sample actually changed, so rebuilding an
                // unchanged tile does not rewrite its LOD file.
                if (ys[k] != y || ids[k] != id) { ys[k] = y; ids[k] = id; d.dirtyLods.add(rk); }
            }
        }
    }

    /** Échantillons d'une région (hauteur + id d'état par point), chargés une fois puis tenus. */
    private static short[] lodRegion(Dim d, long rk) {
        // Once loaded, a region stays cached in lodY and lodId for the rest of the session.
        short[] ys = d.lodY.get(rk);
        if (ys != null) return ys;
        ys = new short[LN * LN];
        // Points missing from the file, or regions that have no file, keep the no-sample value.
        java.util.Arrays.fill(ys, Short.MIN_VALUE);
        char[] ids = new char[LN * LN];
        Path f = d.dir.resolve("lod").resolve(ChunkPos.getX(rk) + "_" + ChunkPos.getZ(rk) + ".bin");
        try {
            if (Files.exists(f)) {
                byte[] raw;
                try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(f)))) {
                    raw = z.readAllBytes();
                }
                ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                // Skips the 12-byte header (tag and region coordinates) without checking it.
                bb.position(12);
                // Stops early on a short file. Each point is 4 bytes: a signed short y and a char
                // id.
                for (int k = 0; k < LN * LN && bb.remaining() >= 4; k++) {
                    ys[k] = bb.getShort();
                    ids[k] = bb.getChar();
                }
            }
        } catch (IOException e) {
            LOG.warn("[Carte web] relief simplifié {} illisible", f);
        }
        d.lodY.put(rk, ys);
        d.lodId.put(rk, ids);
        return ys;
    }

    /** Fichier de relief simplifié : hauteur et id d'état par point de la région. */
    private static byte[] lodFile(Dim d, long rk) throws IOException {
        short[] ys = d.lodY.get(rk);
        char[] ids = d.lodId.get(rk);
        // 12 + 128*128*4 = 65548 bytes before gzip, in the same layout lodRegion reads.
        ByteBuffer bb = ByteBuffer.allocate(12 + LN * LN * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("SML1".getBytes(StandardCharsets.US_ASCII))
                .putInt(ChunkPos.getX(rk)).putInt(ChunkPos.getZ(rk));
        for (int k = 0; k < LN * LN; k++) bb.putShort(ys[k]).putChar(ids[k]);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) { z.write(bb.array()); }
        return gz.toByteArray();
    }

    /** Relit les colonnes d'une tuile déjà écrite. */
    private static void readTile(byte[] gz, int[][] cols) throws IOException {
        byte[] raw;
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            raw = z.readAllBytes();
        }
        ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(12); // en-tête « SMP1 » + x + z de la tuile
        // A truncated file stops the loop early. Columns never reached stay null and are written
        // back as 0 runs.
        for (int i = 0; i < TILE * TILE && bb.remaining() >= 2; i++) {
            // The run count is read unsigned. y stays signed because it can be below zero, while
            // length and id are read unsigned.
            int n = Short.toUnsignedInt(bb.getShort());
            int[] c = new int[n * 3];
            for (int k = 0; k < n; k++) {
                c[k * 3] = bb.getShort();
                c[k * 3 + 1] = Short.toUnsignedInt(bb.getShort());
                c[k * 3 + 2] = Short.toUnsignedInt(bb.getShort());
            }
            cols[i] = c;
        }
    }

    /** Mondes dont les fichiers de carte sont envoyés par l'API (clé {@code map.web}). */
    private static final Set<String> WEB = new HashSet<>();

    /**
     * Takes a path name such as "quartier". The set is filled in onServerStarted.
     */
    public static boolean web(String dim) { return WEB.contains(dim); }

    // ─── Position en direct (toutes les secondes) ──────────────────────────

    /** Dernière hauteur de sol connue par colonne, pour les chunks déchargés. */
    private static final Map<Long, Integer> GROUND = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Sol d'une colonne : lu à vif tant que le chunk est chargé (et retenu), sinon la
     * dernière valeur retenue.
     */
    private static Integer groundY(ServerLevel lv, int x, int z) {
        if (lv == null) return null;
        // Packs the dimension id's hash shifted left by 40 together with the block x/z packed by
        // ChunkPos.asLong, so one map holds every dimension.
        long k = ((long) lv.dimension().location().hashCode() << 40) ^ ChunkPos.asLong(x, z);
        // hasChunk is given chunk coordinates derived from the block position.
        if (lv.hasChunk(x >> 4, z >> 4)) {
            int y = lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            GROUND.put(k, y);
            return y;
        }
        // Null if the column was never seen loaded since startup, because GROUND is not saved. The
        // caller then leaves out "y".
        return GROUND.get(k); // dernière valeur connue
    }

    private static void sendLive(MinecraftServer server) {
        // Un seul envoi en vol à la fois.
        if (LIVE_BUSY.get()) return;
        List<Map<String, Object>> players = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Spectators are never sent.
            if (p.isSpectator()) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("uuid", p.getUUID().toString());
            o.put("name", p.getGameProfile().getName());
            o.put("dim", p.level().dimension().location().getPath());
            // Rounds to one decimal place: 12.345 becomes 123.45, rounds to 123, then 12.3.
            o.put("x", Math.round(p.getX() * 10) / 10.0);
            o.put("y", Math.round(p.getY() * 10) / 10.0);
            o.put("z", Math.round(p.getZ() * 10) / 10.0);
            o.put("yaw", Math.round(p.getYRot()));
            // Sol sous le joueur
            o.put("gy", p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    p.getBlockX(), p.getBlockZ()));
            players.add(o);
        }
        // Marqueurs des mondes suivis, puis leurs donjons.
        List<Map<String, Object>> markers = new ArrayList<>();
        for (Dim en : ORDER) {
            ResourceKey<Level> key = en.key;
            // Null when the dimension is not loaded. groundY then returns null for every marker
            // without a height.
            ServerLevel lv = server.getLevel(key);
            List<WorldMarkersPacket.Marker> ms = com.dornetor.mod.world.WindowPortals
                    .markers(server, key, id -> false);
            for (var m : ms) {
                Map<String, Object> mo = new LinkedHashMap<>(Map.of("dim", en.name, "kind", m.kind(),
                        "title", m.title(), "sub", m.sub(), "x", m.x(), "z", m.z()));
                // Hauteur du marqueur s'il en a une, sinon le sol de sa colonne.
                Integer gy = m.y() != Integer.MIN_VALUE ? m.y() : groundY(lv, m.x(), m.z());
                if (gy != null) mo.put("y", gy);
                markers.add(mo);
            }
            // Dungeons store the full "namespace:path" id, so each one appears only under its own
            // tracked dimension. Dungeon entries carry an id but no height.
            String key2 = key.location().toString();
            for (var dg : NaturalDungeons.all(server)) {
                if (!dg.dim.equals(key2)) continue;
                var m = com.dornetor.mod.world.WindowPortals.dungeonMarker(server, dg);
                markers.add(Map.of("dim", en.name, "kind", m.kind(), "title", m.title(), "sub", m.sub(),
                        "x", m.x(), "z", m.z(), "id", dg.id));
            }
        }
        // Navires signalés, avec leur équipage.
        List<Map<String, Object>> ships = new ArrayList<>();
        for (Object[] f : MapPresence.flagged(server)) {
            // Each entry is used as {ship entity, list of crew strings}.
            ShipEntity s = (ShipEntity) f[0];
            @SuppressWarnings("unchecked") List<String> crew = (List<String>) f[1];
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", s.getUUID().toString());
            o.put("dim", s.level().dimension().location().getPath());
            o.put("x", Math.round(s.getX() * 10) / 10.0);
            o.put("z", Math.round(s.getZ() * 10) / 10.0);
            // For ships, "gy" is the rounded y of the ship itself.
            o.put("gy", Math.round(s.getY()));
            o.put("crew", crew);
            ships.add(o);
        }
        // Donjons découverts, par joueur.
        Map<String, Object> seen = new LinkedHashMap<>();
        com.dornetor.mod.dungeon.DungeonDiscovery.all(server)
                .forEach((u, s) -> seen.put(u.toString(), new ArrayList<>(s)));
        // Quais possédés, par propriétaire.
        Map<String, List<Map<String, Object>>> docks = new LinkedHashMap<>();
        for (var d : com.dornetor.mod.ship.DockRegistry.allOwned(server)) {
            Map<String, Object> o = new LinkedHashMap<>();
            // Drops the namespace: "foxdeathmod:quartier" becomes "quartier". Without a colon,
            // indexOf returns -1 and the whole string is kept.
            o.put("dim", d.dim().substring(d.dim().indexOf(':') + 1));
            o.put("x", d.pos().getX()); o.put("y", d.pos().getY()); o.put("z", d.pos().getZ());
            o.put("size", d.size()); o.put("sub", d.sub());
            docks.computeIfAbsent(d.owner().toString(), k -> new ArrayList<>()).add(o);
        }
        // Navires possédés, par propriétaire.
        Map<String, List<Map<String, Object>>> mine = new LinkedHashMap<>();
        MapPresence.ownedShips().forEach((u, s) -> {
            Map<String, Object> o = new LinkedHashMap<>();
            // Slots used: 0 is the dimension id, 1 to 3 are x, y and z as Double, and 6 is the
            // name. y is floored to a whole block.
            String dim = (String) s[0]; o.put("dim", dim.substring(dim.indexOf(':') + 1));
            o.put("x", Math.round((double) s[1] * 10) / 10.0);
            o.put("y", (int) Math.floor((double) s[2]));
            o.put("z", Math.round((double) s[3] * 10) / 10.0);
            o.put("name", s[6]);
            mine.computeIfAbsent(u.toString(), k -> new ArrayList<>()).add(o);
        });
        // Set only once the body is ready, just before the request, so an exception while building
        // the body cannot leave the flag stuck on.
        LIVE_BUSY.set(true);
        // Map.of throws on a null value, so every entry here must be non-null. The copy into a
        // HashMap lets myships be added afterwards.
        java.util.Map<String, Object> body = new java.util.HashMap<>(Map.of("players", players,
                "markers", markers, "ships", ships, "seen", seen, "docks", docks,
                "wpSince", Waypoints.webSince()));
        body.put("myships", mine);
        SurvieApi.side("POST", "/map/live", body).whenComplete((r, ex) -> {
            // Cleared first, so the next second can send again even if handling the response
            // throws.
            LIVE_BUSY.set(false);
            if (r != null && r.ok()) {
                // La réponse porte les joueurs suivis en précis et les balises web.
                readPrecise(r.body());
                // readPrecise only swaps a volatile set and runs on the completion thread.
                // Waypoints.applyWeb is posted to the server thread.
                server.execute(() -> Waypoints.applyWeb(server, r.body()));
            } else if (System.currentTimeMillis() - liveWarnAt > 300000) {
                // Une fois par 5 minutes au plus, pour ne pas inonder le journal.
                liveWarnAt = System.currentTimeMillis();
                // Covers both a refused status and a failed request, where r is null and the
                // exception is logged instead.
                LOG.warn("[Carte web] POST /map/live refusé : {}", r != null ? (r.status() + " " + r.body()) : ex);
                // Le corps refusé est gardé sur disque pour diagnostic.
                try {
                    // Overwritten on each logged refusal. Write errors are ignored.
                    Files.writeString(server.getServerDirectory().resolve("smp_live_refuse.json"), GSON.toJson(body));
                } catch (Exception ignored) {}
            }
        });
    }

    // ─── Précis : position+altitude+orientation à grande cadence

    private static volatile java.util.Set<String> PRECISE = java.util.Set.of();
    /**
     * Keeps precise sends from overlapping, the same way LIVE_BUSY does for live sends.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean PRECISE_BUSY =
            new java.util.concurrent.atomic.AtomicBoolean();

    /** UUID (sans tirets, en minuscules) suivis en haute cadence. */
    private static void readPrecise(JsonElement body) {
        try {
            // A response with no "precise" key keeps the current set. An empty array clears it.
            if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("precise")) return;
            java.util.Set<String> s = new java.util.HashSet<>();
            for (JsonElement e : body.getAsJsonObject().getAsJsonArray("precise"))
                s.add(e.getAsString().replace("-", "").toLowerCase(java.util.Locale.ROOT));
            // The whole set is replaced in one write, so readers see either the old list or the
            // new one, never a partial one.
            PRECISE = s;
        } catch (Exception ignored) {
            // réponse mal formée : la liste précédente reste en place
        }
    }

    /** Positions précises des joueurs suivis, tous les 4 ticks. Un seul appel en vol à la fois. */
    private static void sendPrecise(MinecraftServer server) {
        // The volatile field is read once, so a response arriving mid-loop cannot change the list
        // being iterated.
        java.util.Set<String> want = PRECISE;
        if (want.isEmpty() || PRECISE_BUSY.get()) return;
        List<Map<String, Object>> players = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String id = p.getUUID().toString().replace("-", "");
            if (!want.contains(id)) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("uuid", id);
            o.put("dim", p.level().dimension().location().getPath());
            // Two decimal places, against one in the live send.
            o.put("x", Math.round(p.getX() * 100) / 100.0);
            o.put("y", Math.round(p.getY() * 100) / 100.0);
            o.put("z", Math.round(p.getZ() * 100) / 100.0);
            o.put("yaw", Math.round(p.getYRot()));
            o.put("gy", p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    p.getBlockX(), p.getBlockZ()));
            players.add(o);
        }
        // With no matching player online, no request is made and the flag is not touched.
        if (players.isEmpty()) return;
        PRECISE_BUSY.set(true);
        SurvieApi.side("POST", "/map/precise/pos", Map.of("players", players)).whenComplete((r, ex) -> {
            PRECISE_BUSY.set(false);
            // Each response can change which players are followed, so the list can shift every 4
            // ticks. A failure keeps the current list.
            if (r != null && r.ok()) readPrecise(r.body());
        });
    }

    // ─── Commande /mapgen : tuiles relues depuis les chunks enregistrés du monde ─────

    private static final TicketType<ChunkPos> GEN_TICKET = TicketType.create(
            "dornetor_mapgen", java.util.Comparator.comparingLong(ChunkPos::toLong), 2400);

    /**
     * genHold holds tickets for tiles next to next+3. With borders, each tile covers up to 6×6 =
     * 36 chunks.
     */
    private static final int GEN_WINDOW = 4;     // tuiles maintenues chargées à l'avance
    /**
     * waited grows by one per tick while the head tile is not ready, and 1800 ticks is about 90 s
     * at 20 ticks per second.
     */
    private static final int GEN_PATIENCE = 1800; // ~90 s de chunks non chargés avant d'écarter une tuile
    /**
     * Compared with System.nanoTime, this is half of a 50 ms tick.
     */
    private static final long GEN_BUDGET = 25_000_000L; // 25 ms de lecture par tick
    /**
     * Used as the disc radius in baseShape.
     */
    private static final int BASE_MARGIN = 6;     // marge autour des terres, en chunks

    /**
     * One /mapgen run. tiles is the visit order and next the index of the next tile. present
     * limits which chunks get tickets. land is filled only when reveal is set.
     */
    private static final class Gen {
        final Dim d;
        final ServerLevel lvl;
        final CommandSourceStack src;
        final boolean reveal;
        final LongOpenHashSet present;
        final long[] tiles;
        final LongOpenHashSet land = new LongOpenHashSet(); // chunks présents portant de la terre
        final long startedAt = System.currentTimeMillis();
        /**
         * wrote counts tiles written, skipped counts tiles given up, and lastTenth is the last
         * progress tenth reported.
         */
        int next, wrote, skipped, waited, lastTenth;
        boolean zone; // relecture localisée : pas de base relevée

        Gen(Dim d, ServerLevel lvl, CommandSourceStack src, boolean reveal,
                LongOpenHashSet present, long[] tiles) {
            this.d = d;
            this.lvl = lvl;
            this.src = src;
            this.reveal = reveal;
            this.present = present;
            this.tiles = tiles;
        }
    }

    /**
     * At most one run at a time. Null when idle, and onServerTick calls genTick only when it is
     * set.
     */
    private static Gen gen;

    public static void registerCommands(RegisterCommandsEvent e) {
        // Requires permission level 2. Bare /mapgen reads the whole saved world without revealing
        // the base.
        e.getDispatcher().register(Commands.literal("mapgen")
                .requires(s -> s.hasPermission(2))
                .executes(c -> genStart(c.getSource(), false))
                // base : relève aussi la forme des terres, rendue visible à tous à la fin.
                .then(Commands.literal("base").executes(c -> genStart(c.getSource(), true)))
                // stop : arrête la génération et rend les tickets de chargement.
                .then(Commands.literal("stop").executes(c -> {
                    Gen g = gen;
                    // Fails when no run is active.
                    if (g == null) {
                        c.getSource().sendFailure(Component.literal("Carte : aucune génération en cours"));
                        return 0;
                    }
                    // Cleared first so no further genTick step runs.
                    gen = null;
                    // Releases the tickets of the held window next to next+3, plus the tile just
                    // before it. Queued zones stay in ZONES.
                    for (int i = Math.max(0, g.next - 1); i < Math.min(g.tiles.length, g.next + 4); i++)
                        for (long ch : genChunks(g, g.tiles[i])) {
                            ChunkPos p = new ChunkPos(ch);
                            g.lvl.getChunkSource().removeRegionTicket(GEN_TICKET, p, 0, p);
                        }
                    c.getSource().sendSuccess(() -> Component.literal("Carte de " + g.d.name
                            + " : génération arrêtée (" + g.next + " / " + g.tiles.length + " tuiles relues)"), true);
                    return 1;
                }))
                // zone : relit les tuiles d'un rectangle.
                .then(Commands.literal("zone")
                        .then(Commands.argument("x1", IntegerArgumentType.integer())
                                .then(Commands.argument("z1", IntegerArgumentType.integer())
                                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                                                .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                        .executes(c -> genZone(c.getSource(),
                                                                IntegerArgumentType.getInteger(c, "x1"),
                                                                IntegerArgumentType.getInteger(c, "z1"),
                                                                IntegerArgumentType.getInteger(c, "x2"),
                                                                IntegerArgumentType.getInteger(c, "z2")))))))));
    }

    /** Relecture d'un rectangle en attente de son tour. */
    private record Zone(CommandSourceStack src, int x1, int z1, int x2, int z2) {}

    /**
     * FIFO of zone requests made while a run was active. genFinish starts them one at a time.
     */
    private static final java.util.ArrayDeque<Zone> ZONES = new java.util.ArrayDeque<>();

    private static int genZone(CommandSourceStack src, int x1, int z1, int x2, int z2) {
        // Une génération en cours : la zone attend son tour.
        if (gen != null) {
            ZONES.add(new Zone(src, x1, z1, x2, z2));
            src.sendSuccess(() -> Component.literal(
                    "Carte : zone mise en file (" + ZONES.size() + ")"), false);
            return 1;
        }
        ServerLevel lvl = src.getLevel();
        Dim d = DIMS.get(lvl.dimension());
        if (d == null) {
            src.sendFailure(Component.literal("Ce monde n'est pas suivi par la carte (map.dims)"));
            return 0;
        }
        // min/max lets the corners come in any order: x1 = 100, x2 = -20 gives chunks -2 to 6.
        int cx0 = Math.min(x1, x2) >> 4, cx1 = Math.max(x1, x2) >> 4;
        int cz0 = Math.min(z1, z2) >> 4, cz1 = Math.max(z1, z2) >> 4;
        LongOpenHashSet present = new LongOpenHashSet();
        // Reads every region header of the dimension, then keeps chunks within the zone plus one
        // chunk, because genChunks also loads a one-chunk border.
        for (long c : presentChunks(lvl)) {
            int cx = ChunkPos.getX(c), cz = ChunkPos.getZ(c);
            if (cx >= cx0 - 1 && cx <= cx1 + 1 && cz >= cz0 - 1 && cz <= cz1 + 1) present.add(c);
        }
        if (present.isEmpty()) {
            src.sendFailure(Component.literal("Aucun tronçon enregistré dans cette zone"));
            return 0;
        }
        // Tiles are left in hash order, not sorted. A tile with no saved chunk is ready at once,
        // but buildTile writes nothing for it.
        LongOpenHashSet tileSet = new LongOpenHashSet();
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++)
                tileSet.add(ChunkPos.asLong(Math.floorDiv(cx * 16, TILE), Math.floorDiv(cz * 16, TILE)));
        long[] tiles = tileSet.toLongArray();
        gen = new Gen(d, lvl, src, false, present, tiles);
        // Set after construction. genFinish then skips the LOD, state and bake steps, and genTile
        // queues each tile for the next flush.
        gen.zone = true;
        // Requests the first window right away, so chunks start loading before the next tick.
        genHold(gen);
        src.sendSuccess(() -> Component.literal("Carte de " + d.name
                + " : zone " + tiles.length + " tuile(s) à relire"), false);
        return 1;
    }

    private static int genStart(CommandSourceStack src, boolean reveal) {
        if (gen != null) {
            src.sendFailure(Component.literal("Carte : génération déjà en cours pour " + gen.d.name));
            return 0;
        }
        ServerLevel lvl = src.getLevel();
        Dim d = DIMS.get(lvl.dimension());
        if (d == null) {
            src.sendFailure(Component.literal("Ce monde n'est pas suivi par la carte (map.dims)"));
            return 0;
        }
        // Every chunk recorded in the region files, whether loaded or not.
        LongOpenHashSet present = presentChunks(lvl);
        if (present.isEmpty()) {
            src.sendFailure(Component.literal("Aucun tronçon enregistré dans ce monde"));
            return 0;
        }
        LongOpenHashSet tileSet = new LongOpenHashSet();
        for (long c : present)
            tileSet.add(ChunkPos.asLong(Math.floorDiv(ChunkPos.getX(c) * 16, TILE),
                    Math.floorDiv(ChunkPos.getZ(c) * 16, TILE)));
        // Ligne par ligne du nord au sud, chaque ligne d'ouest en est
        long[] tiles = Arrays.stream(tileSet.toLongArray()).boxed()
                .sorted(java.util.Comparator.comparingInt(ChunkPos::getZ).thenComparingInt(ChunkPos::getX))
                .mapToLong(Long::longValue).toArray();
        gen = new Gen(d, lvl, src, reveal, present, tiles);
        genHold(gen);
        // Reports the number of chunks, not tiles.
        src.sendSuccess(() -> Component.literal("Carte de " + d.name + " : " + present.size()
                + " tronçons à lire"), true);
        return 1;
    }

    /** Chunks <u>enregistrés</u> du monde, relevés dans les en-têtes des fichiers de régions. */
    private static LongOpenHashSet presentChunks(ServerLevel lvl) {
        LongOpenHashSet out = new LongOpenHashSet();
        Path dir = DimensionType.getStorageFolder(lvl.dimension(),
                lvl.getServer().getWorldPath(LevelResource.ROOT)).resolve("region");
        if (!Files.isDirectory(dir)) return out;
        try (var files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String[] p = f.getFileName().toString().split("\\.");
                // Expects "r.<x>.<z>.mca". Files smaller than the 4096-byte location table are
                // skipped.
                if (p.length != 4 || !p[0].equals("r") || !p[3].equals("mca") || Files.size(f) < 4096) continue;
                int rx = Integer.parseInt(p[1]), rz = Integer.parseInt(p[2]);
                byte[] head = new byte[4096];
                try (var in = Files.newInputStream(f)) {
                    // A short read skips the file.
                    if (in.readNBytes(head, 0, 4096) < 4096) continue;
                }
                // The default big-endian order matches region file headers. A non-zero location
                // entry means the chunk is stored.
                java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(head);
                for (int i = 0; i < 1024; i++)
                    if (bb.getInt() != 0) out.add(ChunkPos.asLong(rx * 32 + (i & 31), rz * 32 + (i >> 5)));
            }
        } catch (IOException | NumberFormatException e) {
            LOG.warn("[Carte] régions de {} illisibles : {}", lvl.dimension().location(), e.toString());
        }
        return out;
    }

    /** Chunks enregistrés d'une tuile, bordure d'un chunk comprise. */
    private static long[] genChunks(Gen g, long tile) {
        // n = 4, so a and b run from -1 to 4, a 6×6 block of 36 candidates. Only saved chunks are
        // returned, so the border columns chunkRuns reads are loaded too.
        int c0x = ChunkPos.getX(tile) * TILE / 16, c0z = ChunkPos.getZ(tile) * TILE / 16;
        int n = TILE / 16;
        LongArrayList out = new LongArrayList();
        for (int a = -1; a <= n; a++)
            for (int b = -1; b <= n; b++) {
                long k = ChunkPos.asLong(c0x + a, c0z + b);
                if (g.present.contains(k)) out.add(k);
            }
        return out.toLongArray();
    }

    private static void genHold(Gen g) {
        // Called every tick of a run. It re-adds tickets for the whole window, including chunks it
        // shares with tiles already finished.
        for (int i = g.next; i < Math.min(g.tiles.length, g.next + GEN_WINDOW); i++)
            for (long c : genChunks(g, g.tiles[i])) {
                ChunkPos p = new ChunkPos(c);
                g.lvl.getChunkSource().addRegionTicket(GEN_TICKET, p, 0, p);
            }
    }

    private static void genTick(MinecraftServer server) {
        Gen g = gen;
        // The loop keeps handling tiles until the 25 ms budget runs out or a tile is not ready.
        long until = System.nanoTime() + GEN_BUDGET;
        while (g.next < g.tiles.length && System.nanoTime() < until) {
            long tile = g.tiles[g.next];
            long[] chunks = genChunks(g, tile);
            boolean ready = true;
            for (long c : chunks) // jamais de chargement synchrone à un tel rythme
                if (g.lvl.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c)) == null) {
                    ready = false;
                    break;
                }
            if (ready) genTile(g, tile);
            else if (++g.waited < GEN_PATIENCE) break; // patienter, les tickets font leur travail
            else {
                // Attente trop longue : la tuile est sautée
                g.skipped++;
                LOG.warn("[Carte] tuile {} {} sautée : tronçons toujours pas chargés", ChunkPos.getX(tile), ChunkPos.getZ(tile));
            }
            // Reset once the tile is either processed or skipped.
            g.waited = 0;
            // Releases this tile's chunks, including border chunks shared with the next tile.
            // genHold at the end of the tick takes those back for tiles still in the window.
            for (long c : chunks) {
                ChunkPos p = new ChunkPos(c);
                g.lvl.getChunkSource().removeRegionTicket(GEN_TICKET, p, 0, p);
            }
            g.next++;
        }
        if (g.next >= g.tiles.length) genFinish(server, g);
        else {
            genHold(g);
            // Integer tenths: 37 of 120 tiles gives 3, reported as "30 %". lastTenth starts at 0,
            // so 0 % is never announced.
            int tenth = g.next * 10 / g.tiles.length;
            if (tenth != g.lastTenth) {
                g.lastTenth = tenth;
                genSay(g, "Carte de " + g.d.name + " : " + (tenth * 10) + " %");
            }
        }
    }

    private static void genTile(Gen g, long tile) {
        int tx = ChunkPos.getX(tile), tz = ChunkPos.getZ(tile);
        try {
            byte[] gz = buildTile(g.lvl, g.d, tx, tz);
            if (gz != null) {
                Path f = g.d.dir.resolve("tiles").resolve(tx + "_" + tz + ".bin");
                Files.createDirectories(f.getParent());
                Files.write(f, gz);
                // Counts only tiles that produced a file.
                g.wrote++;
                // Relecture de zone : la tuile repart au prochain envoi.
                if (g.zone) g.d.dirtyTiles.add(tile);
            }
        } catch (Exception ex) {
            // Any exception is logged and the run continues. Land is still sampled below when
            // reveal is set.
            LOG.warn("[Carte] tuile {} {} : {}", tx, tz, ex.toString());
        }
        // Base : chunks présents qui portent de la terre.
        if (!g.reveal) return;
        int c0x = tx * TILE / 16, c0z = tz * TILE / 16;
        for (int a = 0; a < TILE / 16; a++)
            for (int b = 0; b < TILE / 16; b++) {
                // Only the tile's own 4×4 chunks, not the border, and only chunks that are saved.
                if (!g.present.contains(ChunkPos.asLong(c0x + a, c0z + b))) continue;
                if (hasLand(g.lvl, c0x + a, c0z + b)) g.land.add(ChunkPos.asLong(c0x + a, c0z + b));
            }
    }

    /** Au moins une surface solide (ni air ni fluide) parmi une colonne sur deux du chunk. */
    private static boolean hasLand(ServerLevel lvl, int cx, int cz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // 8×8 = 64 sampled columns per chunk. It returns on the first solid, non-fluid top block.
        for (int i = 0; i < 16; i += 2) {
            for (int j = 0; j < 16; j += 2) {
                int x = (cx << 4) + i, z = (cz << 4) + j;
                BlockState s = lvl.getBlockState(mp.set(x, lvl.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z));
                if (!s.isAir() && s.getFluidState().isEmpty()) return true;
            }
        }
        return false;
    }

    private static void genSay(Gen g, String text) {
        LOG.info("[Carte] {}", text);
        // getPlayer is null when the command came from the console, so the message then only goes
        // to the log.
        ServerPlayer p = g.src.getPlayer();
        // Dans la barre d'action du joueur qui a lancé la commande
        if (p != null && !p.hasDisconnected()) p.displayClientMessage(Component.literal(text), true);
    }

    private static void genFinish(MinecraftServer server, Gen g) {
        // Cleared first so a queued zone started at the end can set gen again.
        gen = null;
        Dim d = g.d;
        // Relecture de zone : rien d'autre à écrire, les tuiles partent au prochain envoi.
        if (g.zone) {
            String done = "Carte de " + d.name + " : zone relue (" + g.wrote + " tuile(s)"
                    + (g.skipped > 0 ? ", " + g.skipped + " sautée(s)" : "") + ")";
            LOG.info("[Carte] {}", done);
            g.src.sendSuccess(() -> Component.literal(done), false);
            // Zone suivante de la file, s'il y en a.
            Zone z = ZONES.poll();
            if (z != null) genZone(z.src(), z.x1(), z.z1(), z.x2(), z.z2());
            return;
        }
        // Relief simplifié et index d'états sur disque
        for (long rk : d.dirtyLods) try {
            Path f = d.dir.resolve("lod/" + ChunkPos.getX(rk) + "_" + ChunkPos.getZ(rk) + ".bin");
            Files.createDirectories(f.getParent());
            Files.write(f, lodFile(d, rk));
        } catch (IOException ex) {
            LOG.warn("[Carte] relief simplifié : {}", ex.toString());
        }
        d.dirtyLods.clear();
        try {
            Files.createDirectories(d.dir);
            // The full table is written even if no new state appeared during the run.
            Files.writeString(d.dir.resolve("states.json"), GSON.toJson(d.states), StandardCharsets.UTF_8);
            d.statesChanged = false;
        } catch (IOException ex) {
            LOG.warn("[Carte] états : {}", ex.toString());
        }
        // Forme de la base visible par tous : les terres relevées, dilatées
        LongOpenHashSet base = g.reveal ? baseShape(g.land) : null;
        long seconds = (System.currentTimeMillis() - g.startedAt) / 1000;
        genSay(g, "Carte de " + d.name + " : " + g.wrote + " tuiles lues en " + seconds + " s"
                + (g.skipped > 0 ? " (" + g.skipped + " sautées)" : "") + ", dessin en cours");
        // Cuisson de la carte ; la base n'est posée qu'une fois la cuisson terminée.
        String dimKey = d.key.location().toString();
        // bakeAll reports whether baking was queued. The callback is posted to the server thread,
        // so the base is set and the source told only after baking ends.
        boolean queued = BakedMap.bakeAll(d.name, () -> server.execute(() -> {
            if (base != null) ExploredChunks.setBase(server, dimKey, base);
            String done = "Carte de " + d.name + " terminée"
                    + (base != null ? ", base visible par tout le monde (" + base.size() + " tronçons)" : "");
            LOG.info("[Carte] {}", done);
            g.src.sendSuccess(() -> Component.literal(done), true);
        }));
        // Without baking, the callback never runs, so no base is set and no completion message is
        // sent.
        if (!queued) LOG.warn("[Carte] {} : pas de cuisson pour ce monde", d.name);
        // Zones mises en file pendant cette génération.
        Zone z = ZONES.poll();
        if (z != null) genZone(z.src(), z.x1(), z.z1(), z.x2(), z.z2());
    }

    /**
     * Forme de la base : les chunks de terre dilatés de {@code BASE_MARGIN} chunks, creux
     * intérieurs compris (tout ce que la mer partie du bord n'atteint pas).
     */
    private static LongOpenHashSet baseShape(LongOpenHashSet land) {
        LongOpenHashSet out = new LongOpenHashSet();
        if (land.isEmpty()) return out;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long c : land) {
            minX = Math.min(minX, ChunkPos.getX(c)); maxX = Math.max(maxX, ChunkPos.getX(c));
            minZ = Math.min(minZ, ChunkPos.getZ(c)); maxZ = Math.max(maxZ, ChunkPos.getZ(c));
        }
        // The bounding box grows by R + 1 on each side, so the outermost ring lies outside every
        // disc and the fill from cell 0 can go all the way around. A single land chunk at (5, 5)
        // gives ox = -2 and w = 15.
        int R = BASE_MARGIN, ox = minX - R - 1, oz = minZ - R - 1;
        int w = maxX - minX + 2 * R + 3, h = maxZ - minZ + 2 * R + 3;
        boolean[] in = new boolean[w * h];
        for (long c : land) {
            int cx = ChunkPos.getX(c) - ox, cz = ChunkPos.getZ(c) - oz;
            for (int a = -R; a <= R; a++)
                for (int b = -R; b <= R; b++)
                    if (a * a + b * b <= R * R + 1) in[(cz + b) * w + cx + a] = true;
        }
        // Remplissage depuis le coin du cadre : ce qu'il atteint est le large, le reste
        // (terres et creux enclos) forme la base.
        boolean[] sea = new boolean[w * h];
        var todo = new it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue();
        todo.enqueue(0); sea[0] = true;
        while (!todo.isEmpty()) {
            // Cell k sits at x = k % w, z = k / w.
            int k = todo.dequeueInt(), x = k % w, z = k / w;
            for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = x + o[0], nz = z + o[1];
                if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
                int n = nz * w + nx;
                // Disc cells block the fill, so a lake fully ringed by dilated land is never
                // reached.
                if (!sea[n] && !in[n]) { sea[n] = true; todo.enqueue(n); }
            }
        }
        // Every cell the fill did not reach, discs and enclosed holes alike, is turned back into
        // world chunk coordinates.
        for (int z = 0; z < h; z++)
            for (int x = 0; x < w; x++)
                if (!sea[z * w + x]) out.add(ChunkPos.asLong(x + ox, z + oz));
        return out;
    }
}
