/*
 * Carries one JSON document as a string under the "hologram_sync" path. Both directions pass the
 * same explicit length cap instead of the default string limit.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HologramSyncPacket(String json) implements CustomPacketPayload {

    /**
     * 262144 characters, which is 256 × 1024 and eight times the default cap of 32767 used by
     * plain writeUtf.
     */
    private static final int MAX_LENGTH = 262144;

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "hologram_sync");
    public static final Type<HologramSyncPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, HologramSyncPacket p) {
        // Throws if the JSON is longer than MAX_LENGTH, so an oversized payload fails on the
        // sending side instead of on the receiver.
        buf.writeUtf(p.json(), MAX_LENGTH);
    }
    public static HologramSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // The reader applies the same cap, so a longer length prefix fails the decode.
        return new HologramSyncPacket(buf.readUtf(MAX_LENGTH));
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, HologramSyncPacket> STREAM_CODEC =
            StreamCodec.of(HologramSyncPacket::encode, HologramSyncPacket::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
