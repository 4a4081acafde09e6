/*
 * Computes which block positions to remove so that trees around a building site fall whole,
 * without changing the world itself. clear first calls touching, which takes wood in the zones
 * plus the logs reached by walking leaves toward lower distance values. It then fells connected
 * log groups along with their crown and hangers. Next it runs strays over an enlarged area, using
 * a reader that shows already chosen blocks as air, and picks up floating foliage, small stumps
 * and unsupported leafy wood. Positions are longs packed with BlockPos.asLong, Reader supplies
 * block states, and Guard vetoes positions.
 */
package com.dornetor.mod.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Repère les arbres à abattre autour d'un chantier : ceux qui touchent les
 * zones, puis les restes isolés (feuillage sans tronc, souches, lianes).
 * <p>
 * Rien ici ne touche au monde : les lectures passent par un {@link Reader} et
 * les protections par un {@link Guard}.
 */
public final class TreeFell {

    private TreeFell() {
    }

    // Au-delà, un groupe de bûches n'est pas un arbre et reste en place.
    private static final int MAX_LOGS = 700;
    // Portée du feuillage suivi depuis les bûches tombées, et portée à laquelle
    // une autre bûche retient encore une feuille.
    private static final int PORTEE_CHUTE = 8, PORTEE_TENUE = 6;
    // Nombre maximal de feuilles examinées.
    private static final int BUDGET_FEUILLES = 60_000;

    /**
     * Feuilles naturelles : celles qui ne sont pas marquées persistantes.
     */
    public static boolean naturalLeaf(BlockState s) {
        // A leaf without the PERSISTENT property also counts as natural.
        return s.is(net.minecraft.tags.BlockTags.LEAVES)
                && (!s.hasProperty(LeavesBlock.PERSISTENT) || !s.getValue(
                LeavesBlock.PERSISTENT));
    }

    // Blocs de chapeau des champignons géants.
    private static boolean cap(BlockState s) {
        return s.is(Blocks.RED_MUSHROOM_BLOCK) || s.is(Blocks.BROWN_MUSHROOM_BLOCK);
    }

    // Feuillage : feuilles naturelles ou chapeaux de champignon.
    public static boolean foliage(BlockState s) {
        return naturalLeaf(s) || cap(s);
    }

    /**
     * Bois : bûches et pieds de champignon géant.
     */
    public static boolean wood(BlockState s) {
        return s.is(net.minecraft.tags.BlockTags.LOGS)
                || s.is(Blocks.MUSHROOM_STEM);
    }

    // Ce qui pend à un arbre : lianes, ruches, cacao.
    private static boolean hanger(BlockState s) {
        return s.is(Blocks.VINE) || s.is(Blocks.BEE_NEST)
                || s.is(Blocks.COCOA);
    }

    /**
     * x, y and z unpack coordinates from the long encoding produced by BlockPos.asLong.
     */
    private static int x(long p) {
        return BlockPos.getX(p);
    }

    private static int y(long p) {
        return BlockPos.getY(p);
    }

    private static int z(long p) {
        return BlockPos.getZ(p);
    }

