/*
 * Records ships whose sinking is under way, keyed by UUID string, with their dimension id, chunk
 * coordinates and wall-clock end time. The records are saved as JSON in the world folder after
 * each change and reloaded when the server starts. Every 40 ticks, onTick checks entries more than
 * 2 s past their end whose entity is not loaded. For each one it holds a forced region ticket
 * around the wreck's chunk for up to 30 s, then drops both the ticket and the entry. finished
 * clears a ship's entry and any ticket as soon as its sinking completes.
 */
package com.dornetor.mod.ship;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Registre des naufrages en cours, persistant et rechargé au démarrage. Une fois le
 *  naufrage écoulé, si l'épave n'est pas chargée, son chunk est forcé un temps pour
 *  qu'elle puisse terminer. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "foxdeathmod")
public final class SinkRegistry {

    private SinkRegistry() {}

    /**
     * Gson serializes these fields by name. dim holds the dimension id as text, cx and cz are
     * chunk coordinates, and endAt is a time in System.currentTimeMillis milliseconds.
     */
    private static final class Entry {
        String dim;
        int cx, cz;
        long endAt;
    }
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    private static final java.util.Map<String, Entry> SINKING = new java.util.HashMap<>();
    /**
     * Maps a UUID string to the millisecond time its forced ticket was added. Unlike SINKING, this
     * map is never saved.
     */
    private static final java.util.Map<String, Long> TICKETED = new java.util.HashMap<>();
    /**
     * Set only by onStarted. save returns early while it is null, because file() needs it.
     */
    private static net.minecraft.server.MinecraftServer server;
    private static final String FILE = "dornetor_naufrages.json";

    private static java.nio.file.Path file() {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve(FILE);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        server = e.getServer();
        // Both maps are emptied before loading, so nothing left from an earlier start in the same
        // JVM survives.
        SINKING.clear();
        TICKETED.clear();
        // A missing file, a read error or malformed JSON leaves the registry empty, because every
        // exception is swallowed.
        try {
            if (java.nio.file.Files.exists(file())) {
                java.util.Map<String, Entry> m = GSON.fromJson(
                        java.nio.file.Files.readString(file(), java.nio.charset.StandardCharsets.UTF_8),
                        new com.google.gson.reflect.TypeToken<java.util.Map<String, Entry>>() {}
                                .getType());
                if (m != null) SINKING.putAll(m);
            }
        } catch (Exception ignored) {}
    }

    private static void save() {
        if (server == null) return;
        try {
            // Each save rewrites the whole map, not just the changed entry.
            java.nio.file.Files.writeString(file(), GSON.toJson(SINKING),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    static void put(ShipEntity s, long endAt) {
        String k = s.getUUID().toString();
        Entry e = SINKING.get(k);
        // The shift gives floor division by 16, so negative positions map correctly: block x -17
        // falls in chunk -2.
        int cx = s.blockPosition().getX() >> 4, cz = s.blockPosition().getZ() >> 4;
        // Repeated calls with an unchanged chunk and end time return before any disk write.
        if (e != null && e.cx == cx && e.cz == cz && e.endAt == endAt) return;
        e = new Entry();
        e.dim = s.level().dimension().location().toString();
        e.cx = cx;
        e.cz = cz;
        e.endAt = endAt;
        SINKING.put(k, e);
        save();
    }

    static void remove(UUID id) {
        // The file is written only when an entry was actually removed.
        if (SINKING.remove(id.toString()) != null) save();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // Toutes les 40 ticks : force le chunk des épaves non chargées une fois leur naufrage écoulé.
        if (!SINKING.isEmpty() && e.getServer().getTickCount() % 40 == 0) {
            long now = System.currentTimeMillis();
            var it = SINKING.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                Entry s = en.getValue();
                // Entries get a 2000 ms grace period after endAt before a chunk is forced.
                if (now < s.endAt + 2000) continue; // le naufrage suit son cours d'abord
                var lv = e.getServer().getLevel(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION,
                        net.minecraft.resources.ResourceLocation.parse(s.dim)));
                // When the dimension no longer exists, the entry is dropped and saved.
                if (lv == null) {
                    it.remove();
                    save();
                    continue;      // son monde a disparu : rien à charger
                }
                // The wreck is loaded, so the entry is left as it is and no ticket is added.
                if (lv.getEntity(UUID.fromString(en.getKey())) != null) {           // l'épave est chargée : pas besoin de forcer le chunk
                    continue;
                }
                Long since = TICKETED.get(en.getKey());
                var cp = new net.minecraft.world.level.ChunkPos(s.cx, s.cz);
                // Adds a FORCED ticket of radius 2 keyed by the chunk itself and records when it
                // was added.
                if (since == null) {
                    // ticket forcé de rayon 2 autour du chunk de l'épave
                    lv.getChunkSource().addRegionTicket(net.minecraft.server.level.TicketType.FORCED, cp, 2, cp);
                    TICKETED.put(en.getKey(), now);
                } else if (now - since > 30_000) {
                    lv.getChunkSource().removeRegionTicket(net.minecraft.server.level.TicketType.FORCED, cp, 2, cp);
                    TICKETED.remove(en.getKey());
                    it.remove();
                    save();
                }
            }
            // On oublie les tickets dont le naufrage n'est plus suivi.
            var jt = TICKETED.entrySet().iterator();
            while (jt.hasNext()) {
                var t = jt.next();
                if (!SINKING.containsKey(t.getKey())) jt.remove();
            }
        }
    }

    /** Le naufrage s'est joué : libère le chunk. */
    static void finished(ShipEntity s) {
        String k = s.getUUID().toString();
        Entry e = SINKING.remove(k);
        // The chunk ticket is released only when this method added one, the entry existed, and the
        // ship is in a server level.
        if (TICKETED.remove(k) != null && e != null && s.level() instanceof ServerLevel lv) {
            var cp = new net.minecraft.world.level.ChunkPos(e.cx, e.cz);
            lv.getChunkSource().removeRegionTicket(net.minecraft.server.level.TicketType.FORCED, cp, 2, cp);
        }
        if (e != null) save();
    }
}
