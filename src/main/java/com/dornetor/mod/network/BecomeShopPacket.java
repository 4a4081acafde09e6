/*
 * A signal payload under the "become_shop" path with no fields. Its registered type alone tells
 * the receiver what is being asked for, and its body on the wire is empty.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BecomeShopPacket() implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "become_shop");
    public static final Type<BecomeShopPacket> TYPE = new Type<>(ID);
    /**
     * Writes nothing and decode reads nothing; if a component is ever added to the record, both
     * methods must change together.
     */
    public static void encode(RegistryFriendlyByteBuf buf, BecomeShopPacket p) {}
    /**
     * Builds a fresh instance on every decode, but because the record has no components, all
     * instances are equal.
     */
    public static BecomeShopPacket decode(RegistryFriendlyByteBuf buf)         { return new BecomeShopPacket(); }
    public static final StreamCodec<RegistryFriendlyByteBuf, BecomeShopPacket> STREAM_CODEC = StreamCodec.of(BecomeShopPacket::encode, BecomeShopPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
