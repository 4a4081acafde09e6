/*
 * Carries a batch of explored chunk keys for one dimension, with a reset flag sent ahead of the
 * keys. decode rebuilds the array from a VarInt count followed by that many fixed 8-byte longs.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Chunks explorés pour une dimension. reset=true → vider d'abord.
 */
public record ExploredChunksPacket(String dim, boolean reset, long[] chunks) implements CustomPacketPayload {

    /**
     * The TYPE and codec are built inline, and the private encode and decode are reachable only
     * through STREAM_CODEC.
     */
    public static final Type<ExploredChunksPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "explored_chunks"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExploredChunksPacket> STREAM_CODEC = StreamCodec.of(ExploredChunksPacket::encode, ExploredChunksPacket::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static ExploredChunksPacket decode(RegistryFriendlyByteBuf buf) {
        String dim = buf.readUtf();
        boolean reset = buf.readBoolean();
        // The array is allocated from the count before any key is read; for example a count of 3
        // reads 3 × 8 = 24 bytes next.
        long[] c = new long[buf.readVarInt()];
        for (int i = 0; i < c.length; i++) c[i] = buf.readLong();
        return new ExploredChunksPacket(dim, reset, c);
    }
    /**
     * Writes the dimension, the flag, the count, then each key. A reset packet with an empty array
     * still carries the flag.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ExploredChunksPacket p) {
        buf.writeUtf(p.dim());
        buf.writeBoolean(p.reset());
        buf.writeVarInt(p.chunks().length);
        for (long c : p.chunks()) buf.writeLong(c);
    }
}
