/*
 * Pairs a player UUID with a mute flag. encode writes the UUID as two longs and then the boolean
 * byte, 17 bytes in all; decode reads them back in the same order, so each packet updates exactly
 * one UUID.
 */
package com.dornetor.mod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Сервер → клиент: обновить состояние mic-mute для конкретного UUID.
 */
public record MicMuteSyncPacket(UUID uuid, boolean muted) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "mic_mute_sync");
    public static final Type<MicMuteSyncPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf b, MicMuteSyncPacket p) {
        b.writeUUID(p.uuid());
        b.writeBoolean(p.muted());
    }
    public static MicMuteSyncPacket decode(RegistryFriendlyByteBuf b) {
        // readUUID must run before readBoolean because encode wrote the UUID first; the
        // left-to-right order of the arguments guarantees this.
        return new MicMuteSyncPacket(b.readUUID(), b.readBoolean());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MicMuteSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
