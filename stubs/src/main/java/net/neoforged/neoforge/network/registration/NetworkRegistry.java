// Stand-in for NeoForge (net.neoforged.neoforge.network.registration.NetworkRegistry): holds only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The payloads declared by mods, and their delivery inside one process: a payload is encoded, decoded
 * on the other side and handed to that side's handler.
 */
public class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new LinkedHashMap<>();

    /** The server-side player that this process's client plays as (set by the start; null: no client). */
    public static ServerPlayer localPlayer;
    /** The client's own player, answered by player() in client-side handlers. */
    public static Supplier<Player> clientPlayer = () -> localPlayer;

    /** The client's own player when this process's client plays that server player; else null. */
    public static Player clientOf(ServerPlayer player) {
        Player client = player != null && player == localPlayer ? clientPlayer.get() : null;
        return client != player ? client : null;
    }

    private static final class Entry<T extends CustomPacketPayload> {
        final CustomPacketPayload.Type<T> type;
        final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        IPayloadHandler<T> toClient;
        IPayloadHandler<T> toServer;

        Entry(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.type = type;
            this.codec = codec;
        }
    }

    @SuppressWarnings("unchecked")
    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        Entry<T> e = (Entry<T>) PAYLOADS.computeIfAbsent(type.id(), id -> new Entry<>(type, codec));
        if (toClient) {
            if (e.toClient != null) throw new IllegalStateException("Payload registered twice to client: " + type.id());
            e.toClient = handler;
        } else {
            if (e.toServer != null) throw new IllegalStateException("Payload registered twice to server: " + type.id());
            e.toServer = handler;
        }
    }

    /** Whether the payload id is known (this process answers for both ends of the connection). */
    public static synchronized boolean hasChannel(Object connection, ResourceLocation payloadId) {
        return connection != null && PAYLOADS.containsKey(payloadId);
    }

    /** The client receives a payload sent to the given server player, when that player is this process's client. */
    public static void deliverToClient(ServerPlayer target, CustomPacketPayload payload) {
        if (target == null || target != localPlayer) return;
        deliver(payload, true, clientPlayer.get(), registries(target));
    }

    /** The server receives a payload the client sends. */
    public static void deliverToServer(CustomPacketPayload payload) {
        if (localPlayer == null) throw new IllegalStateException("No connection to a server");
        deliver(payload, false, localPlayer, registries(localPlayer));
    }

    /** Sends a synced attachment's value to the client's own copy of that player, when it is a separate object. */
    public static <T> void syncAttachment(ServerPlayer holder, AttachmentType<T> type, T value) {
        if (type.syncCodec() == null || holder != localPlayer) return;
        Player client = clientPlayer.get();
        if (client == null || client == holder) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(registries(holder));
        try {
            type.syncCodec().encode(buf, value);
            client.setData(type, type.syncCodec().decode(buf));
        } finally {
            buf.release();
        }
    }

    /** Sends every synced attachment of the player to its client (at login and after a respawn). */
    public static void syncAllAttachments(ServerPlayer holder) {
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            if (type.syncCodec() != null) syncCurrent(holder, type);
        }
    }

    private static <T> void syncCurrent(ServerPlayer holder, AttachmentType<T> type) {
        syncAttachment(holder, type, holder.getData(type));
    }

    private static RegistryAccess registries(ServerPlayer player) {
        return player.getServer() == null ? null : player.getServer().registryAccess();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient,
                                                                Player receiverSide, RegistryAccess registries) {
        Entry<T> e;
        synchronized (NetworkRegistry.class) {
            e = (Entry<T>) PAYLOADS.get(payload.type().id());
        }
        IPayloadHandler<T> handler = e == null ? null : (toClient ? e.toClient : e.toServer);
        if (handler == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(registries);
        T decoded;
        try {
            e.codec.encode(buf, (T) payload);
            decoded = e.codec.decode(buf);
        } finally {
            buf.release();
        }
        try {
            handler.handle(decoded, new Context(receiverSide));
        } catch (RuntimeException ex) {
            // A failure on the receiving side does not travel back to the sender.
            System.err.println("[network] " + (toClient ? "client" : "server") + " handler of "
                    + payload.type().id() + " failed: " + ex);
            ex.printStackTrace();
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException ex) {
                System.err.println("[network] handler work failed: " + ex);
                ex.printStackTrace();
                return CompletableFuture.failedFuture(ex);
            }
        }
    }
}
