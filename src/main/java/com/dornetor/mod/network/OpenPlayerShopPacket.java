/*
 * Carries a seller's UUID and display name, both as strings. encode writes sellerUuid and then
 * sellerName with writeUtf, and decode reads two strings in that order; the UUID stays a string
 * and is never parsed here.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenPlayerShopPacket(String sellerUuid, String sellerName) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "open_player_shop");
    public static final Type<OpenPlayerShopPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, OpenPlayerShopPacket p) {
        buf.writeUtf(p.sellerUuid());
        buf.writeUtf(p.sellerName());
    }

    public static OpenPlayerShopPacket decode(RegistryFriendlyByteBuf buf) {
        // The first readUtf yields sellerUuid and the second yields sellerName, because arguments
        // are evaluated left to right; swapping the writes in encode would silently swap the two
        // fields.
        return new OpenPlayerShopPacket(buf.readUtf(), buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenPlayerShopPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
