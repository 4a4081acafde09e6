/*
 * Projects world positions onto a map panel in a slanted diorama view and back, and draws the
 * world border, the quest route and world markers through that projection. An instance fixes the
 * panel centre, the world point shown there with its height, and the zoom; at() maps forward and
 * toWorld() inverts it by searching the terrain. Static state shared across frames keeps a
 * smoothed ground height: groundLevel() follows the player's feet, and falls back to
 * flightLevel(), terrainLevel() or referencePlane() when the player is airborne or the level
 * changes.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.client.story.RouteMapDraw;
import com.dornetor.mod.client.story.RouteState;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.server.map.bake.MapBaker;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Vue cavalière (diorama) de la carte côté client : projection monde → écran inclinée, où la
 * hauteur d'un point le décale verticalement. Le relief vient de la heightmap.
 */
public final class DioramaView {

    /** Inclinaison du diorama — c'est elle qui donne le relief (étagement Y). */
    public static final float SIN_E = MapBaker.SIN, COS_E = MapBaker.COS;
    /** Hauteur de repli quand le terrain est inconnu. */
    private static final double FAR_GROUND = 68;
    /** Niveau de la mer, plan de repli de la vue. */
    private static final double SEA_PLANE = 64;
    /** Centre du panneau à l'écran (px). */
    public final float cx, cy;
    /** Point monde visé au centre du panneau, et sa coordonnée verticale projetée. */
    public final double viewX, viewZ, camY, centerV;
    /** Pixels par bloc. */
    public final float ppb;

    public DioramaView(float cx, float cy, double viewX, double camY, double viewZ, float ppb) {
        this.cx = cx; this.cy = cy; this.viewX = viewX; this.camY = camY; this.viewZ = viewZ; this.ppb = ppb;
        // Projected vertical coordinate of the view point, so at(viewX, camY, viewZ) lands exactly
        // on (cx, cy).
        this.centerV = viewZ * SIN_E - camY * COS_E;
    }

    /** État lissé du plan de sol de la vue : hauteur lissée, hauteur visée et instant de la dernière mise à jour. */
    private static double smoothY = Double.NaN, targetY = SEA_PLANE;
    /**
     * Zero until the first groundLevel call, so that first elapsed time is huge and gets capped to
     * 0.1 s.
     */
    private static long lastNs;
    /** Instant du dernier contact sol (ns) et monde du dernier calcul. */
    private static long airNs;
    private static Object lastLevel;
    /**
     * Time airborne, 1.5 s, before the target stops holding its last grounded value and follows
     * flightLevel.
     */
    private static final long AIR_DELAY_NS = (long) 1.5e9;

    /** Écart toléré entre le plan lissé et sa cible avant de le déplacer. */
    private static final double DEAD_ZONE = 1.25;

    /** Cache du plan de référence (valeur, instant du calcul, monde). */
    private static double planeY = SEA_PLANE;
    private static long planeNs;
    private static Object planeLevel;

