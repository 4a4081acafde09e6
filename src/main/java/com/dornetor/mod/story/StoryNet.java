/*
 * Sends a logical story message to server players as numbered chunks. Both `send` overloads end in
 * the `ServerPlayer` one. It returns false if the player has no connection or the client lacks the
 * `StoryPacket` channel. Otherwise it splits the JSON with a limit of 250000 and sends every piece
 * with one shared id, its index and the total count. `broadcast` repeats `send` per connected
 * player. The class also holds one static `Assembler` and a thread-safe map of action handlers
 * keyed by name.
 */
package com.dornetor.mod.story;

import com.dornetor.mod.network.StoryPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Utilitaire transport : envoie un message à un joueur (découpé en morceaux). */
public final class StoryNet {
    private StoryNet() {}

    /** Envoie un message logique (découpé en morceaux) à un joueur serveur. */
    public static boolean send(ServerPlayer player, String kind, String json) {
        if (player == null || player.connection == null) return false;
        // A client without this channel gets nothing and the call returns false, so no unknown
        // packets reach it.
        if (!NetworkRegistry.hasChannel(player.connection, StoryPacket.ToClient.TYPE.id())) return false; // pas installé
        List<String> parts = StoryChunker.split(json, 250000);
        // One id for all pieces of this message, with index i and `parts.size()`, lets the chunks
        // be grouped and counted as they arrive.
        int id = StoryChunker.nextId();
        for (int i = 0; i < parts.size(); i++)
            PacketDistributor.sendToPlayer(player, new StoryPacket.ToClient(kind, id, i, parts.size(), parts.get(i)));
        return true;
    }

    /** Envoie à un joueur identifié par son UUID. */
    public static boolean send(UUID playerId, String kind, String json) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        // An offline UUID yields a null player, which the overload above turns into false; no
        // server running also gives false.
        return send(server.getPlayerList().getPlayer(playerId), kind, json);
    }

    /** Diffuse à tous les joueurs connectés. */
    public static void broadcast(String kind, String json) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Results are ignored, so players whose client lacks the channel are skipped silently.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) send(player, kind, json);
    }

    public static final StoryChunker.Assembler SERVER_ASSEMBLER = new StoryChunker.Assembler();
    /** Handlers d'action, indexés par nom. */
    public static final Map<String, BiConsumer<ServerPlayer, String>> HANDLERS = new ConcurrentHashMap<>();
}
