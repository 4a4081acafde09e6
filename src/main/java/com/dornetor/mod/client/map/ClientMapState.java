package com.dornetor.mod.client.map;

import com.dornetor.mod.network.MapChunkDataPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.ChunkPos;

/** État client de la carte : couleurs et versions des chunks, isolées par
 *  {@code serverId} ; les caches des serveurs déjà vus sont conservés. */
public final class ClientMapState {
    /**
     * Colors and versions for one server, both keyed by ChunkPos.asLong.
     */
    private record ServerCache(Map<Long, int[]> colors,
                               Map<Long, Long> versions) {
        ServerCache() { this(new ConcurrentHashMap<>(), new ConcurrentHashMap<>()); }
    }

    private static final Map<String, ServerCache> byServer = new ConcurrentHashMap<>();
    private static final AtomicLong nextVersion = new AtomicLong(1);
    /**
     * Reads use the server of the last packet received, or "default" before any packet.
     */
    private static volatile String currentServer = "default";

    private ClientMapState() {}

    private static ServerCache cacheFor(String serverId) {
        return byServer.computeIfAbsent(serverId, id -> new ServerCache());
    }

    public static void apply(MapChunkDataPacket packet) {
        // The active server switches on packet arrival, so every read follows the latest packet's
        // server.
        currentServer = packet.serverId();
        ServerCache cache = cacheFor(packet.serverId());
        for (MapChunkDataPacket.Entry e : packet.entries()) {
            long key = ChunkPos.asLong(e.chunkX(), e.chunkZ());
            cache.colors().put(key, e.colors());
            // The counter is shared across servers, so versions strictly increase. 0 is never
            // issued and means unknown.
            cache.versions().put(key, nextVersion.getAndIncrement()); // ordre de MAJ
        }
    }

    public static int get(int chunkX, int chunkZ, int sx, int sz) {
        int[] grid = cacheFor(currentServer).colors().get(ChunkPos.asLong(chunkX, chunkZ));
        if (grid == null) return 0;
        // The grid is 16×16 row-major. An unknown chunk or out-of-range index gives 0.
        int idx = sz * 16 + sx;
        return idx >= 0 && idx < grid.length ? grid[idx] : 0;
    }

    /** Grille brute (peut être {@code null} si chunk non reçu). */
    public static int[] getGrid(long chunkKey) {
        return cacheFor(currentServer).colors().get(chunkKey);
    }

    /** Version d'un chunk (0 si inconnu), croissante à chaque mise à jour
     *  reçue. */
    public static long getVersion(long chunkKey) {
        return cacheFor(currentServer).versions().getOrDefault(chunkKey, 0L);
    }

}