    /**
     * Positions à vider : les arbres dont du bois ou du feuillage se trouve
     * dans les zones.
     */
    public static Set<Long> touching(
            Reader r,
            Guard g,
            Collection<BoundingBox> zones
    ) {
        // seed collects wood to fell from, and zoneFoliage collects foliage found inside the zones.
        // Guarded positions are skipped entirely.
        Set<Long> seed = new HashSet<>(), zoneFoliage = new HashSet<>();
        for (BoundingBox b : zones)
            for (int x = b.minX(); x <= b.maxX(); x++)
                for (int z = b.minZ(); z <= b.maxZ(); z++)
                    for (int y = b.minY(); y <= b.maxY(); y++) {
                        if (g.keep(x, y, z)) continue;
                        BlockState s = r.get(x, y, z);
                        if (wood(s))
                            seed.add(BlockPos.asLong(x, y, z));
                        else if (foliage(s))
                            zoneFoliage.add(BlockPos.asLong(x, y, z));
                    }

        Set<Long> out = new HashSet<>();
        // Depuis les feuilles des zones, on descend les distances vers le tronc
        // pour trouver les bûches qui les portent.
        Deque<Long> q = new ArrayDeque<>(zoneFoliage);
        // Breadth-first walk starting from every zone leaf at once. vus stops a position from
        // being queued twice.
        Set<Long> vus = new HashSet<>(zoneFoliage);
        while (!q.isEmpty()) {
            long c = q.poll();
            BlockState s = r.get(x(c), y(c), z(c));
            // Distance à la bûche la plus proche ; 7 = feuille détachée.
            int d = s.hasProperty(BlockStateProperties.DISTANCE)
                    ? s.getValue(BlockStateProperties.DISTANCE) : 0;
            // Leaves carry a DISTANCE of 1 to 7, and caps have none and read as 0. Distance 7 goes
            // straight into out without expanding, since there is no trunk to walk to. Example: a
            // leaf at 3 steps only to neighbours at 2, then 1, and the log beside that 1 joins
            // seed.
            if (d >= 7) {
                out.add(c);
                continue;
            }
            for (Direction d2 : Direction.values()) {
                int nx = x(c) + d2.getStepX(),
                        ny = y(c) + d2.getStepY(),
                        nz = z(c) + d2.getStepZ();
                if (g.keep(nx, ny, nz)) continue;
                BlockState n = r.get(nx, ny, nz);
                long np = BlockPos.asLong(nx, ny, nz);
                // Wood next to any visited foliage becomes a seed even if it lies outside the
                // zones. Only guarded wood is excluded, by the check above.
                if (wood(n))
                    seed.add(np);
                else if (foliage(n) && !vus.contains(np)) {
                    // Caps read as distance 0, so from a cap the walk follows only neighbouring
                    // caps, and only while fewer than 20,000 positions have been visited. A leaf
                    // at distance 1 can also step onto an adjacent cap, since 1 - 1 = 0.
                    int nd = n.hasProperty(BlockStateProperties.DISTANCE)
                            ? n.getValue(BlockStateProperties.DISTANCE) : 0;
                    // On ne suit que les feuilles plus proches du tronc.
                    if ((d > 0 && nd == d - 1)
                            // Chapeaux de champignon (sans distance) : suivis jusqu'à une limite.
                            || (d == 0 && nd == 0 && vus.size() < 20_000)) {
                        vus.add(np);
                        q.add(np);
                    }
                }
            }
        }
        // Felling runs after the walk so that every seed, from the zones and from walked foliage,
        // is grouped into components in one pass.
        fell(r, g, seed, out);
        return out;
    }

    /**
     * Abat les groupes de bûches partant des graines : tout arbre feuillu, ou un
     * petit tronc droit sans feuilles.
     */
    private static void fell(Reader r, Guard g, Set<Long> seed, Set<Long> out) {
        // lu is shared by all component calls, so each log lands in at most one group, and a seed
        // already collected by an earlier group is skipped.
        Set<Long> lu = new HashSet<>(), tombe = new HashSet<>();
        for (long s : seed) {
            if (lu.contains(s)) continue;
            List<Long> comp = new ArrayList<>();
            boolean[] t = component(r, g, s, lu, comp);
            // component stops at MAX_LOGS + 1 entries, so a size above 700 means the group was too
            // big. It is skipped, but its logs stay in lu, so no other seed re-collects part of
            // it.
            if (comp.size() > MAX_LOGS){
                continue;
            }
            boolean feuille = t[0], droit = t[1];
            // Sans feuilles, seuls les petits troncs droits tombent.
            if (feuille || (comp.size() <= 6 && droit)) {
                // A group falls if any log touches foliage face to face. Otherwise it falls only
                // if it has 6 logs or fewer and all are vertical: a bare 5-log post falls, while a
                // bare 7-log post or a bare sideways beam stays.
                tombe.addAll(comp);
            }
        }
        out.addAll(tombe);
        // The crown is judged only against tombe, the fallen logs. Logs that stay still hold their
        // leaves.
        foliageOf(r, g, tombe, out);
    }

