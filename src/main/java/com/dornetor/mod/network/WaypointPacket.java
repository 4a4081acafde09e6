/*
 * Waypoint payload with a set flag, a dimension string, x and z doubles (no height) and a from
 * string. The codec writes boolean, dim, x, z, from and reads them back in the same order. Strings
 * go through writeUtf/readUtf with their default maximum length.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sets or clears a compass waypoint at x/z in the dimension {@code dim}; {@code from} tells where it came from.
 */
public record WaypointPacket(boolean set, String dim, double x, double z, String from) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "waypoint");
    public static final Type<WaypointPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, WaypointPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The reader's constructor arguments depend on this exact order: two strings
                // around two doubles, x before z, so swapping any pair silently mixes up fields.
                buf.writeBoolean(p.set());
                buf.writeUtf(p.dim());
                buf.writeDouble(p.x());
                buf.writeDouble(p.z());
                buf.writeUtf(p.from());
            },
            buf -> new WaypointPacket(buf.readBoolean(), buf.readUtf(), buf.readDouble(),
                    buf.readDouble(), buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
