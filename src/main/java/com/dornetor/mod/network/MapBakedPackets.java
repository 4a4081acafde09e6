/*
 * Groups the two payloads for baked map tiles: a Request with level of detail, position and stamp,
 * and a Tile reply that adds the dimension and the PNG bytes. Each nested record has its own TYPE
 * and codec, built from private encode and decode methods.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Tuiles de carte pré-calculées par niveau de détail : requête et réponse.
 * lod/u/v = position de la tuile ; stamp = version de la tuile.
 */
public final class MapBakedPackets {
    /**
     * A private constructor so the holder class is never instantiated; only its nested records are
     * used.
     */
    private MapBakedPackets() {}

    /** Demande de la tuile (lod, u, v). */
    public record Request(int lod, int u, int v, long stamp) implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "map_baked_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC =
                StreamCodec.of(Request::encode, Request::decode);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        private static Request decode(RegistryFriendlyByteBuf buf) {
            // Three VarInts and then a fixed 8-byte long, in the same order encode writes them.
            return new Request(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readLong());
        }

        private static void encode(RegistryFriendlyByteBuf buf, Request p) {
            buf.writeVarInt(p.lod());
            buf.writeVarInt(p.u());
            buf.writeVarInt(p.v());
            buf.writeLong(p.stamp());
        }
    }

    /** Tuile PNG (lod, u, v) d'une dimension ; PNG borné à 2 Mio au décodage. */
    public record Tile(String dim, int lod, int u, int v, long stamp, byte[] png) implements CustomPacketPayload {
        /**
         * Public constant of -1 for the stamp, which neither codec method treats specially.
         */
        public static final long NONE = -1L;

        public static final Type<Tile> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "map_baked_tile"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Tile> STREAM_CODEC =
                StreamCodec.of(Tile::encode, Tile::decode);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        private static Tile decode(RegistryFriendlyByteBuf buf) {
            // The dimension is read first, then lod, u, v, stamp and the PNG, capped at 2 * 1024 *
            // 1024 = 2,097,152 bytes.
            return new Tile(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readLong(), buf.readByteArray(2 * 1024 * 1024));
        }

        private static void encode(RegistryFriendlyByteBuf buf, Tile p) {
            // Unlike Request, the tile carries its dimension, and it is written first to match
            // decode.
            buf.writeUtf(p.dim());
            buf.writeVarInt(p.lod());
            buf.writeVarInt(p.u());
            buf.writeVarInt(p.v());
            buf.writeLong(p.stamp());
            buf.writeByteArray(p.png());
        }
    }
}
