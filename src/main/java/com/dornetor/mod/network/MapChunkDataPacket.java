/*
 * Carries per-chunk arrays of int tile colours, tagged with a server id string. encode writes the
 * id, a varint entry count, and then for each entry two fixed ints for chunk X/Z, a varint array
 * length and the colour ints. decode reads the same fields in the same order, and it rejects
 * counts that the remaining bytes cannot hold before it allocates any list or array.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Цвета тайлов карты по чанкам для сервера serverId.
 */
public record MapChunkDataPacket(String serverId, List<Entry> entries) implements CustomPacketPayload {

    /**
     * colors may be any length; it is written with a varint length prefix and read back unchanged.
     */
    public record Entry(int chunkX, int chunkZ, int[] colors) {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "map_chunk_data");
    public static final Type<MapChunkDataPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, MapChunkDataPacket packet) {
        buf.writeUtf(packet.serverId());
        buf.writeVarInt(packet.entries().size());
        for (Entry e : packet.entries()) {
            buf.writeInt(e.chunkX());
            buf.writeInt(e.chunkZ());
            buf.writeVarInt(e.colors().length);
            for (int c : e.colors()) buf.writeInt(c);
        }
    }

    public static MapChunkDataPacket decode(RegistryFriendlyByteBuf buf) {
        String serverId = buf.readUtf();
        int count = buf.readVarInt();
        // каждая запись занимает минимум 9 байт (два int и varint длины)
        if (count < 0 || count > buf.readableBytes() / 9) {
            throw new IllegalArgumentException("Invalid map chunk entry count: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int cx = buf.readInt();
            int cz = buf.readInt();
            int len = buf.readVarInt();
            // Each colour is a 4-byte int, so 40 readable bytes allow at most 10 colours; a larger
            // or negative length throws before the array is created.
            if (len < 0 || len > buf.readableBytes() / 4) {
                throw new IllegalArgumentException("Invalid map chunk colors length: " + len);
            }
            int[] colors = new int[len];
            for (int j = 0; j < len; j++) colors[j] = buf.readInt();
            entries.add(new Entry(cx, cz, colors));
        }
        return new MapChunkDataPacket(serverId, entries);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MapChunkDataPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
