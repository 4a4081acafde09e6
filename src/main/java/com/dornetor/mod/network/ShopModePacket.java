/*
 * Carries one boolean: true to turn shop mode on, false to turn it off. encode writes it as a
 * single byte, decode reads it back, and STREAM_CODEC and TYPE register the payload under
 * "foxdeathmod:shop_mode".
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Включает/выключает «shop mode».
 */
public record ShopModePacket(boolean active) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "shop_mode");
    public static final Type<ShopModePacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, ShopModePacket p) {
        // The flag carries the target state itself, so the same packet type expresses both
        // directions.
        buf.writeBoolean(p.active());
    }

    public static ShopModePacket decode(RegistryFriendlyByteBuf buf) {
        return new ShopModePacket(buf.readBoolean());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ShopModePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
