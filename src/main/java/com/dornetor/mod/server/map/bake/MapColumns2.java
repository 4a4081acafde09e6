/*
 * Reads the column data of one dimension from gzip files of TILE × TILE columns, named
 * "tx_tz.bin", and keeps the 400 most recently used tiles in memory. Each column is an int array
 * of triples; heights treats the first value of each triple as a top and the second as a length.
 * forget drops a tile from the cache so the next read sees the file again. A missing or unreadable
 * file reads as NONE, which is cached like real data until forgotten.
 */
package com.dornetor.mod.server.map.bake;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Les colonnes d'une dimension, lues depuis les fichiers de tuiles d'un
 * répertoire, avec un cache des tuiles les plus récemment lues.
 */
public class MapColumns2 {

    public static final int TILE = 64;

    /** Une tuile sans relief : toutes ses colonnes sont à null. */
    private static final int[][] NONE = new int[TILE * TILE][];

    private final Path dir;
    /**
     * Access order plus removeEldestEntry makes an LRU: the least recently used tile goes once a
     * 401st is added.
     */
    private final Map<Long, int[][]> cache = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, int[][]> e) {
            return size() > 400;
        }
    };

    public MapColumns2(Path tilesDir) {
        this.dir = tilesDir;
    }

    /** Sans répertoire, pour les sous-classes. */
    protected MapColumns2() {
        this.dir = null;
    }

    /** Colonne de (x, z) ou null si elle est absente. */
    public int[] column(int x, int z) {
        // floorDiv keeps negative coordinates right: x = -1 is in tile -1 at local x 63.
        int tx = Math.floorDiv(x, TILE), tz = Math.floorDiv(z, TILE);
        int[][] t = tile(tx, tz);
        return t[(z - tz * TILE) * TILE + x - tx * TILE];
    }

    /** {bas, haut} des colonnes d'une tuile, ou null si elle est vide. */
    public int[] heights(int tx, int tz) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int[] c : tile(tx, tz)) {
            if (c == null) continue;
            // Example: a triple with top 70 and length 5 covers 66 to 70, so lo becomes at most
            // 66.
            for (int i = 0; i < c.length; i += 3) {
                hi = Math.max(hi, c[i]);
                lo = Math.min(lo, c[i] - c[i + 1] + 1);
            }
        }
        // When no column exists, hi keeps its start value and null is returned.
        return hi == Integer.MIN_VALUE ? null : new int[]{lo, hi};
    }

    /** Retire une tuile du cache. */
    public void forget(int tx, int tz) {
        // Uses the same key packing as tile, so it removes exactly the entry tile creates.
        cache.remove(((long) tx << 32) | (tz & 0xffffffffL));
    }

    private int[][] tile(int tx, int tz) {
        return cache.computeIfAbsent(((long) tx << 32) | (tz & 0xffffffffL), k -> read(tx, tz));
    }

    private int[][] read(int tx, int tz) {
        Path f = dir.resolve(tx + "_" + tz + ".bin");
        if (!Files.exists(f)) return NONE;
        try {
            byte[] raw;
            try (var gz = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(f)))) {
                raw = gz.readAllBytes();
            }
            ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            // After the header, each column is an unsigned 16-bit count followed by that many
            // triples: one signed and two unsigned 16-bit values, little-endian.
            bb.position(12); // en-tête de 12 octets, ignoré
            int[][] cols = new int[TILE * TILE][];
            // Reading stops when fewer than two bytes remain, leaving later columns null; a count
            // of zero also leaves a column null.
            for (int i = 0; i < cols.length && bb.remaining() >= 2; i++) {
                int n = Short.toUnsignedInt(bb.getShort());
                if (n == 0) continue;
                int[] c = new int[n * 3];
                for (int k = 0; k < n; k++) {
                    c[k * 3] = bb.getShort();
                    c[k * 3 + 1] = Short.toUnsignedInt(bb.getShort());
                    c[k * 3 + 2] = Short.toUnsignedInt(bb.getShort());
                }
                cols[i] = c;
            }
            return cols;
        } catch (IOException e) {
            return NONE;
        }
    }
}
