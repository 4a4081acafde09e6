/*
 * Resends a player's markers through WindowPortals.sendMarkers whenever their game mode changes,
 * deferring the call to the server's task queue.
 */
package com.dornetor.mod.world;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Changement de gamemode → rafraîchit les marqueurs du joueur. */
@EventBusSubscriber(modid = "foxdeathmod")
public final class MarkersRefresh {
    private MarkersRefresh() {}

    @SubscribeEvent
    public static void onGameMode(PlayerEvent.PlayerChangeGameModeEvent e) {
        // Only server-side players qualify.
        if (e.getEntity() instanceof ServerPlayer sp) {
            // exécuté après l'application du mode
            sp.server.execute(() -> WindowPortals.sendMarkers(sp));
        }
    }
}
