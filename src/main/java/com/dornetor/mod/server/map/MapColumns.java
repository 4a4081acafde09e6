/*
 * Finds floor heights in block columns for the map. floorOf walks one column down to a solid
 * floor. lows turns per-column floors and tops for an 18×18 grid around a chunk into heights
 * lowered to reach under the open blocks of neighbouring columns. cavityBottom walks a chunk
 * column up to the floor of the first air pocket, using the per-section flags from airySections to
 * skip sections with no air. The column methods reuse the caller's MutableBlockPos as scratch, so
 * its position after a call is the last block read.
 */
package com.dornetor.mod.server.map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Analyse des COLONNES de la carte : plancher solide d'une colonne, altitude basse d'une grille de
 * colonnes autour d'un chunk, et sol des cavités sous la surface.
 */
public final class MapColumns {
    private MapColumns() {}

    /** Nombre de blocs opaques sans fluide d'affilée qui forment un plancher. */
    public static final int SOLID_RUN = 6;
    // Un fluide rencontré à au moins DEPTH blocs sous le point de départ est pris comme plancher.
    public static final int DEPTH = 20;
    // ROUNDS : nombre de passes de propagation dans lows().
    private static final int REACH = 2, ROUNDS = 4;

    /** Pas de valeur (colonne vide ou rien trouvé). */
    public static final int NONE = Integer.MAX_VALUE;
    /** Altitude la plus basse explorée par la recherche de cavités. */
    private static final int CAVITY_MIN = 30;

    /** Plancher SOLIDE de la colonne, en descendant depuis {@code h} : haut du premier corps de
     *  {@link #SOLID_RUN} blocs opaques sans fluide. Un bloc non opaque ou fluide remet le compte à
     *  zéro ; un fluide à {@link #DEPTH} blocs ou plus sous {@code h} est rendu tel quel. Sinon
     *  {@code minY}. */
    public static int floorOf(BlockGetter level, int wx, int wz, int h, int minY, BlockPos.MutableBlockPos mp) {
        int y = h, run = 0;
        for (; y > minY; y--) {
            BlockState s = level.getBlockState(mp.set(wx, y, wz));
            if (s.isSolidRender(level, mp) && s.getFluidState().isEmpty()) {
                run++;
                // Example: with h = 70 and opaque blocks from 64 down, run reaches 6 at y = 59,
                // and 59 + 6 - 1 = 64, the top of the run, is returned.
                if (run >= SOLID_RUN) return y + run - 1; // plancher = haut du corps
            } else {
                run = 0;
                // Fluide assez profond sous le départ : on s'y arrête.
                if (!s.getFluidState().isEmpty() && h - y >= DEPTH) return y;
            }
        }
        // Reached only when no floor was found: y is then minY, or h itself when h is already at
        // or below minY, since the loop never runs.
        return y;
    }

