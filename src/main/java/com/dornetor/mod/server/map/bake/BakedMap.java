/*
 * Keeps, for each configured dimension, a pyramid of 512-pixel PNG tiles on disk and hands them to
 * players without computing anything on request. On server start it loads the looks catalogue,
 * builds one Dim per configured dimension and starts a low-priority daemon thread. tileChanged,
 * bakeAll and the command only record work in a Dim. That thread wakes every five seconds, bakes
 * the level-0 tiles the recorded column tiles can touch, rebuilds levels 1 to MAX_LOD by halving,
 * then may post the written files through SurvieApi. request checks that the player has explored
 * the area, reads the current file on a single sender thread and replies from the server thread.
 */
package com.dornetor.mod.server.map.bake;

import com.dornetor.mod.network.MapBakedPackets;
import com.dornetor.mod.server.map.ExploredChunks;
import com.dornetor.mod.server.map.SmpMapExporter;
import com.dornetor.mod.server.survie.SurvieApi;
import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Carte entièrement précalculée, en images de tuiles.
 *
 * <p>Les images sont cuites dans un fil à basse priorité : les requêtes ne
 * calculent rien, elles rendent les images déjà prêtes. Une modification du
 * monde ne fait que mettre en file les tuiles qu'elle touche. Les anciennes
 * images restent disponibles le temps de leur recuisson.
 */
public final class BakedMap {

    private static final Logger LOG = LogUtils.getLogger();

    /** Niveaux de zoom arrière : au niveau {@code n}, la tuile couvre {@code 128 << n} blocs. */
    public static final int MAX_LOD = 5;

    /**
     * Parses each dimension's states.json into the list of state names handed to MapLooks.resolve.
     */
    private static final Gson GSON = new Gson();

    /** État de cuisson d'une dimension. */
    private static final class Dim {
        final String name;
        final Path dir;
        final MapColumns2 cols;
        /**
         * Pending column tiles, packed with the first coordinate in the high 32 bits. tileChanged
         * fills it from the caller's thread and the baking thread drains it, so it is a concurrent
         * set.
         */
        final Set<Long> dirty = ConcurrentHashMap.newKeySet();
        /**
         * Written by bakeAll and the command, read and cleared by the baking thread; volatile so
         * the loop sees the request on its next pass.
         */
        volatile boolean all;
        volatile Runnable afterAll;
        /**
         * Stays null until states.json exists; run does nothing while it is null.
         */
        MapBaker baker;
        /**
         * Entry count of the last loaded states.json; -1 forces the first prepare to build the
         * baker.
         */
        int statesN = -1;

        Dim(String name, Path dir) {
            this.name = name;
            this.dir = dir;
            this.cols = new MapColumns2(dir.resolve("tiles"));
        }
    }

    /**
     * Filled in onServerStarted before the baking thread starts, and looked up by name from
     * requests, commands and tileChanged.
     */
    private static final Map<String, Dim> DIMS = new HashMap<>();
    private static MapLooks looks;
    private static volatile boolean stop;
    private static Thread thread;

    private BakedMap() {}

    /** Les apparences chargées par le serveur. */
    public static MapLooks looks() {
        return looks;
    }

