/*
 * Smaller waypoint payload with only a set flag and x/z, with no dimension or source. It is
 * encoded as a boolean followed by two doubles, 17 bytes in all, and decoded in the same order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sets ({@code set}) or clears a compass waypoint at x/z.
 */
public record WaypointSetPacket(boolean set, double x, double z) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "waypoint_set");
    public static final Type<WaypointSetPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, WaypointSetPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // x and z are written and read even when set is false, so the receiver always gets
                // whatever values the sender passed.
                buf.writeBoolean(p.set());
                buf.writeDouble(p.x());
                buf.writeDouble(p.z());
            },
            buf -> new WaypointSetPacket(buf.readBoolean(), buf.readDouble(), buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
