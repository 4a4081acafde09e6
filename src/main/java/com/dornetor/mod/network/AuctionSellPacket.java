/*
 * Packs a slot index, a quantity and a price into one payload under the "auction_sell" path. The
 * encode method writes slot, quantity and price in that order, and decode reads them back in that
 * same order directly inside the constructor call.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AuctionSellPacket(int slot, int quantity, long price) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "auction_sell");
    public static final Type<AuctionSellPacket> TYPE = new Type<>(ID);
    /**
     * The price goes out as a VarLong, so it keeps the full long range, while slot and quantity
     * use VarInts.
     */
    public static void encode(RegistryFriendlyByteBuf buf, AuctionSellPacket p) { buf.writeVarInt(p.slot()); buf.writeVarInt(p.quantity()); buf.writeVarLong(p.price()); }
    /**
     * Java evaluates constructor arguments left to right, so the three reads fill slot, quantity
     * and price in order; swapping two reads would silently swap those values.
     */
    public static AuctionSellPacket decode(RegistryFriendlyByteBuf buf)         { return new AuctionSellPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarLong()); }
    public static final StreamCodec<RegistryFriendlyByteBuf, AuctionSellPacket> STREAM_CODEC = StreamCodec.of(AuctionSellPacket::encode, AuctionSellPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
