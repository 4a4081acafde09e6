/*
 * Groups two pose payloads for ship, Up and Down, in a holder class that cannot be instantiated.
 * Up carries ship, a stamp, a double-precision position and the yaw, rudder and yawVel floats.
 * Down carries ship, source, stamp, position and yaw only. Each codec writes the fields in
 * component order and reads them back in exactly that order, so adding or moving a field means
 * changing both lambdas of that record together.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ShipPosePackets {
    private ShipPosePackets() {}

    public record Up(int ship, int stamp, double x, double y, double z, float yaw, float rudder, float yawVel)
            implements CustomPacketPayload {
        public static final Type<Up> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_pose_up"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Up> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.ship());
                    b.writeVarInt(p.stamp());
                    // Position goes out as three 8-byte doubles, while yaw, rudder and yawVel are
                    // 4-byte floats.
                    b.writeDouble(p.x()); b.writeDouble(p.y()); b.writeDouble(p.z());
                    b.writeFloat(p.yaw());
                    b.writeFloat(p.rudder());
                    b.writeFloat(p.yawVel());
                },
                b -> new Up(b.readVarInt(), b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readFloat(), b.readFloat(), b.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Down(int ship, int source, int stamp, double x, double y, double z, float yaw)
            implements CustomPacketPayload {
        public static final Type<Down> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_pose_down"));
        // source is sent shifted by one so that -1 still fits a varint cheaply
        public static final StreamCodec<RegistryFriendlyByteBuf, Down> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.ship());
                    // Example: a source of -1 goes on the wire as 0, one byte, and the reader
                    // subtracts 1 to restore -1. A source of 5 travels as 6.
                    b.writeVarInt(p.source() + 1);
                    b.writeVarInt(p.stamp());
                    b.writeDouble(p.x()); b.writeDouble(p.y()); b.writeDouble(p.z());
                    b.writeFloat(p.yaw());
                },
                b -> new Down(b.readVarInt(), b.readVarInt() - 1, b.readVarInt(),
                        b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
