/*
 * Defines an empty payload under the "foxdeathmod:leave_shop" id. It has no fields, so encode
 * writes nothing and decode builds a fresh instance; STREAM_CODEC joins the two, and TYPE is how
 * the networking layer identifies it.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LeaveShopPacket() implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "leave_shop");
    public static final Type<LeaveShopPacket> TYPE = new Type<>(ID);

    /**
     * Writes zero bytes, because the arrival of this payload type is the whole message.
     */
    public static void encode(RegistryFriendlyByteBuf buf, LeaveShopPacket p) {}

    public static LeaveShopPacket decode(RegistryFriendlyByteBuf buf) {
        return new LeaveShopPacket();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, LeaveShopPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
