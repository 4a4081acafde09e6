/*
 * Records, for each player, which natural dungeons they have come within 40 blocks of
 * horizontally, and keeps this in a SavedData held by the overworld's data storage. A server tick
 * handler runs once per second and adds newly reached dungeon ids. For each new id it marks the
 * data dirty, shows an action-bar message and resends the player's markers. shows is the check
 * used to decide which markers a player sees, and it lets creative and spectator players see
 * everything. A game mode change also triggers a marker resend.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.world.WindowPortals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Decouverte des donjons naturels : s'approcher d'un donjon le "marque vu" pour le
 * joueur (rayon 40 blocs). Les marqueurs ne lui montrent ensuite QUE les donjons qu'il
 * a deja vus — chaque joueur decouvre par lui-meme. Persiste dans un SavedData.
 */
public final class DungeonDiscovery {

    /**
     * Horizontal radius in blocks, compared as a squared distance in near.
     */
    private static final int REACH = 40;

    private DungeonDiscovery() {
    }

    /** Ensemble des donjons vus par joueur, en SavedData. */
    private static final class Data extends SavedData {
        /**
         * Player UUID mapped to the set of dungeon ids that player has seen.
         */
        final Map<UUID, Set<Integer>> seen = new HashMap<>();

        /**
         * Each tag key is read as a UUID string holding an int array of ids. Keys that are not
         * valid UUIDs are dropped, and a duplicate id in an array collapses into the set.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            for (String k : tag.getAllKeys()) {
                Set<Integer> s = new HashSet<>();
                for (int id : tag.getIntArray(k)) {
                    s.add(id);
                }
                try {
                    d.seen.put(UUID.fromString(k), s);
                } catch (IllegalArgumentException ignored) {
                    // clé qui n'est pas un UUID : ignorée
                }
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            // Writes one int array per player. Ids come from a HashSet, so their order is not
            // kept.
            seen.forEach((u, s) -> tag.put(u.toString(),
                    new net.minecraft.nbt.IntArrayTag(s.stream().mapToInt(Integer::intValue).toArray())));
            return tag;
        }
    }

    /**
     * computeIfAbsent returns the stored instance, or creates an empty Data when nothing is saved
     * yet, so every caller shares the same map.
     */
    private static Data data(MinecraftServer server) {
        // SavedData stocke dans l'overworld.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_donjons_vus");
    }

    /** Donjons deja vus par ce joueur. */
    public static Set<Integer> seen(MinecraftServer server, UUID player) {
        // Returns a copy, so changes made by the caller do not reach the stored data.
        return new HashSet<>(data(server).seen.getOrDefault(player, Set.of()));
    }

    /** Carte de TOUS les joueurs -> donjons vus. */
    public static Map<UUID, Set<Integer>> all(MinecraftServer server) {
        // Returns the live map. Changes made through it are not marked dirty here.
        return data(server).seen;
    }

    /** Oublie toutes les decouvertes de ce joueur (elles se refont par approche).
     *  @return nombre de donjons oublies. */
    public static int forget(MinecraftServer server, UUID player) {
        Data d = data(server);
        // The data is marked dirty only when the player actually had entries. The return value is
        // how many ids were dropped.
        Set<Integer> s = d.seen.remove(player);
        if (s == null) {
            return 0;
        }
        d.setDirty();
        return s.size();
    }

    /** Le joueur a-t-il deja decouvert ce donjon (creatif/spectateur : tout est montre) ? */
    public static boolean shows(ServerPlayer sp, int id) {
        return sp.isCreative() || sp.isSpectator()
                || data(sp.server).seen.getOrDefault(sp.getUUID(), Set.of()).contains(id);
    }

    /** ~1×/s : marque vus les donjons a portee des joueurs. */
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Runs only on ticks where the count modulo 20 equals 7, which is once every 20 ticks.
        if (server.getTickCount() % 20 != 7) {
            return;
        }
        List<NaturalDungeons.Dungeon> dungeons = NaturalDungeons.all(server);
        if (dungeons.isEmpty()) {
            return;
        }
        Data data = data(server);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            // Creative and spectator players are skipped, so they gain no discoveries, since shows
            // already reveals everything to them.
            if (sp.isSpectator() || sp.isCreative()) {
                continue;
            }
            String dim = sp.level().dimension().location().toString();
            for (NaturalDungeons.Dungeon d : dungeons) {
                if (!d.dim.equals(dim) || !near(d, sp.getX(), sp.getZ())) {
                    continue;
                }
                Set<Integer> s = data.seen.computeIfAbsent(sp.getUUID(), k -> new HashSet<>());
                // add returns false for an id already seen, so the message and marker resend
                // happen only once per dungeon.
                if (!s.add(d.id)) {
                    continue;
                }
                data.setDirty();
                // Falls back to the raw theme key when the theme cannot be loaded.
                DungeonTheme t = DungeonTheme.get(server, d.theme);
                sp.displayClientMessage(
                        Component.literal("§6Donjon découvert : §f"
                                + (t != null ? t.title() : d.theme)), true);
                // Le nouveau marqueur apparait tout de suite.
                WindowPortals.sendMarkers(sp);
            }
        }
    }

    /** Changement de mode : le filtre des marqueurs (creatif/spectateur = tout voir)
     *  doit reagir immediatement. */
    public static void onGameMode(PlayerEvent.PlayerChangeGameModeEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // The resend is queued on the server executor instead of running inside the event
            // handler.
            sp.server.execute(() -> WindowPortals.sendMarkers(sp));
        }
    }

    private static boolean near(NaturalDungeons.Dungeon d, double x, double z) {
        // Distance is measured from the center of the anchor block, and height is ignored. For an
        // anchor at (100, 100) and a player at (130.5, 130.5), dx and dz are both -30, giving
        // 1800, which is more than 1600, so the player is not near.
        double dx = d.anchor.getX() + 0.5 - x;
        double dz = d.anchor.getZ() + 0.5 - z;
        return dx * dx + dz * dz <= REACH * REACH;
    }
}
