package com.dornetor.mod.server.map;

import com.dornetor.mod.network.MapChunkDataPacket;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Côté serveur : orchestre le scan de la carte et l'envoi aux joueurs.
 *
 * Chaque monde/serveur a sa propre map : on scope l'envoi réseau par un
 * identifiant de serveur, dérivé du nom du répertoire de travail du serveur.
 */
public final class MapSampler {

    /** Toutes les 2 secondes, on diffuse au plus ce qui a changé depuis. */
    private static final int BROADCAST_INTERVAL_TICKS = 40;
    /** Toutes les 5 minutes, on sauvegarde le cache sur disque si quelque chose a changé. */
    private static final int SAVE_INTERVAL_TICKS = 20 * 60 * 5;

    /** Entrées max par paquet envoyé. */
    private static final int CHUNKS_PER_PACKET = 400;

    private static int tickCounter = 0;

    private MapSampler() {}

    /**
     * Identifiant de serveur (scope de cache) : nom du dossier user.dir,
     * ou "default" s'il n'y en a pas.
     */
    private static String serverId() {
        // Uses the process working directory, so two worlds run from the same directory share one
        // id.
        String dir = System.getProperty("user.dir", "");
        // A root path has no file name; that case and an empty name both give "default".
        String name = Paths.get(dir).getFileName() != null
                ? Paths.get(dir).getFileName().toString() : "default";
        return name.isEmpty() ? "default" : name;
    }

    /**
     * Charge les colormaps herbe/feuillage puis le cache de carte du monde.
     */
    public static void onServerStarted(ServerStartedEvent event) {
        // The colormaps are loaded before the cache so biome grass and foliage colors resolve when
        // sampling begins.
        initVanillaColormaps();
        MapChunkCache.load(event.getServer());
    }

    /**
     * Charge les colormaps herbe/feuillage depuis les ressources embarquées et les
     * branche dans GrassColor/FoliageColor.
     * Un PNG manquant est seulement signalé sur la sortie d'erreur.
     */
    private static void initVanillaColormaps() {
        loadAndInit("/dornetor_server_colormap/grass.png", GrassColor::init, "grass");
        loadAndInit("/dornetor_server_colormap/foliage.png", FoliageColor::init, "foliage");
    }

    private static void loadAndInit(String resourcePath, Consumer<int[]> init, String label) {
        try (InputStream in = MapSampler.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                System.err.println("[DorneTor] Colormap " + label + " introuvable dans les ressources ("
                        + resourcePath + ")");
                return;
            }
            // ImageIO.read returns null for an unrecognized format, which would throw here rather
            // than be caught.
            BufferedImage image = ImageIO.read(in);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            // Packs ARGB pixels row by row into a w * h array in the form GrassColor and
            // FoliageColor take.
            image.getRGB(0, 0, w, h, pixels, 0, w);
            init.accept(pixels);
        } catch (IOException e) {
            System.err.println("[DorneTor] Échec chargement colormap " + label + " : " + e.getMessage());
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Saves even when not dirty, so the file is always written on shutdown.
        MapChunkCache.save(event.getServer());
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only the overworld is ever sampled.
        ServerLevel overworld = server.overworld();

        MapChunkCache.tick(overworld);

        tickCounter++;
        // Every 40 ticks, 2 seconds at 20 ticks per second.
        if (tickCounter % BROADCAST_INTERVAL_TICKS == 0) {
            broadcastPending();
        }
        // Every 6000 ticks, and only if something changed since the last save.
        if (tickCounter % SAVE_INTERVAL_TICKS == 0 && MapChunkCache.isDirty()) {
            MapChunkCache.save(server);
        }
    }

    /** À la connexion d'un joueur : lui envoie tout ce qui est déjà en cache, avec l'id de ce serveur. */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Sends the whole cache in packets of at most 400 chunks, e.g. 1000 chunks go out as 400,
        // 400 and 200.
        List<Object[]> snapshot = MapChunkCache.snapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        String id = serverId();
        for (int i = 0; i < snapshot.size(); i += CHUNKS_PER_PACKET) {
            List<Object[]> batch = snapshot.subList(i, Math.min(i + CHUNKS_PER_PACKET, snapshot.size()));
            PacketDistributor.sendToPlayer(player, new MapChunkDataPacket(id, toEntries(batch)));
        }
    }

    /** Périodique : diffuse à tous les joueurs tout ce qui a été (re)collecté depuis le dernier passage. */
    private static void broadcastPending() {
        // Draining empties the queue, so each fresh chunk is broadcast once, to whoever is online.
        List<Object[]> pending = MapChunkCache.drainPending();
        if (pending.isEmpty()) {
            return;
        }

        String id = serverId();
        for (int i = 0; i < pending.size(); i += CHUNKS_PER_PACKET) {
            List<Object[]> batch = pending.subList(i, Math.min(i + CHUNKS_PER_PACKET, pending.size()));
            PacketDistributor.sendToAllPlayers(new MapChunkDataPacket(id, toEntries(batch)));
        }
    }

    private static List<MapChunkDataPacket.Entry> toEntries(List<Object[]> raw) {
        List<MapChunkDataPacket.Entry> out = new ArrayList<>(raw.size());
        for (Object[] pair : raw) {
            // Pairs are { Long key, int[] grid } as built by MapChunkCache.
            long key = (Long) pair[0];
            int[] grid = (int[]) pair[1];
            out.add(new MapChunkDataPacket.Entry(ChunkPos.getX(key), ChunkPos.getZ(key), grid));
        }
        return out;
    }
}