    /** Altitude basse de chaque colonne d'une grille 18×18 (le chunk plus un bloc de bord) : minimum
     *  du plancher et de ses quatre voisins (au moins {@code minY}), puis abaissée en quelques passes
     *  jusqu'à 2 blocs sous l'ouverture la plus basse d'un voisin. */
    public static int[] lows(BlockGetter level, int x0, int z0, int[] top, int[] floor, int minY,
                             BlockPos.MutableBlockPos mp) {
        // Grid cell k = i * 18 + j is world column (x0 + i - 1, z0 + j - 1), so the chunk's own
        // 16×16 columns sit at i, j = 1..16; top and floor must use this same layout.
        int W = 18, N = W * W;
        int[] low = new int[N], open = new int[N];
        for (int i = 0; i < W; i++) for (int j = 0; j < W; j++) {
            int k = i * W + j;
            // A NONE column stays NONE in both arrays and is skipped by the passes; a NONE
            // neighbour floor drops out of the min below, because NONE is Integer.MAX_VALUE.
            if (floor[k] == NONE) { low[k] = open[k] = NONE; continue; }
            int l = floor[k];
            if (i > 0) l = Math.min(l, floor[k - W]);
            if (i < W - 1) l = Math.min(l, floor[k + W]);
            if (j > 0) l = Math.min(l, floor[k - 1]);
            if (j < W - 1) l = Math.min(l, floor[k + 1]);
            low[k] = Math.max(l, minY);
            open[k] = lowestOpen(level, x0 + i - 1, z0 + j - 1, low[k], top[k], mp);
        }
        // A column lowered in one pass can get a lower open block, which a later pass can hand on
        // to its own neighbours.
        for (int r = 0; r < ROUNDS; r++) { // propagation, arrêtée dès qu'une passe ne change rien
            boolean grew = false;
            for (int i = 0; i < W; i++) for (int j = 0; j < W; j++) {
                int k = i * W + j;
                if (low[k] == NONE) continue;
                int need = NONE;
                // need is 2 below the lowest open block among the four neighbours; for example, a
                // neighbour open at 50 gives need 48.
                if (i > 0 && open[k - W] != NONE) need = Math.min(need, open[k - W] - 2);
                if (i < W - 1 && open[k + W] != NONE) need = Math.min(need, open[k + W] - 2);
                if (j > 0 && open[k - 1] != NONE) need = Math.min(need, open[k - 1] - 2);
                if (j < W - 1 && open[k + 1] != NONE) need = Math.min(need, open[k + 1] - 2);
                if (need != NONE) {
                    need = Math.max(need, minY);
                    if (need < low[k]) {
                        // Example: low 55 and need 48 scan 48..54; a hit replaces open so that
                        // neighbours can follow it down, and low is lowered even when the scan
                        // finds nothing.
                        int o = lowestOpen(level, x0 + i - 1, z0 + j - 1, need, low[k] - 1, mp);
                        if (o != NONE) open[k] = o;
                        low[k] = need; grew = true;
                    }
                }
            }
            if (!grew) break;
        }
        return low;
    }

    /** Sections du chunk qui peuvent contenir de l'air : les autres sont sautées par
     *  {@link #cavityBottom}. */
    public static boolean[] airySections(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        boolean[] out = new boolean[sections.length];
        // maybeHas checks the section's palette, so false means the section holds no air, while
        // true only means air may be present; index i matches section i of getSections().
        for (int i = 0; i < sections.length; i++) out[i] = sections[i].maybeHas(s -> s.isAir());
        return out;
    }

    /** Sol de la première poche d'air trouvée en montant depuis {@link #CAVITY_MIN} jusque sous
     *  {@code below} : premier bloc opaque sous l'air (au plus bas {@link #CAVITY_MIN}). Les sections
     *  sans air sont sautées. {@link #NONE} si aucune. */
    public static int cavityBottom(LevelChunk chunk, boolean[] airy, int wx, int wz, int below,
                                   BlockPos.MutableBlockPos mp) {
        int minSection = chunk.getMinSection();
        // The search starts at CAVITY_MIN or the build floor, whichever is higher; airy must come
        // from airySections of this same chunk, since it is indexed by section number minus
        // getMinSection().
        for (int y = Math.max(CAVITY_MIN, chunk.getMinBuildHeight()); y < below; y++) {
            // Moves y to the last block of its section so that the loop's y++ lands on the next
            // section's first block; for example, y = 35 in section 2 becomes 47, and 48 is tested
            // next.
            if (!airy[(y >> 4) - minSection]) { y = ((y >> 4) + 1 << 4) - 1; continue; }
            if (!chunk.getBlockState(mp.set(wx, y, wz)).isAir()) continue;
            // From the first air block, walks down past every non-opaque block to the first opaque
            // one, stopping at the search start if there is none.
            int lo = Math.max(CAVITY_MIN, chunk.getMinBuildHeight());
            int d = Math.max(y - 1, lo);
            while (d > lo && !chunk.getBlockState(mp.set(wx, d, wz)).isSolidRender(chunk, mp)) d--;
            return d;
        }
        return NONE;
    }

    /** Plus bas bloc de la colonne ni fluide ni opaque entre {@code lo} et {@code hi}.
     *  {@link #NONE} si rien. */
    private static int lowestOpen(BlockGetter level, int wx, int wz, int lo, int hi, BlockPos.MutableBlockPos mp) {
        // Both bounds are inclusive; when lo is above hi the loop does not run and NONE is
        // returned.
        for (int y = lo; y <= hi; y++) {
            BlockState s = level.getBlockState(mp.set(wx, y, wz));
            if (s.getFluidState().isEmpty() && !s.isSolidRender(level, mp)) return y;
        }
        return NONE;
    }
}
