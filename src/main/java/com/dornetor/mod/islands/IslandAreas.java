/*
 * Keeps a cached list of island rectangles read from JSON files in the world's dornetor_iles
 * folder and answers point queries for the IslandGen.Q2 level. islandAt, levelAt and kindAt return
 * the first rectangle in list order that contains the point, while near picks the island whose
 * center is closest relative to its radius. The list is static, shared by all callers, and
 * reloaded by whichever query first runs more than five minutes after the last load.
 */
package com.dornetor.mod.islands;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class IslandAreas {
    private IslandAreas() {}

    /**
     * x0/z0 are inclusive and x1/z1 exclusive; cx, cz and rad form the circle near() scores
     * against, and load() keeps level within 1..5.
     */
    private record Rect(String id, int x0, int z0, int x1, int z1, String name, String kind,
                        int cx, int cz, double rad, int level) {}

    public record Near(String id, String name, String kind) {}

    private static List<Rect> rects = List.of();
    private static long loadedAt;

    public static String islandAt(Level level, int x, int z) {
        if (level.getServer() == null || !level.dimension().equals(IslandGen.Q2)) return null;
        long now = System.currentTimeMillis();
        if (now - loadedAt > 300_000L) {
            loadedAt = now;
            rects = load(level);
        }
        for (Rect r : rects) {
            if (x >= r.x0 && x < r.x1 && z >= r.z0 && z < r.z1) return r.id;
        }
        return null;
    }

    public static int levelAt(Level level, int x, int z) {
        String id = islandAt(level, x, z);
        // Calls islandAt first so the cache is refreshed and the dimension checked, then rescans
        // for the same rectangle's level; 0 means no island.
        if (id == null) return 0;
        for (Rect r : rects) if (x >= r.x0 && x < r.x1 && z >= r.z0 && z < r.z1) return r.level;
        return 0;
    }

    public static String kindAt(Level level, int x, int z) {
        String id = islandAt(level, x, z);
        if (id == null) return null;
        for (Rect r : rects) {
            if (x >= r.x0 && x < r.x1 && z >= r.z0 && z < r.z1) return r.kind;
        }
        return null;
    }

    public static Near near(Level level, double x, double z) {
        return near(level, x, z, 30.0);
    }

    public static Near near(Level level, double x, double z, double margin) {
        if (level.getServer() == null || !level.dimension().equals(IslandGen.Q2)) return null;
        long now = System.currentTimeMillis();
        if (now - loadedAt > 300_000L) {
            loadedAt = now;
            rects = load(level);
        }
        Rect best = null;
        double bestScore = Double.MAX_VALUE;
        for (Rect r : rects) {
            if (r.rad <= 0) continue;
            if ("ilot".equals(r.kind) || "rocher".equals(r.kind)) continue;
            double dist = Math.hypot(x - r.cx, z - r.cz);
            // Distance is scaled by radius plus margin and only scores under 1 count; e.g. rad 50,
            // margin 30: distance 60 scores 0.75 and qualifies, distance 90 scores 1.125 and does
            // not.
            double score = dist / (r.rad + margin);
            if (score < 1.0 && score < bestScore) { bestScore = score; best = r; }
        }
        if (best == null) return null;
        return new Near(best.id, best.name, best.kind);
    }

    public static void reload() { loadedAt = 0; }

    private static List<Rect> load(Level level) {
        List<Rect> out = new ArrayList<>();
        Path dir = level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("dornetor_iles");
        // With no folder the list is empty, and since loadedAt was already set, the next attempt
        // waits another five minutes.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> list = Files.list(dir)) {
            for (Path f : list.toList()) {
                String fn = f.getFileName().toString();
                if (!fn.endsWith(".json") || fn.contains(".lieux") || fn.startsWith("etat")) continue;
                // A file that fails to read or parse, or lacks z0 or h, throws and is skipped
                // alone; a listing failure keeps the files parsed so far.
                try {
                    JsonObject j = JsonParser.parseString(
                            Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!j.has("x0") || !j.has("w")) continue;
                    int x0 = j.get("x0").getAsInt(), z0 = j.get("z0").getAsInt();
                    String id = j.has("id") ? j.get("id").getAsString() : fn;
                    int fx = (x0 + j.get("w").getAsInt() / 2), fz = (z0 + j.get("h").getAsInt() / 2);
                    int cx = fx, cz = fz;
                    if (j.has("center") && j.get("center").isJsonArray()) {
                        cx = j.getAsJsonArray("center").get(0).getAsInt();
                        cz = j.getAsJsonArray("center").get(1).getAsInt();
                    }
                    // rad is the radius of a circle whose area is land, enlarged by 10%; e.g. land
                    // 31416 gives about 100, so rad about 110. Without land, rad is 0 and near()
                    // skips the island.
                    double rad = j.has("land") ? Math.sqrt(j.get("land").getAsDouble() / Math.PI) * 1.1 : 0;
                    out.add(new Rect(id, x0, z0, x0 + j.get("w").getAsInt(), z0 + j.get("h").getAsInt(),
                            j.has("name") ? j.get("name").getAsString() : id,
                            j.has("kind") ? j.get("kind").getAsString() : "", cx, cz, rad,
                            (j.has("level") && !j.get("level").isJsonNull())
                                    ? Math.max(1, Math.min(5, j.get("level").getAsInt())) : 1));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }
}
