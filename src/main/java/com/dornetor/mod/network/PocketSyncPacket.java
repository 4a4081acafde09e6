/*
 * Wraps a long balance as a fixed 8-byte field. encode and decode are symmetric, and STREAM_CODEC
 * joins them under TYPE for the "foxdeathmod:pocket_sync" id.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Текущий баланс карманного кошелька игрока. */
public record PocketSyncPacket(long amount) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "pocket_sync");
    public static final Type<PocketSyncPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, PocketSyncPacket p) {
        // The balance is a fixed-width long rather than a varlong, so the body is always 8 bytes,
        // and negative amounts round-trip unchanged.
        buf.writeLong(p.amount());
    }

    public static PocketSyncPacket decode(RegistryFriendlyByteBuf buf) {
        return new PocketSyncPacket(buf.readLong());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PocketSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
