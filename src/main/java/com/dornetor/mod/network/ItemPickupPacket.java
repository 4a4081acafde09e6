/*
 * Reports a picked-up item as its resource location, a stack count and an integer rarity colour,
 * under the "item_pickup" path.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ItemPickupPacket(ResourceLocation itemId, int count, int rarityColor) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "item_pickup");
    public static final Type<ItemPickupPacket> TYPE = new Type<>(ID);
    /**
     * The item id is written in its string form. The count uses a VarInt, while rarityColor is
     * written with writeInt as four fixed bytes, so every colour value, including negatives, costs
     * the same four bytes.
     */
    public static void encode(RegistryFriendlyByteBuf buf, ItemPickupPacket p) { buf.writeResourceLocation(p.itemId()); buf.writeVarInt(p.count()); buf.writeInt(p.rarityColor()); }
    /**
     * The reads follow the write order exactly: resource location, VarInt, then fixed int.
     */
    public static ItemPickupPacket decode(RegistryFriendlyByteBuf buf)         { return new ItemPickupPacket(buf.readResourceLocation(), buf.readVarInt(), buf.readInt()); }
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemPickupPacket> STREAM_CODEC = StreamCodec.of(ItemPickupPacket::encode, ItemPickupPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
