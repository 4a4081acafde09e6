/*
 * Renders map images for a mini-dungeon made of several rooms and caches them by room key, both in
 * memory and on disk. capture runs on the calling thread and reads the rooms' blocks into compact
 * per-column slices. It then hands them to one background thread, where bake projects them through
 * MapBaker into 512×512 PNG tiles saved under the world folder. tiles serves a cached result or
 * reloads saved files. RUNNING holds a key from capture until bake finishes, and READY then holds
 * the result, where an empty list means the key was tried and had nothing to draw; together they
 * make each key captured once.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.server.map.bake.BakedMap;
import com.dornetor.mod.server.map.bake.MapBaker;
import com.dornetor.mod.server.map.bake.MapColumns2;
import com.dornetor.mod.server.map.bake.MapLooks;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Cuisson des cartes de donjon (voir {@link DungeonMap}). Les salles sont
 * relevées sur le monde, cuites en images en arrière-plan et enregistrées sous
 * {@code <monde>/dornetor_dungeon_maps/<clé>/u_v.png}, d'où elles sont relues
 * ensuite.
 */
public final class DungeonBake {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * u and v are tile indexes in map space, the same numbers used in the file name u_v.png.
     */
    public record Tile(int u, int v, byte[] png) {}

    /** Clé de salle (mini-donjon) → images ; liste vide si le relevé est impossible. */
    private static final Map<String, List<Tile>> READY = new ConcurrentHashMap<>();
    /** Clés en cours de relevé/cuisson, de la capture à la cuisson. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    /** Un seul fil de cuisson, en démon et à basse priorité. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Carte des donjons");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Both are set lazily and kept for the life of the class; volatile lets the bake thread see
     * values set on other threads.
     */
    private static volatile MapLooks ownLooks;
    private static volatile Path dir;

    private DungeonBake() {}