    /**
     * Collecte les bûches reliées à {@code seed} ; renvoie {feuillu, droit}.
     */
    private static boolean[] component(
            Reader r,
            Guard g,
            long seed,
            Set<Long> vus,
            List<Long> out
    ) {
        // Breadth-first over logs. vus is the caller's set, and each position is marked before it
        // is queued, so a log is queued once.
        Deque<Long> q = new ArrayDeque<>();
        q.add(seed);
        vus.add(seed);
        boolean feuille = false, droit = true;
        while (!q.isEmpty()) {
            long c = q.poll();
            out.add(c);
            // Breaking after 701 entries lets the caller see the limit was passed without walking
            // a huge structure to its end.
            if (out.size() > MAX_LOGS)
                break;
            int cx = x(c), cy = y(c), cz = z(c);
            BlockState s = r.get(cx, cy, cz);
            // Any log whose AXIS is not Y marks the group as not straight. Blocks without AXIS
            // leave droit unchanged.
            if (s.hasProperty(BlockStateProperties.AXIS)
                    && s.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y)
                droit = false;
            // 26 voisins : les branches se touchent aussi en diagonale.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++)
                        if (dx != 0 || dy != 0 || dz != 0) {
                            int nx = cx + dx, ny = cy + dy, nz = cz + dz;
                            // Guarded wood is read but never added, so it splits groups. Foliage
                            // counts only when its offset sums to 1, meaning face contact, and it
                            // is checked only until the first one is found. Guarded foliage still
                            // counts.
                            BlockState n = r.get(nx, ny, nz);
                            if (wood(n)) {
                                long np = BlockPos.asLong(nx, ny, nz);
                                if (!g.keep(nx, ny, nz) && vus.add(np)) q.add(np);
                            } else if (!feuille
                                    && Math.abs(dx)
                                    + Math.abs(dy)
                                    + Math.abs(dz) == 1
                                    && foliage(n))
                                feuille = true;
                        }
        }
        return new boolean[]{feuille, droit};
    }

    /**
     * Effeuille la couronne tombée.
     */
    private static void foliageOf(
            Reader r,
            Guard g,
            Set<Long> tombe,
            Set<Long> out
    ) {
        if (tombe.isEmpty()) return;
        // Feuillage relié aux bûches tombées, avec sa distance à elles.
        Map<Long, Integer> dist = new HashMap<>();
        // dist maps each reached foliage position to its step count from the fallen logs,
        // starting at 1 for face neighbours.
        Deque<Long> q = new ArrayDeque<>();
        for (long w : tombe)
            for (Direction d : Direction.values()) {
                int x = x(w) + d.getStepX(), y = y(w) + d.getStepY(), z = z(w) + d.getStepZ();
                long p = BlockPos.asLong(x, y, z);
                if (!dist.containsKey(p)
                        && !g.keep(x, y, z)
                        && foliage(r.get(x, y, z))) {
                    dist.put(p, 1);
                    q.add(p);
                }
            }
        // The size cap on dist stops the walk in huge canopies. Leaves queued but not yet
        // expanded are already in dist and still fall.
        while (!q.isEmpty() && dist.size() < BUDGET_FEUILLES) {
            long p = q.poll();
            int d = dist.get(p);
            // A leaf at distance 8 is kept but not expanded, so foliage is taken at most 8 steps
            // from the fallen logs.
            if (d >= PORTEE_CHUTE) continue;
            for (Direction dir : Direction.values()) {
                int x = x(p) + dir.getStepX(), y = y(p) + dir.getStepY(), z = z(p) + dir.getStepZ();
                long n = BlockPos.asLong(x, y, z);
                if (!dist.containsKey(n)
                        && !g.keep(x,y,z)
                        && foliage(r.get(x,y,z))) {
                    dist.put(n, d + 1);
                    q.add(n);
                }
            }
        }
        // Feuilles encore tenues par une bûche qui reste : elles ne tombent pas.
        Map<Long, Integer> held = new HashMap<>();
        Deque<Long> heldQ = new ArrayDeque<>();
        // Seeds for the second walk are reached foliage that faces a log neither falling nor
        // already in out. Guard is not consulted, so guarded logs also hold leaves.
        for (long p : dist.keySet())
            for (Direction dir : Direction.values()) {
                int x = x(p) + dir.getStepX(), y = y(p) + dir.getStepY(), z = z(p) + dir.getStepZ();
                long w = BlockPos.asLong(x, y, z);
                if (!tombe.contains(w)
                        && !out.contains(w)
                        && wood(r.get(x, y, z))) {
                    held.put(p, 1);
                    heldQ.add(p);
                    break;
                }
            }
        while (!heldQ.isEmpty()) {
            long p = heldQ.poll();
            int d = held.get(p);
            // The hold spreads only through foliage in dist, up to 6 steps. Example: a leaf 4
            // steps from a standing log stays even if it is 2 steps from a fallen one.
            if (d >= PORTEE_TENUE) continue;
            for (Direction dir : Direction.values()) {
                long n = BlockPos.asLong(
                        x(p) + dir.getStepX(),
                        y(p) + dir.getStepY(),
                        z(p) + dir.getStepZ()
                );
                if (dist.containsKey(n) && !held.containsKey(n)) {
                    held.put(n, d + 1);
                    heldQ.add(n);
                }
            }
        }
        // feuilles starts with the fallen logs and receives each falling leaf, so hangers looks
        // around both.
        List<Long> feuilles = new ArrayList<>(tombe);
        for (long p : dist.keySet())
            if (!held.containsKey(p)) {
                out.add(p);
                feuilles.add(p);
            }
        hangers(r, g, feuilles, out);
    }

