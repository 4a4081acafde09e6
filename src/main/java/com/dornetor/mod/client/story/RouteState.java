package com.dornetor.mod.client.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * État client de la route de quête active (polyligne et cible) et du graphe de routes en debug.
 * Les champs sont {@code volatile} : écrits à la réception des données, lus au rendu.
 */
public final class RouteState {

    private RouteState() {}

    /**
     * Every setter assigns a fresh list, so readers holding an old reference keep a consistent
     * snapshot.
     */
    private static volatile List<Vec3> points = Collections.emptyList();
    private static volatile Vec3 target;
    private static volatile String label = "";
    private static volatile String questId;
    /** Incrémenté à chaque mise à jour ou effacement de la route. */
    private static volatile long revision;

    /** Remplace la route active par celle décrite dans {@code o}. */
    public static void set(JsonObject o) {
        List<Vec3> pts = new ArrayList<>();
        for (JsonElement e : arr(o, "points")) {
            JsonArray a = e.getAsJsonArray();
            pts.add(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
        }
        points = pts;
        // Without an explicit target, the last point is used. An empty route leaves target null,
        // which makes the route inactive.
        if (o.has("target") && o.get("target").isJsonArray()) {
            JsonArray t = o.getAsJsonArray("target");
            target = new Vec3(t.get(0).getAsDouble(), t.get(1).getAsDouble(), t.get(2).getAsDouble());
        } else {
            target = pts.isEmpty() ? null : pts.get(pts.size() - 1);
        }
        label = o.has("label") ? o.get("label").getAsString() : "";
        // A JSON null quest is stored as null rather than read as a string.
        questId = o.has("quest") && !o.get("quest").isJsonNull() ? o.get("quest").getAsString() : null;
        // The increment is not atomic; it is only correct while a single thread writes.
        revision++;
    }

    /** Efface la route active. */
    public static void clear() {
        points = Collections.emptyList();
        target = null;
        label = "";
        questId = null;
        revision++;
    }

    public static boolean active() {
        return target != null;
    }

    public static List<Vec3> points() {
        return points;
    }

    public static Vec3 target() {
        return target;
    }

    public static String label() {
        return label;
    }

    public static String questId() {
        return questId;
    }

    /** Compteur de version de la route. */
    public static long revision() {
        return revision;
    }

    /**
     * Portion de la route à partir du joueur : projection sur la polyligne, sommets déjà
     * parcourus coupés, joueur en tête s'il est hors de la route. Renvoie la longueur déjà
     * parcourue (en blocs, via {@code travelledOut[0]}) pour que l'appelant cale la phase
     * des marqueurs sur le monde.
     */
    public static List<Vec3> ahead(Vec3 player, double[] travelledOut) {
        // The volatile field is read once so the whole computation uses one snapshot.
        List<Vec3> pts = points;
        List<Vec3> out = new ArrayList<>();
        // With fewer than two points no projection is possible, and travelledOut is left
        // untouched.
        if (pts.size() < 2) {
            out.addAll(pts);
            return out;
        }
        int bestSeg = 0;
        double bestT = 0, bestD = Double.MAX_VALUE;
        for (int i = 0; i < pts.size() - 1; i++) {
            Vec3 a = pts.get(i);
            Vec3 ab = pts.get(i + 1).subtract(a);
            double len2 = ab.x * ab.x + ab.z * ab.z;
            // Projection is made in the horizontal plane only, with t clamped to the segment;
            // degenerate segments project onto their start point.
            double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1,
                    ((player.x - a.x) * ab.x + (player.z - a.z) * ab.z) / len2));
            double dx = a.x + ab.x * t - player.x;
            double dz = a.z + ab.z * t - player.z;
            double d = dx * dx + dz * dz;
            // A strict comparison keeps the earliest segment on ties.
            if (d < bestD) {
                bestD = d;
                bestSeg = i;
                bestT = t;
            }
        }
        Vec3 a = pts.get(bestSeg);
        Vec3 proj = a.add(pts.get(bestSeg + 1).subtract(a).scale(bestT));
        double base = 0;
        for (int i = 0; i < bestSeg; i++)
            base += Math.hypot(pts.get(i + 1).x - pts.get(i).x, pts.get(i + 1).z - pts.get(i).z);
        base += Math.hypot(proj.x - a.x, proj.z - a.z);
        // Beyond 1.5 blocks from the route, the player is prepended. The base is reduced by that
        // gap so the dot phase still lines up along the extra leg.
        if (bestD > 1.5 * 1.5) {           // hors-route : un raccord depuis le joueur
            out.add(player);
            base -= Math.sqrt(bestD);
        }
        out.add(proj);
        for (int i = bestSeg + 1; i < pts.size(); i++) out.add(pts.get(i));
        if (travelledOut != null && travelledOut.length > 0) travelledOut[0] = base;
        return out;
    }

    // -------- Debug du réseau de routes -----------------------

    /** Nœud du graphe de routes. */
    public record RoadNode(int id, double x, double y, double z) {}

    private static volatile List<RoadNode> roadNodes = Collections.emptyList();
    private static volatile List<int[]> roadEdges = Collections.emptyList();      // paires d'id
    private static volatile boolean roadRecording;
    private static volatile Integer roadSelected;

    /** Applique un instantané du graphe ; le vide si {@code o} est nul ou désactivé. */
    public static void setRoadDebug(JsonObject o) {
        // A snapshot marked "enabled": false clears the graph, just as a null snapshot does.
        if (o == null || (o.has("enabled") && !o.get("enabled").getAsBoolean())) {
            roadNodes = Collections.emptyList();
            roadEdges = Collections.emptyList();
            roadRecording = false;
            roadSelected = null;
            return;
        }
        List<RoadNode> nodes = new ArrayList<>();
        for (JsonElement e : arr(o, "nodes")) {
            JsonObject n = e.getAsJsonObject();
            nodes.add(new RoadNode(n.get("id").getAsInt(), n.get("x").getAsDouble(),
                    n.get("y").getAsDouble(), n.get("z").getAsDouble()));
        }
        List<int[]> edges = new ArrayList<>();
        for (JsonElement e : arr(o, "edges")) {
            JsonArray a = e.getAsJsonArray();
            edges.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()});
        }
        roadNodes = nodes;
        roadEdges = edges;
        roadRecording = o.has("recording") && o.get("recording").getAsBoolean();
        roadSelected = o.has("selected") && !o.get("selected").isJsonNull()
                ? o.get("selected").getAsInt() : null;
    }

    public static boolean roadDebug() {
        // Recording keeps debug mode on even while there are no nodes.
        return !roadNodes.isEmpty() || roadRecording;
    }

    public static List<RoadNode> roadNodes() { return roadNodes; }
    public static List<int[]> roadEdges() { return roadEdges; }
    public static boolean roadRecording() { return roadRecording; }
    public static Integer roadSelected() { return roadSelected; }

    /**
     * A missing or non-array key gives an empty array, so loops simply run zero times.
     */
    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
