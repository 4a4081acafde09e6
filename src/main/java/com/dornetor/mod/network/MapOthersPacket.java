/*
 * Carries a list of other players' map markers to the receiving side: each entry holds an id, a
 * name, a marker kind, a position and a yaw. The writer emits a VarInt count and then each entry's
 * fields in a fixed order. The reader pulls them back in exactly that order, so the two lambdas
 * must change together.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Other players shown on the map, each with a marker "kind" (at most 512 are read). */
public record MapOthersPacket(List<Other> others) implements CustomPacketPayload {

    public record Other(UUID id, String name, int kind, double x, double y, double z, float yaw) {}

    public static final Type<MapOthersPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "map_others"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MapOthersPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                int count = Math.min(p.others().size(), 512);
                buf.writeVarInt(count);
                for (Other o : p.others().subList(0, count)) {
                    buf.writeUUID(o.id());
                    // Both sides limit the name to 64 characters, and a longer name makes the
                    // write or the read throw.
                    buf.writeUtf(o.name(), 64);
                    // The kind travels as one byte and comes back sign-extended by readByte, so
                    // only values 0 to 127 arrive unchanged.
                    buf.writeByte(o.kind());
                    buf.writeDouble(o.x());
                    buf.writeDouble(o.y());
                    buf.writeDouble(o.z());
                    buf.writeFloat(o.yaw());
                }
            },
            buf -> {
                int n = Math.min(buf.readVarInt(), 512);
                List<Other> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(new Other(buf.readUUID(), buf.readUtf(64), buf.readByte(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));
                }
                return new MapOthersPacket(list);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
