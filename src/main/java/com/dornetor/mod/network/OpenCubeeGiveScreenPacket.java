/*
 * Defines a payload with no fields under "foxdeathmod:open_cubee_give_screen". encode and decode
 * exchange no bytes, so every instance is equal and the message is simply the arrival of this
 * payload type.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Запрос на открытие экрана выдачи Cubee. */
public record OpenCubeeGiveScreenPacket() implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "open_cubee_give_screen");
    public static final Type<OpenCubeeGiveScreenPacket> TYPE = new Type<>(ID);

    /**
     * decode still builds a new instance on each call, even though all instances of this empty
     * record compare equal.
     */
    public static void encode(RegistryFriendlyByteBuf buf, OpenCubeeGiveScreenPacket p) {}

    public static OpenCubeeGiveScreenPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenCubeeGiveScreenPacket();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCubeeGiveScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
