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
 * Gère le cycle de vie des textures-tuiles (1 chunk = 1 DynamicTexture).
 * <p>
 * Stratégie :
 *  - Lazy creation à la demande ({@link #get(int, int)}).
 *  - Rebuild uniquement si la version source diffère de la version de
 *    construction → on n'upload en GPU qu'au moment utile.
 *  - Eviction des chunks non-vus depuis N frames, pour libérer GPU + RAM.
 */
public final class MapTileManager {
    private static final int SUB = 16;

    /** Vérifier l'éviction toutes les N frames. */
    private static final int EVICT_CHECK_INTERVAL = 60;
    /** Tile inutilisée depuis plus de N frames → libérer GL + RAM. */
    private static final int MAX_UNUSED_FRAMES = 240;

    /** Tile = (ressource GPU, version qui a déclenché la construction). */
    private record Tile(ResourceLocation location, long builtVersion) {}

    private static final Map<Long, Tile> tiles = new ConcurrentHashMap<>();
    private static final Map<Long, Long> lastSeenFrame = new ConcurrentHashMap<>();
    private static long frame = 0;

    private MapTileManager() {}

    /** À appeler une fois par frame. */
    public static void beginFrame() {
        frame++;
        if (frame % EVICT_CHECK_INTERVAL == 0) evictStale();
    }

    /**
     * Récupère (ou construit) la texture du chunk. Retourne {@code null} si
     * la grille source n'est pas encore connue.
     * <p>
     * La tuile est reconstruite dès que sa version ({@code builtVersion})
     * diffère de celle de la donnée source ({@link ClientMapState}).
     */
    public static ResourceLocation get(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);

        int[] grid = ClientMapState.getGrid(key);
        // An unknown chunk is neither marked as seen nor cached.
        if (grid == null) return null; // pas encore reçu : rien à faire

        lastSeenFrame.put(key, frame);

        // The version and grid both come from the current server's cache.
        long version = ClientMapState.getVersion(key);
        Tile tile = tiles.get(key);
        // The tile is rebuilt whenever the versions differ, which covers updates and server
        // switches.
        if (tile != null && tile.builtVersion() == version) {
            return tile.location();
        }

        NativeImage img = new NativeImage(SUB, SUB, false);
        for (int z = 0; z < SUB; z++) {
            for (int x = 0; x < SUB; x++) {
                img.setPixelRGBA(x, z, argbToAbgr(grid[z * SUB + x]));
            }
        }

        DynamicTexture texture = new DynamicTexture(img);
        texture.setFilter(false, false); // nearest
        // Reuse the existing location so register swaps the texture in place.
        ResourceLocation location = tile != null
                ? tile.location()
                : ResourceLocation.fromNamespaceAndPath(
                        "foxdeathmod", "map/tile_" + chunkX + "_" + chunkZ);
        Minecraft.getInstance().getTextureManager().register(location, texture);

        tiles.put(key, new Tile(location, version));
        return location;
    }

    private static void evictStale() {
        Iterator<Map.Entry<Long, Long>> it = lastSeenFrame.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            // A tile is released when it has been unused for over 240 frames, checked every 60
            // frames.
            if (frame - e.getValue() > MAX_UNUSED_FRAMES) {
                Tile tile = tiles.remove(e.getKey());
                if (tile != null) {
                    Minecraft.getInstance().getTextureManager()
                            .release(tile.location());
                }
                it.remove();
            }
        }
    }

    /**
     * NativeImage.setPixelRGBA interprète l'int en ABGR :
     * bits = [A:31..24][B:23..16][G:15..8][R:7..0]. La palette vient en
     * ARGB, donc on réordonne ici.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        // For example, 0x80AABBCC becomes 0x80CCBBAA.
        return (a << 24) | (b << 16) | (green << 8) | r;
    }
}