    /**
     * Ce qui pend aux blocs retirés : lianes, ruches, cacao.
     */
    private static void hangers(
            Reader r,
            Guard g,
            Collection<Long> chutes,
            Set<Long> out
    ) {
        for (long f : chutes)
            for (Direction dir : Direction.values()) {
                int x = x(f) + dir.getStepX(), y = y(f) + dir.getStepY(), z = z(f) + dir.getStepZ();
                if (g.keep(x, y, z)) continue;
                BlockState n = r.get(x, y, z);
                // Vines, bee nests and cocoa on any face of a removed block are taken, including
                // those above or beside it.
                if (!hanger(n)) continue;
                out.add(BlockPos.asLong(x, y, z));
                // Les lianes qui pendent dessous, sur 29 blocs au plus.
                int yy = y - 1;
                // Below each hanger, vines straight down are added as far as y - 29, and the loop
                // stops at the first non-vine or guarded block.
                while (yy > y - 30 && !g.keep(x, yy, z) && r.get(x, yy, z).is(Blocks.VINE))
                    out.add(BlockPos.asLong(x, yy--, z));
            }
    }

    /**
     * Restes isolés dans {@code quartier} : feuillage qu'aucune bûche ne tient,
     * petites souches sur le sol et bois feuillu qui ne repose sur rien.
     */
    public static Set<Long> strays(Reader r, Guard g, BoundingBox quartier) {
        Set<Long> o = new HashSet<>();
        // fol holds unguarded foliage and bois unguarded wood, both from a full scan of the area.
        List<Long> fol = new ArrayList<>(), bois = new ArrayList<>();
        for (int x = quartier.minX(); x <= quartier.maxX(); x++)
            for (int z = quartier.minZ(); z <= quartier.maxZ(); z++)
                for (int y = quartier.minY(); y <= quartier.maxY(); y++) {
                    if (g.keep(x, y, z)) continue;
                    BlockState s = r.get(x, y, z);
                    if (foliage(s))
                        fol.add(BlockPos.asLong(x, y, z));
                    else if (wood(s))
                        bois.add(BlockPos.asLong(x, y, z));
                }
        // Distance de chaque feuille à une bûche, en passant par le feuillage.
        Set<Long> folSet = new HashSet<>(fol);
        // The walk is limited to folSet, the unguarded foliage in the area. Each leaf facing any
        // wood starts at 1, even if that wood is guarded or outside the area.
        Map<Long, Integer> dist = new HashMap<>();
        Deque<Long> q = new ArrayDeque<>();
        for (long w : fol)
            for (Direction dir : Direction.values()) {
                if (wood(r.get(x(w) + dir.getStepX(), y(w) + dir.getStepY(), z(w) + dir.getStepZ()))) {
                    dist.put(w, 1);
                    q.add(w);
                    break;
                }
            }
        while (!q.isEmpty()) {
            long p = q.poll();
            int d = dist.get(p);
            // Reach is 6 steps, so a leaf that has no foliage path to wood, or whose path is 7 or
            // more steps long, stays unmarked.
            if (d >= PORTEE_TENUE) continue;
            for (Direction dir : Direction.values()) {
                long n = BlockPos.asLong(
                        x(p) + dir.getStepX(),
                        y(p) + dir.getStepY(),
                        z(p) + dir.getStepZ()
                );
                if (folSet.contains(n) && !dist.containsKey(n)) {
                    dist.put(n, d + 1);
                    q.add(n);
                }
            }
        }
        // Feuillage sans bûche à portée : il tombe, sauf au bord du quartier si
        // du bois est proche (arbre voisin en dehors).
        for (long f : fol) {
            if (dist.containsKey(f)) continue;
            int cx = x(f), cy = y(f), cz = z(f);
            // bord means within 6 blocks of any face of the area. With minX 100, x 105 is on the
            // edge (5 < 6) and x 106 is not.
            boolean bord = cx - quartier.minX() < 6
                    || quartier.maxX() - cx < 6
                    || cz - quartier.minZ() < 6
                    || quartier.maxZ() - cz < 6
                    || cy - quartier.minY() < 6
                    || quartier.maxY() - cy < 6;
            // Unheld edge foliage is spared when wood lies in the 11-block cube around it, wood
            // that may belong to a tree outside the area.
            if (bord && woodNear(r, cx, cy, cz, 5)) continue;
            o.add(f);
        }
        // vus is shared across groups as in fell, so each log is grouped once. Groups are rebuilt
        // with the reader given to strays.
        Set<Long> vus = new HashSet<>(), tombe = new HashSet<>();
        for (long s : bois) {
            if (vus.contains(s)) continue;
            List<Long> comp = new ArrayList<>();
            boolean[] t = component(r, g, s, vus, comp);
            if (comp.size() > MAX_LOGS)
                continue;
            boolean feuille = t[0], droit = t[1];
            // Example: a bare vertical 3-log stump on dirt, with no leaves within one block
            // sideways and two above, falls. The same stump on planks stays, since onSoil rejects
            // planks.
            if (!feuille) {
                // Petite souche droite, sans feuilles autour, posée sur un sol naturel.
                if (comp.size() <= 4
                        && droit
                        && !anyLeaves(r, comp)
                        && onSoil(r, comp)) tombe.addAll(comp);
                continue;
            }
            // Bois feuillu qui ne repose sur aucun bloc solide : il tombe.
            boolean porte = false;
            // A leafy group is supported if any one log rests on a block that is not air, wood,
            // leaves or cap, holds no fluid and cannot be replaced. One such log keeps the whole
            // group standing.
            for (long p : comp) {
                BlockState d = r.get(x(p), y(p) - 1, z(p));
                if (!d.isAir() && !wood(d)
                        && !d.is(net.minecraft.tags.BlockTags.LEAVES)
                        && !cap(d)
                        && d.getFluidState().isEmpty()
                        && !d.canBeReplaced()) {
                    porte = true;
                    break;
                }
            }
            if (!porte) tombe.addAll(comp);
        }
        // After the crowns are stripped, hangers runs again over everything in o, so the floating
        // foliage found above also drops its vines, nests and cocoa.
        o.addAll(tombe);
        foliageOf(r, g, tombe, o);
        // Ce qui pendait à tout ce qui a été retiré.
        hangers(r, g, new ArrayList<>(o), o);
        return o;
    }