    /** Les images de la salle si elles sont prêtes ou déjà enregistrées, sinon null. */
    public static List<Tile> tiles(MinecraftServer server, String key) {
        // An empty list from READY is returned as is, meaning nothing to show. Callers tell this
        // apart from null, which means not ready.
        List<Tile> t = READY.get(key);
        if (t != null) return t;
        Path d = root(server).resolve(key);
        // Disk is not read while a bake for the key is running, since its files may be only partly
        // written.
        if (Files.isDirectory(d) && !RUNNING.contains(key)) {
            List<Tile> out = new ArrayList<>();
            try (Stream<Path> s = Files.list(d)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String n = p.getFileName().toString();
                    if (!n.endsWith(".png")) continue;
                    // File names are parsed back into indexes, e.g. -1_3.png gives u = -1, v = 3.
                    // A name that does not split this way throws, and the whole read then returns
                    // null.
                    String[] uv = n.substring(0, n.length() - 4).split("_");
                    out.add(new Tile(Integer.parseInt(uv[0]), Integer.parseInt(uv[1]),
                            Files.readAllBytes(p)));
                }
            } catch (Exception ex) {
                return null;
            }
            // An empty or unreadable folder is not cached, so a later call looks at the disk
            // again.
            if (out.isEmpty()) return null;
            READY.put(key, out);
            return out;
        }
        return null;
    }

    private static Path root(MinecraftServer server) {
        if (dir == null) {
            dir = server.getWorldPath(LevelResource.ROOT).resolve("dornetor_dungeon_maps");
        }
        return dir;
    }

    /**
     * Relève chaque salle du mini-donjon sur le monde et cuit ses images, en
     * arrière-plan.
     */
    public static void capture(List<DungeonMap.Room> rooms, ServerLevel level) {
        if (rooms.isEmpty()) return;
        final String key = DungeonMap.key(rooms);
        // RUNNING.add returns false when the key is already in flight, so a second call during the
        // same capture or bake returns at once.
        if (READY.containsKey(key) || !RUNNING.add(key)) return;
        try {
            final Columns cols = new Columns();
            for (DungeonMap.Room r : rooms) room(cols, r.box(), level);
            // When no column holds anything, the key is marked empty at once without using the
            // bake thread.
            if (cols.map.isEmpty()) {          // rien à montrer
                READY.put(key, List.of());
                RUNNING.remove(key);
                return;
            }
            final Path out = root(level.getServer()).resolve(key);
            // From here on only the bake thread uses cols, so it needs no locks.
            POOL.submit(() -> bake(key, cols, out));
        } catch (Throwable ex) {
            // Any failure while reading the world marks the key as done and empty, so later calls
            // do not retry it.
            READY.put(key, List.of());
            RUNNING.remove(key);
            LOG.warn("[Carte des donjons] relevé : {}", ex.toString());
        }
    }

    /**
     * Relève la salle colonne par colonne : depuis le haut, on traverse le
     * plafond puis l'air jusqu'au sol. Les colonnes sans sol sont coupées
     * deux blocs au-dessus du sol le plus fréquent, si le milieu de la salle
     * n'y est pas de l'air. Les blocs sont empilés en tranches, du haut vers le
     * bas, sur au plus sept blocs.
     */
    private static void room(Columns cols, BoundingBox b, ServerLevel level) {
        int w = b.getXSpan(), l = b.getZSpan();
        int[] floor = new int[w * l];                        // Integer.MIN_VALUE = sans sol
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        Map<Integer, Integer> counts = new HashMap<>();
        for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            int wx = b.minX() + x, wz = b.minZ() + z, y;
            // After this loop, y is the first air block below the ceiling, or minY - 1 if the
            // column is solid all the way down.
            for (y = b.maxY(); y >= b.minY(); y--) {
                if (level.getBlockState(m.set(wx, y, wz)).isAir()) break;
            }
            // This continues down through air to the first solid block, the floor. y ends below
            // minY when there is none.
            for (; y >= b.minY(); y--) if (!level.getBlockState(m.set(wx, y, wz)).isAir()) break;
            floor[z * w + x] = y < b.minY() ? Integer.MIN_VALUE : y;
            if (y >= b.minY()) counts.merge(y, 1, Integer::sum);
        }
        // The most common floor height is taken as the room's ground; if no column has a floor,
        // minY is used.
        int ground = counts.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(b.minY());
        // Example: ground 64 with maxY 70 cuts at 66, while with maxY 65 the cut stays at 65.
        int cut = Math.min(b.maxY(), ground + 2);            // coupe au-dessus du sol
        for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            int wx = b.minX() + x, wz = b.minZ() + z, f = floor[z * w + x];
            int top = f == Integer.MIN_VALUE ? cut : f;
            // A floorless column whose block at mid-height is air is treated as empty. Otherwise
            // it is sampled from the cut downwards.
            if (f == Integer.MIN_VALUE && level.getBlockState(m.set(wx, (b.minY() + b.maxY()) / 2, wz)).isAir()) {
                continue;                                     // colonne vide : rien à relever
            }
            // From top down to top - 6 is seven blocks, clipped at the room bottom.
            int low = Math.max(b.minY(), top - 6);            // au plus six blocs sous le sommet
            // The key packs x into the high 32 bits and z into the low 32. Masking z stops a
            // negative z from filling the high bits with ones. Rooms that share a column append to
            // the same list.
            List<int[]> slices = cols.map.computeIfAbsent((long) wx << 32 | wz & 0xffffffffL,
                    k -> new ArrayList<>());
            int[] cur = null;
            for (int y = top; y >= low; y--) {
                BlockState st = level.getBlockState(m.set(wx, y, wz));
                // Air ends the current slice, so a gap splits a run of one state into two slices.
                if (st.isAir()) { cur = null; continue; }
                int id = cols.state(st);
                // Consecutive equal states merge: stone at y 64, 63 and 62 gives one slice {64, 3,
                // id}, holding top y and length.
                if (cur != null && cur[2] == id) cur[1]++;
                else { cur = new int[]{y, 1, id}; slices.add(cur); }
            }
            // These bounds span every sampled column and later set the vertical margins of the
            // bake.
            cols.minY = Math.min(cols.minY, low);
            cols.maxY = Math.max(cols.maxY, top);
        }
    }

    /** Cuit les images de la salle relevée, hors tick. */
    private static void bake(String key, Columns cols, Path out) {
        try {
            // With no catalogue the key is marked empty, and the finally block still removes it
            // from RUNNING.
            MapLooks looks = looks();
            if (looks == null) {
                READY.put(key, List.of());
                return;
            }
            // freeze must run first, because it fills minX..maxZ and the flat arrays that column()
            // and the tile range below read.
            cols.freeze();
            int ymin = cols.minY - 2, ymax = cols.maxY + 2;   // marge de 2 blocs
            MapBaker baker = new MapBaker(looks.resolve(cols.states), cols, ymin, ymax);
            // Tiles are 128 units wide in u, taken directly from block x. floorDiv keeps negatives
            // right, e.g. x = -1 falls in tile -1, not 0.
            int u0 = Math.floorDiv(cols.minX, 128), u1 = Math.floorDiv(cols.maxX, 128);
            // The v range mixes z and height through MapBaker.SIN and COS. One end pairs minZ with
            // the top margin, the other pairs maxZ + 1 with the bottom margin.
            double vmin = cols.minZ * MapBaker.SIN - ymax * MapBaker.COS;
            double vmax = (cols.maxZ + 1) * MapBaker.SIN - ymin * MapBaker.COS;
            int v0 = (int) Math.floor(vmin / 128), v1 = (int) Math.floor(vmax / 128);
            List<Tile> tiles = new ArrayList<>();
            Files.createDirectories(out);
            for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
                int[] px = baker.bake(u, v);
                // A null result means the tile has nothing to draw, so no file is written for it.
                if (px == null) continue;
                BufferedImage img = new BufferedImage(512, 512,
                        BufferedImage.TYPE_INT_ARGB);
                // The pixel array is read as 512 rows of 512 ARGB values, so it must hold at least
                // 512 × 512 entries.
                img.setRGB(0, 0, 512, 512, px, 0, 512);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                ImageIO.write(img, "png", bo);
                byte[] png = bo.toByteArray();
                // Each tile is both saved to disk and kept in memory, so tiles can serve it from
                // either place.
                Files.write(out.resolve(u + "_" + v + ".png"), png);
                tiles.add(new Tile(u, v, png));
            }
            READY.put(key, tiles);
            LOG.info("[Carte des donjons] {} : {} image(s)", key, tiles.size());
        } catch (Throwable ex) {
            READY.put(key, List.of());
            LOG.warn("[Carte des donjons] cuisson {} : {}", key, ex.toString());
        } finally {
            RUNNING.remove(key);            // le résultat est maintenant dans READY
        }
    }

    /** Le catalogue : celui de la carte de terrain s'il est là, le nôtre sinon. */
    private static MapLooks looks() {
        MapLooks l = BakedMap.looks();     // catalogue de la carte de terrain d'abord
        if (l != null) return l;
        if (ownLooks != null) return ownLooks;
        // The bundled catalogue is loaded once and cached in ownLooks. After a load error ownLooks
        // stays null, so the next call tries again.
        try (InputStream c = DungeonBake.class.getResourceAsStream("/data/foxdeathmod/map/catalog.json");
             InputStream p = DungeonBake.class.getResourceAsStream("/data/foxdeathmod/map/catalog.png")) {
            // If either resource is absent there is no catalogue, and nothing is cached.
            if (c == null || p == null) return null;
            ownLooks = new MapLooks(c, p);
        } catch (Exception ex) {
            LOG.warn("[Carte des donjons] catalogue : {}", ex.toString());
        }
        return ownLooks;
    }

    /** Les colonnes relevées, servies au cuiseur. */
    private static final class Columns extends MapColumns2 {
        /** Tranches par colonne : {y du haut, longueur, état}. */
        final Map<Long, List<int[]>> map = new HashMap<>();
        /**
         * Per packed column key, holds the slices as one flat array of {top y, length, state}
         * triples, filled by freeze.
         */
        private final Map<Long, int[]> flat = new HashMap<>();
        /**
         * Index 0 is taken by air, so ids handed out by state() start at 1 and match positions in
         * this list.
         */
        final List<String> states = new ArrayList<>(List.of("minecraft:air"));
        private final Map<BlockState, Integer> ids = new HashMap<>();
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minX, maxX, minZ, maxZ;

        int state(BlockState s) {
            // Each distinct BlockState gets the next index once, and its name is appended in the
            // same order.
            return ids.computeIfAbsent(s, k -> { states.add(name(k)); return states.size() - 1; });
        }

        /** Les piles passent aux tableaux plats, dans l'ordre du haut vers le bas. */
        void freeze() {
            minX = minZ = Integer.MAX_VALUE;
            maxX = maxZ = Integer.MIN_VALUE;
            for (var e : map.entrySet()) {
                // Unpacks the key: the high 32 bits are x, and casting the low 32 bits to int
                // gives z back with its sign.
                int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
                List<int[]> s = e.getValue();
                // Rooms sharing a column may have added slices out of order, so sorting by
                // descending top y restores top-to-bottom order.
                s.sort(Comparator.comparingInt(a -> -a[0]));  // du haut vers le bas
                int[] c = new int[s.size() * 3];
                for (int i = 0; i < s.size(); i++) {
                    c[i * 3] = s.get(i)[0];
                    c[i * 3 + 1] = s.get(i)[1];
                    c[i * 3 + 2] = s.get(i)[2];
                }
                flat.put(e.getKey(), c);
            }
        }

        @Override public int[] column(int x, int z) {
            // A column that was never sampled returns null.
            return flat.get((long) x << 32 | z & 0xffffffffL);
        }

        private static String name(BlockState s) {
            // Builds the registry name followed by the properties sorted by name in brackets, like
            // name[a=1,b=x], so equal states always give the same string.
            StringBuilder b = new StringBuilder(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
            var props = new ArrayList<Property<?>>(s.getProperties());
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
            // The type parameter ties the value read by getValue to the same property's getName,
            // which would not compile with a wildcard.
            return p.getName(s.getValue(p));
        }
    }
}
