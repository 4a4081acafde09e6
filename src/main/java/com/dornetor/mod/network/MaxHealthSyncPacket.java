/*
 * Wraps one double maximum-health value. encode writes it as an 8-byte double and decode reads it
 * back; STREAM_CODEC links the two methods and TYPE ties the payload to the
 * "foxdeathmod:max_health_sync" id.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Синхронизация максимального HP игрока.
 */
public record MaxHealthSyncPacket(double maxHealth) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "max_health_sync");
    public static final Type<MaxHealthSyncPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, MaxHealthSyncPacket p) {
        // Any double, including zero, a negative number or NaN, is written and read back bit for
        // bit.
        buf.writeDouble(p.maxHealth());
    }

    public static MaxHealthSyncPacket decode(RegistryFriendlyByteBuf buf) {
        return new MaxHealthSyncPacket(buf.readDouble());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MaxHealthSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
