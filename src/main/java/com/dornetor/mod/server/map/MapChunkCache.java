package com.dornetor.mod.server.map;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Cache serveur des grilles de couleurs de surface par chunk.
 *
 * On échantillonne 256 cellules par chunk (1 bloc de côté par cellule), on récupère
 * la couleur du premier bloc coloré trouvé en partant du sommet (heightmap
 * WORLD_SURFACE) et en descendant - soit de l'herbe, soit de l'eau, soit tout
 * autre bloc. Si la hauteur de cette cellule diffère de sa voisine du
 * côté ouest, la couleur est éclaircie (montée) ou assombrie (descente).
 *
 * Périmètre passif : un carré de RADIUS chunks autour de chaque joueur.
 * Un chunk déjà échantillonné n'est recalculé qu'après REFRESH_INTERVAL_TICKS,
 * lorsque l'ensemble des chunks connus est oublié.
 */
public final class MapChunkCache {

    // 16 cellules par côté = 1 bloc de côté :
    // chaque cellule échantillonne exactement la surface d'un seul bloc.
    public static final int SUB = 16;
    /**
     * 16 x 16 = 256 cells, one per block column; save() and load() rely on exactly this many ints
     * per chunk.
     */
    public static final int SAMPLES_PER_CHUNK = SUB * SUB;
    /** Pas d'échantillonnage dans le chunk : 1 = 1 bloc de surface par cellule. */
    private static final int STEP = 1;
    private static final ResourceLocation WATER_ID =
            ResourceLocation.withDefaultNamespace("water");

    /** Rayon (en chunks) du carré échantillonné autour de chaque joueur. */
    private static final int RADIUS = 6;

    /** Nombre de chunks inspectés au maximum par tick serveur, pour ne pas faire chuter les TPS. */
    private static final int SAMPLES_PER_TICK = 4;

    /** ~ 1h IRL. Au-delà, un chunk déjà connu peut avoir changé dans l'intervalle. */
    private static final long REFRESH_INTERVAL_TICKS = 72000;

    // (chunkX, chunkZ) packés -> 256 entrées ARGB
    private static final Map<Long, int[]> colors = new ConcurrentHashMap<>();
    /** Ensemble des chunks déjà échantillonnés (présents ou non dans `colors`, un chunk vide est noté aussi). */
    private static final Set<Long> known = ConcurrentHashMap.newKeySet();

    /** File des chunks "fraîchement collectés" puis à diffuser. Thread-safe et relue par le game loop. */
    private static final Queue<Long> pending = new ConcurrentLinkedQueue<>();

    /** File des chunks à échantillonner en priorité (commande mapgen), alimentée par mapgen, draînée par tick(). */
    private static final Queue<Long> forcedQueue = new ConcurrentLinkedQueue<>();
    /** Anti-doublon : un chunk est dans cet ensemble de son enqueue jusqu'à son dépilage. */
    private static final Set<Long> queued = ConcurrentHashMap.newKeySet();

    /**
     * Forced counters and flags are touched only from the server tick and the command, both on the
     * game thread.
     */
    private static final int FORCED_SAMPLES_PER_TICK = 4;
    private static int forcedTotal = 0;
    private static int forcedDone = 0;
    private static boolean announceOnEmpty = false;

    private static Path cacheFile;
    /** Passe à true dès qu'au moins un chunk frais a été collecté depuis la dernière sauvegarde. */
    private static boolean dirty = false;
    private static long tickCount = 0;

    private MapChunkCache() {}

    // ----------------------------------------------------------------- I/O

