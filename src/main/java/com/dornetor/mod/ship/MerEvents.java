/*
 * Keeps two on/off switches, kraken and pirates, read from a properties file in the config folder.
 * The server tick re-reads the file every 600 ticks, and the per-ship accessors combine each
 * switch with a size rule that excludes small ships. The flags are volatile statics shared with
 * callers such as `PirateEvent.shipTick`.
 */
package com.dornetor.mod.ship;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Rencontres en mer, optionnelles (dornetor-mer.properties, relu toutes les
 *  30 s) : kraken et pirates. Désactivées par défaut ; jamais sur chaloupe
 *  ni bateau de pêche. */
@EventBusSubscriber(modid = "foxdeathmod")
public final class MerEvents {
    private MerEvents() {}

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("dornetor-mer.properties");
    /**
     * Both flags are false until the first reload, and they return to false whenever a reload
     * fails.
     */
    private static volatile boolean kraken, pirates;

    public static boolean kraken(ShipEntity s) { return kraken && !small(s); }
    public static boolean pirates(ShipEntity s) { return pirates && !small(s); }
    /**
     * A ship with no plan id counts as small, so it never gets an encounter.
     */
    private static boolean small(ShipEntity s) {
        String id = s.planId();
        return id == null || id.equals("chaloupe") || id.startsWith("peche");
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // The remainder of 5 means reloads happen at server ticks 5, 605, 1205 and so on, which is
        // every 30 seconds at 20 ticks per second.
        if (server.getTickCount() % 600 == 5) reload();
    }

    static void reload() {
        try {
            Properties p = new Properties();
            // If the file is missing, it is created with both switches set to false so it can be
            // edited later.
            if (Files.exists(FILE)) {
                try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) { p.load(r); }
            } else {
                p.setProperty("kraken", "false");
                p.setProperty("pirates", "false");
                try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                    p.store(w, "Rencontres en mer (relu toutes les 30 s) : true = actif. Jamais sur chaloupe ni bateau de peche.");
                }
            }
            // Trimming lets values with surrounding spaces count. `parseBoolean` accepts "true" in
            // any letter case and treats anything else as false.
            kraken = Boolean.parseBoolean(p.getProperty("kraken", "false").trim());
            pirates = Boolean.parseBoolean(p.getProperty("pirates", "false").trim());
        } catch (Exception ex) { kraken = pirates = false; }
    }
}
