/*
 * Waits for the client's first-settings screen before running a callback. begin stores a Wait with
 * a 10 s deadline, mutes voice and asks the client to open the screen. "reglages.ouvert" extends
 * the deadline to 20 minutes and records where the player stands. "reglages.fin", the deadline, or
 * walking more than 2.5 blocks away calls done(), which unmutes and runs the callback.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "foxdeathmod")
public final class PremiersReglages {
    private PremiersReglages() {}
    /**
     * deadline is in epoch milliseconds; from stays null until the client confirms the screen is
     * open.
     */
    private record Wait(long deadline, Runnable then, net.minecraft.world.phys.Vec3 from) {}
    private static final java.util.Map<UUID, Wait> WAIT = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Server from the latest begin call; the tick handler needs it to look players up.
     */
    private static volatile net.minecraft.server.MinecraftServer server;

    static {
        // Réglages ouverts côté client : délai prolongé, départ mémorisé pour le suivi du déplacement.
        StoryNet.HANDLERS.put("reglages.ouvert", (sp, json) -> sp.server.execute(() -> {
            Wait w = WAIT.get(sp.getUUID());
            if (w != null) {
                // 1_200_000 ms is 20 minutes.
                WAIT.put(sp.getUUID(), new Wait(System.currentTimeMillis() + 1_200_000, w.then(), sp.position()));
            }
        }));
        StoryNet.HANDLERS.put("reglages.fin", (sp, json) -> sp.server.execute(() -> done(sp.getUUID())));
    }

public static void begin(net.minecraft.server.level.ServerPlayer p, boolean force, Runnable then) {
    server = p.server;
    // Réglages forcés si le joueur neuf les a demandés.
    if (com.dornetor.mod.admin.JoueurNeuf.consumeReglages(p)) force = true;
    // Replaces any earlier wait for this player, dropping its callback.
    WAIT.put(p.getUUID(), new Wait(System.currentTimeMillis() + 10_000, then, null));
    com.dornetor.mod.voice.VoiceMute.add(p.getUUID(), "reglages");
    JsonObject o = new JsonObject();
    o.addProperty("force", force);
    com.dornetor.mod.story.StoryNet.send(p, "reglages.ouvrir", o.toString());
}

    private static void done(UUID id) {
        // The wait is removed before the callback runs, so each callback runs at most once.
        Wait w = WAIT.remove(id);
        com.dornetor.mod.voice.VoiceMute.remove(id, "reglages");
        if (w != null && w.then() != null) w.then().run();
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        if (WAIT.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The concurrent map allows done() to remove entries during this loop.
        for (var en : WAIT.entrySet()) {
            Wait w = en.getValue();
            if (now > w.deadline()) { done(en.getKey()); continue; }
            if (w.from() != null && server != null) {
                var sp = server.getPlayerList().getPlayer(en.getKey());
                if (sp == null) continue;
                double dx = sp.getX() - w.from().x, dz = sp.getZ() - w.from().z;
                // 6.25 is 2.5 squared, so horizontal movement of more than 2.5 blocks ends the
                // wait.
                if (dx * dx + dz * dz > 6.25) done(en.getKey());
            }
        }
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout drops the wait without running its callback and clears every voice mute for the
        // player.
        WAIT.remove(e.getEntity().getUUID());
        com.dornetor.mod.voice.VoiceMute.clear(e.getEntity().getUUID());
    }
}