    /** Plan de référence de la vue, recalculé au plus toutes les 2 s : la hauteur la plus fréquente
     *  de la heightmap autour du joueur si elle domine nettement, sinon le niveau de la mer. */
    public static double referencePlane() {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        LocalPlayer p = mc.player;
        if (level == null || p == null) return SEA_PLANE;
        long now = System.nanoTime();
        // The cached value is reused for 2 s within the same level; a different level forces a
        // fresh scan.
        if (level == planeLevel && now - planeNs < 2_000_000_000L) return planeY;
        planeLevel = level;
        planeNs = now;
        Int2IntOpenHashMap counts = new Int2IntOpenHashMap();
        int x0 = p.getBlockX(), z0 = p.getBlockZ();
        int min = level.getMinBuildHeight();
        int total = 0, best = 0, bestN = 0;
        // Samples a 25 x 25 grid every 8 blocks over ±96 blocks around the player, 625 columns at
        // most.
        for (int dx = -96; dx <= 96; dx += 8)
            for (int dz = -96; dz <= 96; dz += 8) {
                // Unloaded chunks are skipped; + binds before >>, so this is the chunk of the
                // sampled column.
                if (!level.getChunkSource().hasChunk(x0 + dx >> 4, z0 + dz >> 4)) continue;
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x0 + dx, z0 + dz);
                // Columns at or barely above the build floor count as empty and are left out.
                if (h <= min + 1) continue;
                total++;
                // addTo returns the previous count, so n is the new count for this height and the
                // running mode is updated as it grows.
                int n = counts.addTo(h, 1) + 1;
                if (n > bestN) { bestN = n; best = h; }
            }
        // Needs more than 20 valid samples and a mode holding at least 60% of them: with 100
        // samples, 65 at height 63 give 63, while 50 give SEA_PLANE.
        planeY = total > 20 && bestN >= total * 0.6 ? best : SEA_PLANE;
        return planeY;
    }

    /** Moyenne pondérée de la heightmap dans un rayon de 32 blocs autour de (x, z). */
    private static double terrainLevel(int x, int z) {
        var level = Minecraft.getInstance().level;
        if (level == null) return FAR_GROUND;
        int min = level.getMinBuildHeight();
        double sum = 0, weights = 0;
        for (int dx = -32; dx <= 32; dx += 8)
            for (int dz = -32; dz <= 32; dz += 8) {
                // Cone weight falling from 1 at the centre to 0 at 32 blocks: dx = 8, dz = 0
                // weighs 0.75, and grid corners beyond 32 blocks are skipped.
                double w = 1.0 - Math.sqrt(dx * dx + dz * dz) / 32.0;
                if (w <= 0) continue;
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
                if (h > min + 1) { sum += h * w; weights += w; }
            }
        // When every sample was empty, falls back to FAR_GROUND instead of dividing by zero.
        return weights == 0 ? FAR_GROUND : sum / weights;
    }

    /** Plan de sol lissé suivi par la vue : posé sur les pieds au sol, sur le terrain voisin après
     *  un moment en l'air. */
    public static double groundLevel(LocalPlayer p) {
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a pause or the first call cannot move the plane
        // in one big step.
        double dt = Math.min(0.1, (now - lastNs) / 1e9);
        lastNs = now;
        // Compared by identity: any different level object resets the smoothing and seeds the
        // target from the reference plane.
        if (p.level() != lastLevel) {
            lastLevel = p.level(); smoothY = Double.NaN; targetY = referencePlane(); // monde changé : repart du plan de référence
        }
        // Sur une monture, c'est elle qui touche le sol.
        var body = p.getRootVehicle();
        // Water counts as contact, so swimming keeps the plane on the player's feet.
        boolean standing = body.onGround() || body.isInWater();
        if (standing) { airNs = now; targetY = p.getY(); }   // contact sol : plan posé sur les pieds
        else if (now - airNs > AIR_DELAY_NS) targetY = flightLevel(p); // en l'air depuis un moment : sol sous le joueur
        double gap = targetY - smoothY;
        // With smoothY NaN the gap is NaN too, so this check must come first; a grounded change of
        // more than 96 blocks snaps at once instead of sliding.
        if (Double.isNaN(smoothY) || (standing && Math.abs(gap) > 96)) {   // départ ou grand saut au sol : cale directement
            smoothY = targetY;
        } else if (Math.abs(gap) > DEAD_ZONE) {                            // rapproche progressivement de la cible
            // Moves toward the edge of the dead zone, not the target itself, at rate 6/s standing
            // or 1.2/s airborne: gap 11.25, standing, dt 0.05 s gives 10 × (1 − e^−0.3) ≈ 2.6
            // blocks.
            smoothY += (gap - Math.signum(gap) * DEAD_ZONE) * (1.0 - Math.exp(-dt * (standing ? 6 : 1.2)));
        } // écart sous le seuil : la vue ne bouge pas
        return smoothY;
    }

    /** Sol sous le joueur en vol : la surface juste sous lui si elle est proche, sinon le terrain
     *  voisin ; plan de référence si le chunk n'est pas chargé. */
    private static double flightLevel(LocalPlayer p) {
        var level = p.level();
        int bx = p.getBlockX(), bz = p.getBlockZ();
        // Unloaded column under the player: uses the cached reference plane.
        if (!level.getChunkSource().hasChunk(bx >> 4, bz >> 4)) return referencePlane();
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // Surface à moins de 12 blocs sous les pieds : on la prend.
        if (h > level.getMinBuildHeight() + 1 && p.getY() >= h - 1 && p.getY() - h < 12) return h;
        return terrainLevel(bx, bz);
    }

    /** Monde → écran. */
    public float[] at(double wx, double wy, double wz) {
        // x is linear in wx; y mixes depth and height, so each block of wy moves the point up by
        // COS_E × ppb pixels and each block of wz moves it down by SIN_E × ppb.
        return new float[] { (float) (cx + (wx - viewX) * ppb), (float) (cy + (wz * SIN_E - wy * COS_E - centerV) * ppb) };
    }
    /** Au niveau du sol réel de la colonne. */
    public float[] ground(double wx, double wz) { return at(wx, groundY((int) Math.floor(wx), (int) Math.floor(wz)), wz); }
    /** À la hauteur moyenne du terrain voisin. */
    public float[] onTerrain(double wx, double wz) { return at(wx, terrainLevel((int) Math.floor(wx), (int) Math.floor(wz)), wz); }

    /** Hauteur du terrain en une colonne (heightmap), repli sur {@link #FAR_GROUND} si inconnue. */
    public double groundY(int x, int z) {
        var level = Minecraft.getInstance().level;
        if (level == null || !level.getChunkSource().hasChunk(x >> 4, z >> 4)) return FAR_GROUND;
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Empty or near-floor columns also read as FAR_GROUND, the same height toWorld assumes
        // when nothing is hit.
        return h <= level.getMinBuildHeight() + 1 ? FAR_GROUND : h;
    }

    /** Écran → (x,z) sol : on descend le rayon par paliers de hauteur jusqu'à toucher le relief. */
    public double[] toWorld(double sx, double sy) {
        // Screen x maps straight back to wx; sy gives only the projected coordinate v, which mixes
        // z and height.
        double wx = viewX + (sx - cx) / ppb, v = centerV + (sy - cy) / ppb;
        int ix = (int) Math.floor(wx);
        // Walks heights from 240 down to 30, solves v = wz × SIN_E − y × COS_E for wz at each, and
        // stops at the first column whose ground reaches y, the highest surface the ray meets.
        for (int y = 240; y >= 30; y--) {
            double wz = (v + y * COS_E) / SIN_E;
            if (groundY(ix, (int) Math.floor(wz)) >= y) return new double[]{ wx, wz };
        }
        // No hit in that range: assumes ground at FAR_GROUND.
        return new double[]{ wx, (v + FAR_GROUND * COS_E) / SIN_E };
    }

    /** Delta écran (pan) → delta monde, inverse de {@link #at} (modulo le relief). */
    public double[] delta(double dsx, double dsy) { return new double[] { dsx / ppb, dsy / (ppb * SIN_E) }; }

    /** Direction monde (dx, dz) → direction écran. */
    public float[] dir(float dx, float dz) {
        // Scales only z by SIN_E and leaves out ppb, so the result is a direction, not a length in
        // pixels.
        return new float[] { dx, dz * SIN_E };
    }

    /** Bordure du monde en tirets : seulement les côtés à moins de {@code radius} de la vue, et
     *  seulement pour un monde limité (taille ≤ 100 000). */
    public void drawBorder(GuiGraphics g, double radius, float x0, float y0, float x1, float y1, int dash) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        var wb = level.getWorldBorder();
        // Sizes above 100 000 blocks count as unbounded and draw nothing.
        if (wb.getSize() > 100_000) return;
        // Step in blocks so dashes start 2 × dash pixels apart: dash 4 at ppb 2 gives 4 blocks, 8
        // px, that is 4 px of line then 4 px of gap; never below 1 block.
        double step = Math.max(1f, dash * 2f / ppb);
        double[][] edges = {
            { wb.getMinX(), wb.getMinZ(), wb.getMaxX(), wb.getMinZ() },
            { wb.getMinX(), wb.getMaxZ(), wb.getMaxX(), wb.getMaxZ() },
            { wb.getMinX(), wb.getMinZ(), wb.getMinX(), wb.getMaxZ() },
            { wb.getMaxX(), wb.getMinZ(), wb.getMaxX(), wb.getMaxZ() } };
        for (double[] e : edges) {
            // An edge with equal z at both ends runs along x; its fixed coordinate is z and its
            // span is clipped to the view's x ± radius.
            boolean alongX = e[1] == e[3];
            double fixed = alongX ? e[1] : e[0];
            double mid = alongX ? viewX : viewZ;
            // Edges farther than radius from the view point are skipped entirely.
            if (Math.abs(fixed - (alongX ? viewZ : viewX)) > radius) continue;
            double from = Math.max(alongX ? e[0] : e[1], mid - radius);
            double to = Math.min(alongX ? e[2] : e[3], mid + radius);
            // Starting on a multiple of step keeps dashes anchored to world positions while the
            // view pans.
            for (double t = Math.floor(from / step) * step; t <= to; t += step) {
                // Drawn at camY, the view's own height, not on the terrain.
                float[] q = alongX ? at(t, camY, fixed) : at(fixed, camY, t);
                // A dash whose start falls outside the frame is dropped whole, not clipped.
                if (q[0] < x0 || q[0] >= x1 || q[1] < y0 || q[1] >= y1) continue;
                int sx = Math.round(q[0]), sy = Math.round(q[1]);
                g.fill(sx, sy, sx + dash, sy + 1, 0xD0_F08A78);
            }
        }
    }

    /** Trajet de quête en cours (cf. {@link RouteState}) en points, puis l'icône de la cible. */
    public void drawRoute(GuiGraphics g, LocalPlayer p,
            float x0, float y0, float x1, float y1, int size) {
        // Cleared first so RouteMapDraw reads false whenever the route or its target is not drawn
        // this frame.
        RouteMapDraw.lastTargetDrawn = false;
        if (!RouteState.active()) return;
        List<Vec3> pts = RouteState.ahead(p.position(), new double[1]);
        // Spacing in blocks for about 3 px between dots, but at least half a block when zoomed in.
        double step = Math.max(0.5, 3.0 / ppb);
        for (int i = 0; i < pts.size() - 1; i++) {
            Vec3 a = pts.get(i), b = pts.get(i + 1);
            double len = a.distanceTo(b);
            // A zero-length segment draws nothing, so t never divides by zero.
            for (double d = 0; d < len; d += step) {
                double t = d / len;
                float[] q = at(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
                if (q[0] < x0 || q[0] >= x1 || q[1] < y0 || q[1] >= y1) continue;
                int sx = Math.round(q[0]), sy = Math.round(q[1]);
                g.fill(sx - 1, sy - 1, sx + 2, sy + 2, 0xA0_000000);      // halo sombre
                g.fill(sx, sy, sx + 1, sy + 1, 0xFF_FFC83D);              // cœur orangé
            }
        }
        Vec3 tgt = RouteState.target();
        if (tgt == null) return;
        float[] q = at(tgt.x, tgt.y, tgt.z);
        // L'icône reste dans le cadre : bloquée au bord si la cible est hors vue.
        int h = size / 2;
        // Clamps the icon centre to the frame inset by half its size, so an off-screen target sits
        // on the nearest edge.
        int tx = (int) Math.max(x0 + h, Math.min(x1 - h, Math.round(q[0])));
        int ty = (int) Math.max(y0 + h, Math.min(y1 - h, Math.round(q[1])));
        MapIcons.draw(g, MapIcons.questIcon(RouteState.questId()), tx, ty, size);
        // Records where the icon was actually drawn for RouteMapDraw.
        RouteMapDraw.lastTargetX = tx;
        RouteMapDraw.lastTargetY = ty;
        RouteMapDraw.lastTargetSize = size;
        RouteMapDraw.lastTargetDrawn = true;
    }

    /** Dessine les marqueurs du monde dans le cadre (x0, y0)-(x1, y1).
     *  @param size côté d'icône en px d'écran. */
    public void drawMarkers(GuiGraphics g, float x0, float y0, float x1, float y1, int size) {
        drawMarkers(g, x0, y0, x1, y1, size, -1);
    }

    /** @param skip index du marqueur à ne pas dessiner ; {@code -1} = aucun. */
    public void drawMarkers(GuiGraphics g, float x0, float y0, float x1, float y1, int size, int skip) {
        drawMarkers(g, x0, y0, x1, y1, size, skip, size);
    }

    /** @param parcelSize côté des icônes de parcelle/maison. */
    public void drawMarkers(GuiGraphics g, float x0, float y0, float x1, float y1, int size, int skip, int parcelSize) {
        // Overloads chain down to defaults: skip -1, parcel icons at size, island icons at max(6,
        // size / 2), so size 16 gives 8 and size 10 gives 6.
        drawMarkers(g, x0, y0, x1, y1, size, skip, parcelSize, Math.max(6, size / 2));
    }

    /** Variante complète : parcelles/maisons = {@code parcelSize}, îles = {@code islandSize},
     *  autres marqueurs = {@code size}. */
    public void drawMarkers(GuiGraphics g, float x0, float y0, float x1, float y1, int size, int skip, int parcelSize, int islandSize) {
        int idx = -1;
        for (WorldMarkersPacket.Marker m : ClientWorldMarkers.get()) {
            // idx counts every marker, skipped or not, so skip matches the index in
            // ClientWorldMarkers.get().
            if (++idx == skip) continue;
            int s = isParcel(m.kind()) ? parcelSize : isIsland(m.kind()) ? islandSize : size;
            float[] q = markerPos(m);
            // Unlike the route target, a marker whose icon would cross the frame edge is left out,
            // not clamped.
            if (q[0] < x0 + s / 2f || q[0] > x1 - s / 2f || q[1] < y0 + s / 2f || q[1] > y1 - s / 2f) continue;
            g.pose().pushPose();
            // Translating the pose lets the icon be drawn at (0, 0) while keeping its fractional
            // position.
            g.pose().translate(q[0], q[1], 0f);
            MapIcons.draw(g, m.kind(), 0, 0, s);
            g.pose().popPose();
        }
    }

    /** Position écran d'un marqueur : à l'altitude transmise si son chunk n'est pas chargé et
     *  qu'elle est connue ({@code != Integer.MIN_VALUE}), sinon sur le relief. */
    public float[] markerPos(WorldMarkersPacket.Marker m) {
        var level = Minecraft.getInstance().level;
        // A loaded chunk always wins: the local heightmap is used even when an altitude was sent.
        boolean loaded = level != null && level.getChunkSource().hasChunk(m.x() >> 4, m.z() >> 4);
        // Adding 0.5 places the icon at the centre of the marker's block.
        if (!loaded && m.y() != Integer.MIN_VALUE) return at(m.x() + 0.5, m.y(), m.z() + 0.5);
        return ground(m.x() + 0.5, m.z() + 0.5);
    }

    /** Marqueur d'île : préfixe {@code ile:}. */
    public static boolean isIsland(String kind) { return kind.startsWith("ile:"); }

    /** Marqueur de parcelle ou de maison : préfixe {@code parcelle_} ou {@code maison}. */
    public static boolean isParcel(String kind) { return kind.startsWith("parcelle_") || kind.startsWith("maison"); }
}