    /** Charge les apparences et lance le fil de cuisson. */
    public static void onServerStarted(ServerStartedEvent e) {
        // When disabled, no Dim is created and no thread runs, so every later lookup finds nothing
        // and requests get empty replies.
        if (!SurvieApi.enabled()) return;
        MinecraftServer server = e.getServer();
        // Reset so a new start after a stop lets the new thread's loop run.
        stop = false;
        try (var catalog = BakedMap.class.getResourceAsStream("/data/foxdeathmod/map/catalog.json");
             var catalogPng = BakedMap.class.getResourceAsStream("/data/foxdeathmod/map/catalog.png")) {
            // Without both resources, looks stays null and no thread starts; prepare needs looks,
            // so baking must not begin.
            if (catalog == null || catalogPng == null) {
                LOG.warn("[Carte] catalogue absent");
                return;
            }
            looks = new MapLooks(catalog, catalogPng);
        } catch (Exception ex) {
            LOG.error("[Carte] catalogue illisible", ex);
            return;
        }
        for (String d : SurvieApi.property("map.dims",
                "foxdeathmod:quartier,foxdeathmod:quartier2").split(",")) {
            d = d.trim();
            if (d.isEmpty()) continue;
            // Keeps the part after the colon, e.g. "foxdeathmod:quartier" gives "quartier".
            // Without a colon, indexOf returns -1 and the whole name is kept. This matches the
            // path that request takes from the player's dimension.
            String path = d.substring(d.indexOf(':') + 1);
            DIMS.put(path, new Dim(path,
                    server.getWorldPath(LevelResource.ROOT).resolve("smp_map").resolve(path)));
        }
        thread = new Thread(BakedMap::loop, "Carte cuite");
        // Daemon and minimum priority: the thread never keeps the JVM alive and yields to the
        // server's own threads.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Arrête le fil à la fermeture. */
    public static void onServerStopping(ServerStoppingEvent e) {
        // Only a flag: the thread is not interrupted, so it stops at its next check, after up to
        // five seconds of sleep or between two tiles.
        stop = true;
    }

    /** Une tuile d'altitude a changé : elle est à recuire. */
    public static void tileChanged(String dim, int tx, int tz) {
        Dim d = DIMS.get(dim);
        // The mask stops a negative tz from sign-extending over tx. For example, tx = -1 and tz =
        // 2 pack to 0xFFFFFFFF00000002.
        if (d != null) d.dirty.add(((long) tx << 32) | (tz & 0xffffffffL));
    }

    /** Tout recuire au prochain passage du fil, puis lancer {@code after}. */
    public static boolean bakeAll(String dim, Runnable after) {
        Dim d = DIMS.get(dim);
        if (d == null) return false;
        // afterAll is written before the volatile all, so a run that sees all set also sees this
        // callback.
        synchronized (d) {
            Runnable prev = d.afterAll;
            if (prev == null || after == null) d.afterAll = prev == null ? after : prev;
            else d.afterAll = () -> { prev.run(); after.run(); };
            d.all = true;
        }
        return true;
    }

    /** {@code /cartecuire} recalcule tout. */
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("cartecuire").requires(cs -> cs.hasPermission(2))
                .executes(ctx -> {
                    // Sets only the flag: the next pass rebakes everything and runs any callback a
                    // bakeAll left pending.
                    DIMS.values().forEach(d -> d.all = true);
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Carte : recalcul complet lancé (voir le journal)"), true);
                    return 1;
                }));
    }

    private static final byte[] EMPTY = new byte[0];
    /** Plus grande image envoyée : au-delà on renvoie vide. */
    private static final int MAX_PNG = 1_000_000;
    /** Une seule lecture à la fois. */
    private static final ExecutorService SEND = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Carte envoi");
        t.setDaemon(true);
        return t;
    });

    /**
     * Rend une image prête si le joueur a vu cette zone ; autrement une
     * réponse vide.
     */
    public static void request(ServerPlayer p, MapBakedPackets.Request q) {
        String dim = p.level().dimension().location().getPath();
        Dim d = DIMS.get(dim);
        // Unknown dimension, LOD out of 0..MAX_LOD, or an area the player has not seen: an empty
        // reply with stamp -1 is sent at once, with no file access.
        if (d == null || q.lod() < 0 || q.lod() > MAX_LOD || !seen(p, q.lod(), q.u(), q.v())) {
            PacketDistributor.sendToPlayer(p, new MapBakedPackets.Tile(
                    dim, q.lod(), q.u(), q.v(), -1, EMPTY));
            return;
        }
        Path f = path(d, q.lod(), q.u(), q.v());
        SEND.execute(() -> {
            long stamp = -1;
            byte[] png = EMPTY;
            try {
                // A missing file keeps stamp -1 and empty bytes. When the stamp matches the
                // client's, the reply carries that stamp with no bytes.
                if (Files.exists(f)) {
                    stamp = Files.getLastModifiedTime(f).toMillis();
                    // Même date que celle du client : l'image n'est pas renvoyée.
                    if (stamp != q.stamp()) png = Files.readAllBytes(f);
                    // Oversized images are refused like missing ones: empty bytes and stamp -1.
                    if (png.length > MAX_PNG) { png = EMPTY; stamp = -1; }
                }
            } catch (IOException e) {
                png = EMPTY;
                stamp = -1;
            }
            MapBakedPackets.Tile reply = new MapBakedPackets.Tile(dim, q.lod(), q.u(), q.v(), stamp, png);
            // The reply is sent from the server thread, and only if the player is still connected
            // when it runs.
            p.server.execute(() -> {
                if (!p.hasDisconnected()) PacketDistributor.sendToPlayer(p, reply);
            });
        });
    }

    /** La zone a-t-elle été vue ? Un joueur en créatif voit tout. */
    private static boolean seen(ServerPlayer p, int lod, int u, int v) {
        if (p.isCreative()) return true;
        // Either the player's own explored chunks or those of ExploredChunks.baseOf are enough.
        return touches(ExploredChunks.of(p), lod, u, v) || touches(ExploredChunks.baseOf(p), lod, u, v);
    }

    private static boolean touches(LongOpenHashSet explored, int lod, int u, int v) {
        if (explored.isEmpty()) return false;
        // Tile width in blocks. Example: lod 0, u = 2 gives span 128, cx0 = 256 >> 4 = 16 and cx1
        // = 383 >> 4 = 23.
        int span = 128 << lod;
        // Chunks que la tuile peut montrer.
        int cx0 = u * span >> 4;
        int cx1 = (u + 1) * span - 1 >> 4;
        // The z chunk range is derived from v through MapBaker.SIN and COS with fixed offsets, so
        // it can reach past the tile's own block rows.
        int cz0 = (int) Math.floor((v * span + 30.0F * MapBaker.COS) / MapBaker.SIN) >> 4;
        int cz1 = (int) Math.floor(((v + 1) * span + 240.0F * MapBaker.COS) / MapBaker.SIN) >> 4;
        // Peu de chunks dans la tuile : les chercher un à un ; sinon parcourir l'exploré.
        if ((long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1) <= explored.size()) {
            for (int cz = cz0; cz <= cz1; cz++) {
                for (int cx = cx0; cx <= cx1; cx++) {
                    if (explored.contains(ChunkPos.asLong(cx, cz))) return true;
                }
            }
            return false;
        }
        for (var it = explored.iterator(); it.hasNext(); ) {
            long c = it.nextLong();
            int x = ChunkPos.getX(c), z = ChunkPos.getZ(c);
            if (x >= cx0 && x <= cx1 && z >= cz0 && z <= cz1) return true;
        }
        return false;
    }

    /** Les chunks couverts par les tuiles de colonnes enregistrées. */
    public static LongOpenHashSet knownChunks(String dim) {
        // Each "tx_tz.bin" file covers TILE / 16 = 4 chunks per side. For example, "2_-1.bin" adds
        // cx 8..11 and cz -4..-1.
        LongOpenHashSet out = new LongOpenHashSet();
        Dim d = DIMS.get(dim);
        if (d == null) return out;
        // If the tiles folder cannot be listed, the chunks found so far, possibly none, are
        // returned.
        try (var s = Files.list(d.dir.resolve("tiles"))) {
            for (Path f : (Iterable<Path>) s::iterator) {
                String n = f.getFileName().toString();
                if (!n.endsWith(".bin")) continue;
                String[] t = n.substring(0, n.length() - 4).split("_");
                int cx = Integer.parseInt(t[0]) * (MapColumns2.TILE / 16);
                int cz = Integer.parseInt(t[1]) * (MapColumns2.TILE / 16);
                for (int a = 0; a < MapColumns2.TILE / 16; a++)
                    for (int b = 0; b < MapColumns2.TILE / 16; b++)
                        out.add(ChunkPos.asLong(cx + a, cz + b));
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    // ── Le fil de cuisson, à basse priorité. ──

    private static void loop() {
        while (!stop) {
            try {
                // Waits five seconds between passes, so changes made during the wait are baked
                // together.
                Thread.sleep(5000);
                for (Dim d : DIMS.values()) {
                    // Dimensions with neither a full rebake nor pending tiles are skipped.
                    if (!d.all && d.dirty.isEmpty()) continue;
                    run(d);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                LOG.error("[Carte] cuisson", e);
            }
        }
    }

    /** Recharge la palette si la dimension l'a changée. */
    private static void prepare(Dim d) throws IOException {
        Path f = d.dir.resolve("states.json");
        // Without states.json the baker is left as it was, null on first use.
        if (!Files.exists(f)) return;
        List<String> states = Arrays.asList(GSON.fromJson(Files.readString(f), String[].class));
        // The baker is rebuilt only when the entry count differs from the last load.
        if (states.size() != d.statesN) {
            // looks is non-null here because the thread only starts after the catalogue loaded.
            d.baker = new MapBaker(looks.resolve(states), d.cols);
            d.statesN = states.size();
        }
    }

    private static void run(Dim d) throws IOException {
        prepare(d);
        if (d.baker == null) return;

        // Tuiles de niveau 0 à recuire.
        Set<Long> keys = new HashSet<>();
        Runnable after = null;
        // Clearing the flag before the work means a bakeAll during this run sets it again and
        // triggers another full pass. Pending tiles are dropped because every tile file is covered
        // here.
        if (d.all) {
            synchronized (d) {
                d.all = false;
                after = d.afterAll;
                d.afterAll = null;
            }
            d.dirty.clear();
            try (var s = Files.list(d.dir.resolve("tiles"))) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String n = p.getFileName().toString();
                    if (!n.endsWith(".bin")) continue;
                    String[] t = n.substring(0, n.length() - 4).split("_");
                    // The cached column tile is dropped so that heights and baking read the file
                    // as it is now.
                    d.cols.forget(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
                    addKeys(d, Integer.parseInt(t[0]), Integer.parseInt(t[1]), keys);
                }
            }
        } else {
            // Takes a copy and removes only those keys, so tiles reported after the copy stay
            // queued for the next pass.
            List<Long> batch = new ArrayList<>(d.dirty);
            d.dirty.removeAll(batch);
            for (long k : batch) {
                // Unpacks the key: the high half is tx, and the cast to int keeps the low half as
                // tz.
                int tx = (int) (k >> 32), tz = (int) k;
                // Forget comes before addKeys so the heights come from the current file, not the
                // cache.
                d.cols.forget(tx, tz);
                addKeys(d, tx, tz, keys);
            }
        }

        long t0 = System.currentTimeMillis();
        Set<Long> parents = new HashSet<>();
        List<int[]> written = new ArrayList<>();
        int done = 0;
        for (long k : keys) {
            // Stopping mid-run returns without rebuilding the upper levels or publishing.
            if (stop) return;
            int u = (int) (k >> 32), v = (int) k;
            int[] px = d.baker.bake(u, v);
            Path f = path(d, 0, u, v);
            // A tile with nothing to show loses any stale image from an earlier bake.
            if (px == null) {
                Files.deleteIfExists(f);
            } else {
                write(f, px, 512);
                written.add(new int[]{0, u, v});
            }
            // The arithmetic shift floors, so both u = -4 and u = -3 give parent -2, and u = 5
            // gives 2.
            parents.add(key(u >> 1, v >> 1));
            done++;
        }

        // Each level shrinks only the parents of what changed below and queues their own parents.
        // Every entry goes to written even when shrink deleted the file; publish skips missing
        // files.
        for (int lod = 1; lod <= MAX_LOD; lod++) {
            Set<Long> next = new HashSet<>();
            for (long k : parents) {
                if (stop) return;
                int u = (int) (k >> 32), v = (int) k;
                shrink(d, lod, u, v);
                written.add(new int[]{lod, u, v});
                next.add(key(u >> 1, v >> 1));
            }
            parents = next;
        }

        // The callback runs only after the whole pyramid is rebuilt and publishing has been
        // started.
        publish(d, written);
        if (done > 0)
            LOG.info("[Carte] {} : {} image(s) en {} s", d.name, done, (System.currentTimeMillis() - t0) / 1000);
        if (after != null) after.run();
    }

    /**
     * Same packing as tileChanged and MapColumns2.forget, so the decoding in run applies to both.
     */
    private static long key(int u, int v) {
        return ((long) u << 32) | (v & 0xffffffffL);
    }

    /**
     * Envoie les images écrites au site, par lots, si la dimension y est
     * publiée et que l'option est activée.
     */
    private static void publish(Dim d, List<int[]> imgs) {
        // Nothing is sent for an empty list, when SurvieApi is disabled, or when
        // SmpMapExporter.web is false for this dimension.
        if (imgs.isEmpty() || !SurvieApi.enabled() || !SmpMapExporter.web(d.name)) return;
        // Envoi désactivé par défaut.
        if (!"true".equals(SurvieApi.property("map.baked.web", "false"))) return;
        List<Map<String, String>> batch = new ArrayList<>();
        long bytes = 0;
        int sent = 0;
        for (int[] t : imgs) {
            Path f = path(d, t[0], t[1], t[2]);
            try {
                if (!Files.exists(f)) continue;
                byte[] data = Files.readAllBytes(f);
                // Each entry is named "baked/<lod>/<u>_<v>.png" and carries the PNG bytes in
                // Base64.
                batch.add(Map.of(
                        "name", "baked/" + t[0] + "/" + t[1] + "_" + t[2] + ".png",
                        "data", Base64.getEncoder().encodeToString(data)));
                bytes += data.length;
                sent++;
            } catch (IOException e) {
                LOG.warn("[Carte] image {} : {}", f, e.toString());
            }
            // A batch is flushed at 40 images or more than 3.5 MB of raw PNG. The check comes
            // after adding, so a batch can pass the byte limit by one image, and Base64 makes the
            // payload larger still.
            if (batch.size() >= 40 || bytes > 3_500_000) {
                post(d.name, batch);
                batch = new ArrayList<>();
                bytes = 0;
            }
        }
        if (!batch.isEmpty()) post(d.name, batch);
        if (sent > 0) LOG.info("[Carte] {} : {} image(s) envoyée(s) au site", d.name, sent);
    }

    private static void post(String dim, List<Map<String, String>> files) {
        // Fire and forget: a failure or refusal is only logged, and those images are not sent
        // again until they are written again.
        SurvieApi.side("POST", "/map/files", Map.of("dim", dim, "files", files))
                .whenComplete((r, ex) -> {
                    if (r == null || !r.ok())
                        LOG.warn("[Carte] envoi d'images au site refusé ({})",
                                r == null ? (ex == null ? "?" : ex.toString()) : r.status());
                });
    }

    private static Path path(Dim d, int lod, int u, int v) {
        // Layout: <dimension dir>/baked/<lod>/<u>_<v>.png. Requests, shrink and publish all find
        // files through this.
        return d.dir.resolve("baked").resolve(String.valueOf(lod)).resolve(u + "_" + v + ".png");
    }

    /** Tuiles du niveau 0 concernées par un changement de cette tuile de colonnes. */
    private static void addKeys(Dim d, int tx, int tz, Set<Long> out) {
        // A column tile with no columns adds no keys.
        int[] h = d.cols.heights(tx, tz);
        if (h == null) return;
        final int margin = 32, tileSize = MapColumns2.TILE, unit = 128;
        int x0 = tx * tileSize, x1 = x0 + tileSize, z0 = tz * tileSize, z1 = z0 + tileSize;
        // Widened by 32 blocks on each side. Example: tx = 1 gives x0 = 64 and x1 = 128, so u0 =
        // floorDiv(32, 128) = 0 and u1 = floorDiv(160, 128) = 1.
        int u0 = Math.floorDiv(x0 - margin, unit), u1 = Math.floorDiv(x1 + margin, unit);
        // Bornes de v des tuiles que ces colonnes peuvent toucher, selon leurs hauteurs.
        int v0 = (int) Math.floor(((z0 - margin) * MapBaker.SIN - (h[1] + 1) * MapBaker.COS) / unit);
        int v1 = (int) Math.floor(((z1 + margin) * MapBaker.SIN - h[0] * MapBaker.COS) / unit);
        for (int u = u0; u <= u1; u++)
            for (int v = v0; v <= v1; v++) out.add(key(u, v));
    }

    /** Enregistre l'image, d'abord dans un fichier à côté puis d'un coup. */
    private static void write(Path f, int[] px, int size) throws IOException {
        // The image goes to a .tmp sibling and is moved into place, so the sender thread and
        // shrink never read a half-written PNG.
        Files.createDirectories(f.getParent());
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // px must hold size × size ARGB values, row by row.
        img.setRGB(0, 0, size, size, px, 0, size);
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        ImageIO.write(img, "png", tmp.toFile());
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Niveau {@code lod} : les 4 images du niveau au-dessous, deux fois plus petites. */
    private static void shrink(Dim d, int lod, int u, int v) throws IOException {
        // Each of the four children fills a 256-pixel quadrant. Bit 0 of c picks the right half
        // and bit 1 the bottom half, so c = 3 reads child (2u + 1, 2v + 1) into offset (256, 256).
        int size = 512, half = size / 2;
        int[] out = new int[size * size];
        boolean any = false;
        for (int c = 0; c < 4; c++) {
            Path f = path(d, lod - 1, u * 2 + (c & 1), v * 2 + (c >> 1));
            if (!Files.exists(f)) continue;
            BufferedImage img = ImageIO.read(f.toFile());
            // Missing or unreadable children leave their quadrant fully transparent.
            if (img == null) continue;
            any = true;
            // Children are read as 512 × 512, the size write uses for every level.
            int[] s = img.getRGB(0, 0, size, size, null, 0, size);
            int ox = (c & 1) * half, oy = (c >> 1) * half;
            for (int y = 0; y < half; y++)
                for (int x = 0; x < half; x++) {
                    // Top-left pixel of the 2 × 2 source block that becomes output pixel (x, y).
                    int i = (y * 2) * size + x * 2;
                    out[(oy + y) * size + ox + x] = avg(s[i], s[i + 1], s[i + size], s[i + size + 1]);
                }
        }
        Path f = path(d, lod, u, v);
        // When no child exists, any old image at this level is deleted, so the parent level
        // deletes in turn.
        if (any) write(f, out, size);
        else Files.deleteIfExists(f);
    }

    /** Moyenne de 4 pixels, pondérée par leur opacité. */
    private static int avg(int c0, int c1, int c2, int c3) {
        // Example: two opaque red pixels and two transparent ones give a = 510, red = 255 × 255 ×
        // 2 / 510 = 255 and alpha 510 / 4 = 127.
        int a0 = c0 >>> 24, a1 = c1 >>> 24, a2 = c2 >>> 24, a3 = c3 >>> 24;
        int a = a0 + a1 + a2 + a3;
        // Four fully transparent pixels give transparent black and avoid dividing by zero.
        if (a == 0) return 0;
        int r = ((c0 >> 16 & 255) * a0 + (c1 >> 16 & 255) * a1 + (c2 >> 16 & 255) * a2
                + (c3 >> 16 & 255) * a3) / a;
        int g = ((c0 >> 8 & 255) * a0 + (c1 >> 8 & 255) * a1 + (c2 >> 8 & 255) * a2
                + (c3 >> 8 & 255) * a3) / a;
        int b = ((c0 & 255) * a0 + (c1 & 255) * a1 + (c2 & 255) * a2 + (c3 & 255) * a3) / a;
        // The result's alpha is the plain mean of the four alphas; colour channels are weighted by
        // alpha, so transparent pixels do not darken the mean.
        return (a / 4) << 24 | r << 16 | g << 8 | b;
    }
}