    /**
     * Une bûche dans le cube de rayon {@code rayon} ?
     */
    private static boolean woodNear(Reader r, int x, int y, int z, int rayon) {
        // Checks (2·rayon+1)³ blocks, 1331 for rayon 5, and returns at the first wood.
        for (int dx = -rayon; dx <= rayon; dx++)
            for (int dy = -rayon; dy <= rayon; dy++)
                for (int dz = -rayon; dz <= rayon; dz++)
                    if (wood(r.get(x + dx, y + dy, z + dz))) return true;
        return false;
    }

    /**
     * Des feuilles autour des bûches, jusqu'à deux blocs au-dessus.
     */
    private static boolean anyLeaves(Reader r, List<Long> comp) {
        for (long p : comp)
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 2; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockState s = r.get(
                                x(p) + dx,
                                y(p) + dy,
                                z(p) + dz
                        );
                        // This tests the LEAVES tag directly, so persistent leaves count here,
                        // unlike in foliage.
                        if (s.is(net.minecraft.tags.BlockTags.LEAVES))
                            return true;
                    }
        return false;
    }

    /**
     * Le bas de la souche repose sur un sol naturel.
     */
    private static boolean onSoil(Reader r, List<Long> comp) {
        // Only the lowest log is tested. When several share the lowest height, the first one in
        // comp wins because the comparison is strict.
        long bas = comp.get(0);
        for (long p : comp)
            if (y(p) < y(bas)) bas = p;
        BlockState d = r.get(x(bas), y(bas) - 1, z(bas));
        return d.is(net.minecraft.tags.BlockTags.DIRT)
                || d.is(net.minecraft.tags.BlockTags.SAND)
                || d.is(Blocks.GRAVEL)
                || d.is(Blocks.MOSS_BLOCK)
                || d.is(Blocks.SNOW_BLOCK)
                || d.is(Blocks.STONE)
                || d.is(Blocks.MYCELIUM)
                || d.is(Blocks.PODZOL);
    }

    /**
     * Builds the full removal set for a site: trees touching the zones, then strays in the zones'
     * combined box. Example: one zone from (0,60,0) to (9,70,9) with marge 10 gives an area from
     * (-10,58,-10) to (19,78,19).
     */
    public static Set<Long> clear(
            Reader r,
            Guard g,
            Collection<BoundingBox> zones,
            int marge
    ) {
        Set<Long> out = touching(r, g, zones);
        // With no zones there is no area to scan, and the extremes below would stay at
        // Integer.MAX_VALUE and MIN_VALUE.
        if (zones.isEmpty()) return out;
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (BoundingBox b : zones) {
            x0 = Math.min(x0, b.minX());
            y0 = Math.min(y0, b.minY());
            z0 = Math.min(z0, b.minZ());
            x1 = Math.max(x1, b.maxX());
            y1 = Math.max(y1, b.maxY());
            z1 = Math.max(z1, b.maxZ());
        }
        // Zones réunies, élargies de la marge, 2 blocs dessous et 8 dessus.
        BoundingBox quartier = new BoundingBox(
                x0 - marge,
                y0 - 2,
                z0 - marge,
                x1 + marge,
                y1 + 8,
                z1 + marge
        );
        // Ce qui est déjà retiré se lit comme de l'air.
        Reader apres = (x, y, z) -> out.contains(BlockPos.asLong(x, y, z)) ? Blocks.AIR.
                defaultBlockState() : r.get(x, y, z);
        // The wrapped reader makes strays treat trees already chosen as gone. Their removed logs
        // no longer hold leaves or support neighbours, and their positions are never scanned as
        // foliage or wood again.
        out.addAll(strays(apres, g, quartier));
        return out;
    }

    /**
     * Source of every block lookup, including positions outside the zones.
     */
    public interface Reader {
        BlockState get(int x, int y, int z);
    }

    /**
     * Où ne rien faire tomber.
     */
    public interface Guard {
        /**
         * true vetoes a position: it is never collected or walked through, though some lookups
         * still read its block.
         */
        boolean keep(int x, int y, int z);
    }
}
