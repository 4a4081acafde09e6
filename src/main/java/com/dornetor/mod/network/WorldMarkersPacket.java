/*
 * Carries a list of markers, each three strings followed by three ints, as a single payload.
 * encode writes a varint count and then every marker's fields. decode reads them back in the same
 * order into a new ArrayList. STREAM_CODEC only delegates to this pair, so the two methods must
 * change together.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The whole list of world markers, sent in one packet.
 */
public record WorldMarkersPacket(List<Marker> markers) implements CustomPacketPayload {
    public record Marker(String kind, String title, String sub, int x, int z, int y) {
        /** Vertical position unknown. */
        public static final int NO_Y = Integer.MIN_VALUE;
        /**
         * The five-argument form fills y with NO_Y, which is then encoded as an ordinary int like
         * any other height.
         */
        public Marker(String kind, String title, String sub, int x, int z) {
            this(kind, title, sub, x, z, NO_Y);
        }
        /** Same marker with its vertical position attached. */
        public Marker withY(int ny) { return new Marker(kind, title, sub, x, z, ny); }
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "world_markers");
    public static final Type<WorldMarkersPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, WorldMarkersPacket p) {
        buf.writeVarInt(p.markers().size());
        for (Marker m : p.markers()) {
            buf.writeUtf(m.kind());
            buf.writeUtf(m.title());
            buf.writeUtf(m.sub());
            buf.writeInt(m.x());
            buf.writeInt(m.z());
            // y goes last, after z, matching the argument order of the six-argument constructor
            // call in decode.
            buf.writeInt(m.y());
        }
    }

    public static WorldMarkersPacket decode(RegistryFriendlyByteBuf buf) {
        // A count of zero yields an empty list.
        int n = buf.readVarInt();
        List<Marker> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Marker(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt()));
        }
        return new WorldMarkersPacket(out);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, WorldMarkersPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> encode(buf, p), buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
