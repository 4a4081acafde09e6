/*
 * Sends one mute-state packet with a player's UUID and flag to every player connected to the
 * current server, the speaker included.
 */
package com.dornetor.mod.voice;

import com.dornetor.mod.network.MicMuteSyncPacket;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Rediffuse l'état MUTE du micro d'un joueur à tous les joueurs connectés.
 */
public final class MicMuteRelay {

    private MicMuteRelay() {}

    public static void broadcast(UUID uuid, boolean muted) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No server is running, so there is nobody to notify.
        if (server == null) return;
        // Built once and reused for every recipient.
        MicMuteSyncPacket packet = new MicMuteSyncPacket(uuid, muted);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The empty array adds no extra payloads.
            PacketDistributor.sendToPlayer(p, packet, new CustomPacketPayload[0]);
        }
    }
}
