/*
 * Payload carrying an int ship and a float x/y/z position. ship is written as a varint and the
 * coordinates as three floats, and the reader consumes them in that same order, which is also the
 * record's component order, so a new field must go into both lambdas at the same place.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShipDeckPickupPacket(int ship, float x, float y, float z) implements CustomPacketPayload {
    public static final Type<ShipDeckPickupPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_deck_pickup"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipDeckPickupPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.ship()); b.writeFloat(p.x()); b.writeFloat(p.y()); b.writeFloat(p.z()); },
            b -> new ShipDeckPickupPacket(b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
