package com.dornetor.mod.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

/**
 * Texture de région : chaque région = {@value #REGION_CHUNKS}² chunks
 * assemblés en UNE texture {@value #REGION_PX}×{@value #REGION_PX}
 * (1 px = 1 bloc).
 */
public final class MapRegionTileManager {
    /** Chunks par côté d'une région. */
    public static final int REGION_CHUNKS = 16;
    /** Blocs (pixels) par côté d'un chunk. */
    private static final int SUB = 16;
    /** Côté de la texture en pixels : {@link #REGION_CHUNKS} × {@link #SUB}. */
    public static final int REGION_PX = 256;

    /** Vérifier l'éviction toutes les N frames. */
    private static final int EVICT_CHECK_INTERVAL = 60;
    /** Région inutilisée depuis plus de N frames → libérer GL + RAM. */
    private static final int MAX_UNUSED_FRAMES = 240;

    /** (texture, version max des chunks lors de la construction). */
    private record Region(ResourceLocation location, long builtVersion) {}

    private static final Map<Long, Region> regions = new ConcurrentHashMap<>();
    private static final Map<Long, Long> lastSeenFrame = new ConcurrentHashMap<>();
    private static long frame = 0;

    private MapRegionTileManager() {}

    /** À appeler une fois par frame. */
    public static void beginFrame() {
        frame++;
        // A region is released when it has been unused for over 240 frames, checked every 60
        // frames. Release therefore comes 241 to 300 frames after last use.
        if (frame % EVICT_CHECK_INTERVAL == 0) evictStale();
    }

    /**
     * Récupère (ou construit) la texture d'une région. Retourne {@code null}
     * si aucun chunk de la région n'est encore connu.
     */
    public static ResourceLocation get(int regionX, int regionZ) {
        // Region coordinates are packed like a chunk key, but into a map separate from chunk
        // tiles.
        long key = ChunkPos.asLong(regionX, regionZ);
        int baseChunkX = regionX * REGION_CHUNKS;
        int baseChunkZ = regionZ * REGION_CHUNKS;

        // Version = max des versions de chunks connus dans la région.
        // Compute avant la lookup pour décider rebuild vs cache.
        long version = 0L;
        boolean anyKnown = false;
        for (int dz = 0; dz < REGION_CHUNKS; dz++) {
            for (int dx = 0; dx < REGION_CHUNKS; dx++) {
                long chunkKey = ChunkPos.asLong(baseChunkX + dx, baseChunkZ + dz);
                long v = ClientMapState.getVersion(chunkKey);
                if (v > 0) {
                    anyKnown = true;
                    if (v > version) version = v;
                }
            }
        }
        if (!anyKnown) return null; // pas un seul chunk reçu

        // Only regions holding data are marked as seen. Empty regions are never tracked or cached.
        lastSeenFrame.put(key, frame);

        Region region = regions.get(key);
        if (region != null && region.builtVersion() == version) {
            return region.location();
        }

        // (Re)construction : assemble 16×16 chunks en 1 image REGION_PX².
        NativeImage img = new NativeImage(REGION_PX, REGION_PX, false);
        for (int dz = 0; dz < REGION_CHUNKS; dz++) {
            int oz = dz * SUB;
            for (int dx = 0; dx < REGION_CHUNKS; dx++) {
                int ox = dx * SUB;
                int[] grid = ClientMapState.getGrid(
                        ChunkPos.asLong(baseChunkX + dx, baseChunkZ + dz));
                for (int z = 0; z < SUB; z++) {
                    for (int x = 0; x < SUB; x++) {
                        // Chunks not yet received stay transparent (0).
                        int argb = grid == null ? 0 : grid[z * SUB + x];
                        img.setPixelRGBA(ox + x, oz + z, argbToAbgr(argb));
                    }
                }
            }
        }

        DynamicTexture texture = new DynamicTexture(img);
        // Filtrage nearest : pixels nets une fois agrandis.
        texture.setFilter(false, false);

        // Reusing the same location makes register replace the old texture, so callers holding the
        // location keep working.
        ResourceLocation location = region != null
                ? region.location()
                : ResourceLocation.fromNamespaceAndPath(
                        "foxdeathmod", "map/region_" + regionX + "_" + regionZ);
        Minecraft.getInstance().getTextureManager().register(location, texture);

        regions.put(key, new Region(location, version));
        return location;
    }

    private static void evictStale() {
        Iterator<Map.Entry<Long, Long>> it = lastSeenFrame.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            // Removal goes through the iterator, so the entry set is edited while walking it.
            if (frame - e.getValue() > MAX_UNUSED_FRAMES) {
                Region region = regions.remove(e.getKey());
                if (region != null) {
                    Minecraft.getInstance().getTextureManager()
                            .release(region.location());
                }
                it.remove();
            }
        }
    }

    /** NativeImage.setPixelRGBA attend de l'ABGR : même conversion depuis
     *  l'ARGB que dans {@code MapTileManager}. */
    private static int argbToAbgr(int argb) {
        // For example, 0xFF112233 becomes 0xFF332211.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (green << 8) | r;
    }
}
