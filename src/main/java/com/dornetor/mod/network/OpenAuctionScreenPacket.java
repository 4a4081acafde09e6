/*
 * Defines a payload with no fields under the "foxdeathmod:open_auction_screen" id. encode writes
 * nothing and decode returns a new instance without reading, so the payload type alone carries the
 * request.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Запрос на открытие экрана аукциона.
 */
public record OpenAuctionScreenPacket() implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "open_auction_screen");
    public static final Type<OpenAuctionScreenPacket> TYPE = new Type<>(ID);

    /**
     * The body must stay empty while decode reads nothing; any bytes written here would be left
     * unread.
     */
    public static void encode(RegistryFriendlyByteBuf buf, OpenAuctionScreenPacket p) {
    }

    public static OpenAuctionScreenPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenAuctionScreenPacket();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAuctionScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