    public static void load(MinecraftServer server) {
        // The cache lives per world under <world>/dornetor/map_cache.dat, so each save has its own
        // map.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("dornetor");
        cacheFile = dir.resolve("map_cache.dat");
        // Cleared before the file check so a world without a cache file never inherits another
        // world's data.
        colors.clear();
        known.clear();
        if (!Files.isRegularFile(cacheFile)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(cacheFile), 1 << 16))) {
            // Format: chunk count, then per chunk cx, cz and 256 ARGB ints, matching save().
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int cx = in.readInt();
                int cz = in.readInt();
                int[] grid = new int[SAMPLES_PER_CHUNK];
                for (int s = 0; s < SAMPLES_PER_CHUNK; s++) {
                    grid[s] = in.readInt();
                }
                long key = ChunkPos.asLong(cx, cz);
                colors.put(key, grid);
                known.add(key);
            }
        } catch (IOException e) {
            // Fichier vide ou illisible au démarrage : on préfère repartir d'un cache
            // vide plutôt que de planter le serveur, le reste sera régénéré par
            // sampleAround() au fil de l'exploration.
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("[DorneTor] Cache de carte illisible, reconstruction : "
                            + e.getMessage()), false);
            // A truncated file may have filled part of the maps; clearing keeps the cache
            // all-or-nothing.
            colors.clear();
            known.clear();
        }
    }

    /**
     * Does nothing before load() has set cacheFile.
     */
    public static void save(MinecraftServer server) {
        if (cacheFile == null) {
            return;
        }
        try {
            Files.createDirectories(cacheFile.getParent());
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(cacheFile), 1 << 16))) {
                // Only chunks with colors are written; chunks known to be empty are re-sampled
                // after a restart.
                out.writeInt(colors.size());
                for (Map.Entry<Long, int[]> entry : colors.entrySet()) {
                    long key = entry.getKey();
                    out.writeInt(ChunkPos.getX(key));
                    out.writeInt(ChunkPos.getZ(key));
                    for (int c : entry.getValue()) {
                        out.writeInt(c);
                    }
                }
            }
            // Cleared only after the stream has closed without error, so a failed write stays
            // dirty and is retried.
            dirty = false;
        } catch (IOException e) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("[DorneTor] Impossible de sauvegarder le cache de carte : "
                            + e.getMessage()), false);
        }
    }

    public static boolean isDirty() {
        return dirty;
    }

    // ------------------------------------------------------------- Tick

    public static void tick(ServerLevel level) {
        // Runs first so a refresh tick's purge lets this same tick start re-sampling.
        refreshIfDue();

        // The budget is shared across all players; once spent, later players in the list wait for
        // the next tick.
        int budget = SAMPLES_PER_TICK;
        for (ServerPlayer player : level.players()) {
            if (budget <= 0) {
                break;
            }
            budget = sampleAround(level, player.chunkPosition().x, player.chunkPosition().z, budget);
        }
        // The forced queue has its own budget, on top of the passive one.
        tickForcedQueue(level);
    }

    private static void tickForcedQueue(ServerLevel level) {
        int budget = FORCED_SAMPLES_PER_TICK;
        while (budget-- > 0) {
            Long key = forcedQueue.poll();
            if (key == null) {
                break;
            }
            // Removed on dequeue so the same chunk can be queued again by a later mapgen.
            queued.remove(key);
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            forcedDone++;

            // getChunk (pas getChunkNow) : force le chargement synchrone si nécessaire,
            // contrairement au tick() qui ne sample que les chunks déjà chargés.
            level.getChunk(cx, cz);
            sampleChunk(level, cx, cz, key);
        }

        // Announces once per batch; enqueueRegion re-arms the flag and totals accumulate across
        // overlapping commands.
        if (announceOnEmpty && forcedQueue.isEmpty()) {
            announceOnEmpty = false;
            int total = forcedTotal;
            forcedTotal = 0;
            forcedDone = 0;
            level.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("[Map] Génération terminée (" + total + " chunks)."), false);
        }
    }

    /**
     * Ajoute à la file de génération forcée tous les chunks d'un rectangle centré sur
     * (centerX, centerZ) de sizeXBlocks x sizeZBlocks blocs, puis les échantillonne
     * progressivement sur les prochains ticks (voir FORCED_SAMPLES_PER_TICK).
     *
     * @return le nombre de chunks effectivement ajoutés à la file (les chunks déjà
     *         en file sont ignorés et ne comptent pas).
     */
    public static int enqueueRegion(int centerX, int centerZ, int sizeXBlocks, int sizeZBlocks) {
        // sizeXBlocks / 16 chunks au total tiennent dans une étendue centrée sur le
        // chunk du centre ; on convertit chaque dimension en un rayon (en chunks) sur
        // son axe respectif. Une dimension inférieure à deux chunks (< 32 blocs) donne 0.
        int radiusX = Math.max(0, sizeXBlocks / 16 / 2);
        // Example: 100 blocks gives 100/16/2 = 3, so 7 chunks along that axis; 16 to 31 blocks
        // give radius 0, a single chunk.
        int radiusZ = Math.max(0, sizeZBlocks / 16 / 2);
        // Arithmetic shift floors negatives, e.g. -1 >> 4 = -1, the chunk holding block -1.
        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;

        int added = 0;
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                long key = ChunkPos.asLong(centerChunkX + dx, centerChunkZ + dz);
                // Dedups only against what is still queued; chunks already in the cache are queued
                // again.
                if (!queued.add(key)) {
                    continue; // déjà en file pour une autre commande mapgen
                }
                forcedQueue.add(key); // dépilé puis échantillonné par tickForcedQueue
                added++;
            }
        }
        if (added > 0) {
            forcedTotal += added;
            announceOnEmpty = true;
        }
        return added;
    }

    public static int forcedRemaining() {
        return forcedQueue.size();
    }

    /** Vide la file de génération forcée. @return le nombre de chunks abandonnés (restants au moment de l'appel). */
    public static int cancelGeneration() {
        // Size taken before clearing, so the return value is the number of chunks abandoned.
        int remaining = forcedQueue.size();
        forcedQueue.clear();
        queued.clear();
        forcedTotal = 0;
        forcedDone = 0;
        announceOnEmpty = false;
        return remaining;
    }

    private static void refreshIfDue() {
        tickCount++;
        // Every 72000 ticks, 3600 seconds at 20 ticks per second.
        if (tickCount % REFRESH_INTERVAL_TICKS != 0) {
            return;
        }
        // On ne vide pas les grilles : on purge juste l'ensemble des chunks "connus"
        // pour qu'ils soient re-inspectés au prochain passage dans la zone autour
        // d'un joueur. Les grilles existantes sont réécrasées en place via sampleChunk().
        known.clear();
    }

    /**
     * Scans a (2*RADIUS+1)^2 = 169 chunk square; returns what is left of the budget for the next
     * player.
     */
    private static int sampleAround(ServerLevel level, int centerX, int centerZ, int budget) {
        for (int dx = -RADIUS; dx <= RADIUS && budget > 0; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS && budget > 0; dz++) {
                long key = ChunkPos.asLong(centerX + dx, centerZ + dz);
                if (known.contains(key)) {
                    continue;
                }
                // Only unknown loaded chunks spend budget; unloaded ones are skipped and tried
                // again on later ticks.
                if (level.getChunkSource().getChunkNow(centerX + dx, centerZ + dz) == null) {
                    continue;
                }
                budget--;
                sampleChunk(level, centerX + dx, centerZ + dz, key);
            }
        }
        return budget;
    }

    private static void sampleChunk(ServerLevel level, int cx, int cz, long key) {
        // Never loads chunks; unloaded ones return null here.
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) {
            // Chunk pas encore chargé côté serveur : on ne le marque PAS comme connu,
            // pour pouvoir retenter plus tard lorsqu'il le sera.
            return;
        }
        // Marked known before sampling so a chunk with no colored block is not rescanned until the
        // next refresh.
        known.add(key);

        int[] grid = new int[SAMPLES_PER_CHUNK];
        boolean anyColor = false;

        // Seuil à partir duquel une différence de hauteur entre deux mailles voisines
        // rend la maille plus claire (montée) ou plus sombre (descente).
        int reliefThreshold = Math.max(1, STEP);

        for (int sz = 0; sz < SUB; sz++) {
            // Reset per row: the first cell of each row has no west neighbor and stays NORMAL.
            int prevHeight = Integer.MIN_VALUE;
            for (int sx = 0; sx < SUB; sx++) {
                int idx = sz * SUB + sx;
                // With STEP = 1 the offset STEP/2 is 0, so the cell maps exactly to block column
                // sx.
                int localX = sx * STEP + (STEP / 2);
                int localZ = sz * STEP + (STEP / 2);
                int topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                // An empty column; its height still becomes the reference for the next cell.
                if (topY < level.getMinBuildHeight()) {
                    prevHeight = topY;
                    continue;
                }

                // 1. Descend depuis le sommet de la colonne jusqu'au premier bloc qui
                //    a une couleur connue (bloc opaque classique, ou eau).
                Integer baseRgb = null;
                BlockPos pos = null;
                int minY = level.getMinBuildHeight();
                for (int scanY = topY; scanY >= minY; scanY--) {
                    // Absolute block coordinates: cx << 4 is the chunk's first block X.
                    pos = new BlockPos((cx << 4) + localX, scanY, (cz << 4) + localZ);
                    BlockState state = chunk.getBlockState(pos);
                    baseRgb = baseColorOf(level, chunk, pos, state);
                    if (baseRgb != null) {
                        break;
                    }
                }

                if (baseRgb == null) {
                    // Colonne sans aucun bloc coloré jusqu'au bas du monde.
                    // On mémorise tout de même la hauteur effective comme référence de relief,
                    // sinon la maille suivante comparerait à une mauvaise référence.
                    prevHeight = topY;
                    continue;
                }

                // 2. Relief (on compare à la maille voisine immédiate de l'ouest, X décroissant)
                MapColor.Brightness brightness = MapColor.Brightness.NORMAL;
                if (prevHeight != Integer.MIN_VALUE) {
                    // Compares heightmap tops, not the colored block found lower down, e.g. water
                    // over a seabed uses the surface height.
                    int diff = topY - prevHeight;
                    if (diff >= reliefThreshold) {
                        brightness = MapColor.Brightness.HIGH;
                    } else if (diff <= -reliefThreshold) {
                        brightness = MapColor.Brightness.LOW;
                    }
                }

                // Forces alpha 0xFF so a colored cell is always non-zero; uncolored cells stay 0.
                grid[idx] = 0xFF000000 | (scaleBrightness(baseRgb, brightness) & 0x00FFFFFF);
                anyColor = true;

                prevHeight = topY; // on mémorise la vraie surface et non la case d'échantillonnage
            }
        }

        // A chunk with no colored cell is neither stored nor broadcast but stays known.
        if (!anyColor) {
            return;
        }

        // Replaces the whole grid, so a refreshed chunk carries no old cells.
        colors.put(key, grid);
        // Queued for the next broadcast; drainPending reads the grid then.
        pending.add(key);
        dirty = true;
    }

    /**
     * Couleur de base d'un bloc, dans cet ordre de priorité :
     * 1. table explicite block_colors.json,
     * 2. calcul automatique via MapColor + teinte biome (eau)
     *    pour les blocs non listés.
     * Retourne null pour les blocs sans couleur de carte (hors eau),
     * ce qui continue la descente verticale dans sampleChunk.
     */
    private static Integer baseColorOf(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        BlockColorTable.Entry entry = BlockColorTable.get(blockId);
        if (entry != null) {
            int rgb = entry.rgb();
            // Waterlogged blocks count as water here, so they take the water tint even if the
            // entry is untinted.
            boolean isWater = !state.getFluidState().isEmpty()
                    && state.getFluidState().is(FluidTags.WATER);
            if (isWater || entry.tinted()) {
                Biome biome = level.getBiome(pos).value();
                if (isWater) {
                    rgb = multiplyTint(rgb, biome.getWaterColor());
                } else if (state.is(BlockTags.LEAVES)) {
                    // Une teinte de feuillage nulle retombe sur une couleur neutre fixe,
                    // 0x4A7942, au lieu d'être appliquée telle quelle (ce qui donnerait
                    // du noir).
                    int foliageTint = biome.getFoliageColor();
                    rgb = foliageTint == 0 ? 0x4A7942 : multiplyTint(rgb, foliageTint);
                } else {
                    // Herbe ou autre bloc teinté : même principe que le feuillage,
                    // 0x7CBD6B remplace une teinte nulle.
                    int grassTint = biome.getGrassColor(pos.getX(), pos.getZ());
                    rgb = grassTint == 0 ? 0x7CBD6B : multiplyTint(rgb, grassTint);
                }
            }
            return rgb;
        }

        // Used only for blocks missing from the table.
        MapColor mapColor = state.getMapColor(chunk, pos);
        if (mapColor == MapColor.NONE) {
            // Fallback eau pour les blocs-fluide sans couleur de carte propre.
            if (state.getFluidState().is(FluidTags.WATER)) {
                BlockColorTable.Entry waterEntry = BlockColorTable.get(WATER_ID);
                // Falls back to a fixed base if the table has no water entry.
                int baseRgb = waterEntry != null ? waterEntry.rgb() : 0x3F76E4;
                Biome biome = level.getBiome(pos).value();
                return multiplyTint(baseRgb, biome.getWaterColor());
            }
            return null;
        }

        // Drops the alpha byte so all returned colors are plain 0xRRGGBB.
        return mapColor.calculateRGBColor(MapColor.Brightness.NORMAL) & 0x00FFFFFF;
    }

    /**
     * Per-channel multiply normalized to 255, e.g. 0xFF * 0x80 / 255 = 0x80; white tint leaves the
     * color unchanged.
     */
    private static int multiplyTint(int rgb, int tint) {
        int r = ((rgb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((rgb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (rgb & 0xFF) * (tint & 0xFF) / 255;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Same scaling with the brightness modifier as factor on every channel.
     */
    private static int scaleBrightness(int rgb, MapColor.Brightness brightness) {
        int mod = brightness.modifier;
        int r = ((rgb >> 16) & 0xFF) * mod / 255;
        int g = ((rgb >> 8) & 0xFF) * mod / 255;
        int b = (rgb & 0xFF) * mod / 255;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Clés/grilles encore non diffusées aux joueurs (tout nouveau chunk frais depuis le
     * dernier appel). Draine la file.
     */
    public static List<Object[]> drainPending() {
        List<Object[]> out = new ArrayList<>();
        Long key;
        // Keys whose grid has since vanished are skipped.
        while ((key = pending.poll()) != null) {
            // Sends the current grid, so a chunk queued twice goes out twice with the same data.
            int[] grid = colors.get(key);
            if (grid != null) {
                out.add(new Object[] { key, grid });
            }
        }
        return out;
    }

    /**
     * Vue instantanée de tout le cache, sous forme d'une liste de paires
     * { chunkKey, color[] } (envoi à la connexion d'un joueur).
     */
    public static List<Object[]> snapshot() {
        // Arrays are shared, not copied; a later resample puts a new array rather than mutating
        // these.
        List<Object[]> out = new ArrayList<>(colors.size());
        for (Map.Entry<Long, int[]> entry : colors.entrySet()) {
            out.add(new Object[] { entry.getKey(), entry.getValue() });
        }
        return out;
    }
}
