/*
 * Carries a single integer id in a custom payload registered under the path "auction_buy" in the
 * "foxdeathmod" namespace. The encode and decode methods are bound together in STREAM_CODEC, so
 * the receiver reads exactly the one VarInt the sender wrote.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AuctionBuyPacket(int id) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "auction_buy");
    public static final Type<AuctionBuyPacket> TYPE = new Type<>(ID);
    /**
     * The id is written as a VarInt, so small non-negative ids take one or two bytes, while a
     * negative id still round-trips but costs five bytes.
     */
    public static void encode(RegistryFriendlyByteBuf buf, AuctionBuyPacket p) { buf.writeVarInt(p.id()); }
    public static AuctionBuyPacket decode(RegistryFriendlyByteBuf buf)         { return new AuctionBuyPacket(buf.readVarInt()); }
    public static final StreamCodec<RegistryFriendlyByteBuf, AuctionBuyPacket> STREAM_CODEC = StreamCodec.of(AuctionBuyPacket::encode, AuctionBuyPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
