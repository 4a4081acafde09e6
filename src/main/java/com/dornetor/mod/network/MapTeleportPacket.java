/*
 * Carries a pair of double coordinates, x and z. encode writes x and then z as 8-byte doubles, and
 * decode reads them back in that order, so the body is always 16 bytes.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Клиент просит сервер телепортировать в указанную X/Z.
 */
public record MapTeleportPacket(double x, double z) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "map_teleport");
    public static final Type<MapTeleportPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, MapTeleportPacket p) {
        buf.writeDouble(p.x());
        buf.writeDouble(p.z());
    }
    public static MapTeleportPacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first readDouble fills x and
        // the second fills z, matching the order encode wrote them.
        return new MapTeleportPacket(buf.readDouble(), buf.readDouble());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MapTeleportPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
