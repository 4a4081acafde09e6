/*
 * Carries a single integer id under the "auction_cancel" path. The byte layout is identical to the
 * buy payload, so only the registered TYPE tells the two requests apart.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AuctionCancelPacket(int id) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "auction_cancel");
    public static final Type<AuctionCancelPacket> TYPE = new Type<>(ID);
    /**
     * VarInt encoding, so a negative id still decodes correctly but is sent as five bytes instead
     * of one or two.
     */
    public static void encode(RegistryFriendlyByteBuf buf, AuctionCancelPacket p) { buf.writeVarInt(p.id()); }
    public static AuctionCancelPacket decode(RegistryFriendlyByteBuf buf)         { return new AuctionCancelPacket(buf.readVarInt()); }
    /**
     * StreamCodec.of binds the static encode and decode methods, so the registrar can serialize
     * the record without instance methods.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AuctionCancelPacket> STREAM_CODEC = StreamCodec.of(AuctionCancelPacket::encode, AuctionCancelPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
