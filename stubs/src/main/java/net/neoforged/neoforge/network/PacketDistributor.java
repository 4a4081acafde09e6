// Stand-in for NeoForge (net.neoforged.neoforge.network.PacketDistributor): holds only what this mod calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Sends payloads to the server or to chosen players, through each player's connection. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToServer(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.deliverToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // This stub sends each payload as a separate packet, while NeoForge bundles several
        // payloads into one packet.
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) player.connection.send(p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // This stub returns silently when no server is running, where NeoForge throws.
        if (server == null) return;
        sendTo(server.getPlayerList().getPlayers(), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendTo(level.players(), payload, payloads);
    }

    /** Players of the level within radius of the point, but the excluded one (may be null). */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) near.add(p);
        }
        sendTo(near, payload, payloads);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // This stub returns silently on a client-side level, where NeoForge throws.
        if (!(entity.level() instanceof ServerLevel level)) return;
        sendTo(level.getChunkSource().chunkMap.getPlayersWatching(entity), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        List<ServerPlayer> to = new ArrayList<>(level.getChunkSource().chunkMap.getPlayersWatching(entity));
        if (entity instanceof ServerPlayer self && !to.contains(self)) to.add(self);
        sendTo(to, payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendTo(level.getChunkSource().chunkMap.getPlayers(chunk, false), payload, payloads);
    }

    private static void sendTo(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : List.copyOf(players)) sendToPlayer(p, payload, payloads);
    }
}
