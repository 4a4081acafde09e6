/*
 * Carries one string id under the "cubee_give" path, written as a length-prefixed UTF-8 string.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CubeeGivePacket(String cubeeId) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_give");
    public static final Type<CubeeGivePacket> TYPE = new Type<>(ID);
    /**
     * writeUtf without an explicit limit applies the buffer's default maximum of 32767 characters,
     * so a longer id throws while encoding, and readUtf enforces the same limit on decode.
     */
    public static void encode(RegistryFriendlyByteBuf buf, CubeeGivePacket p) { buf.writeUtf(p.cubeeId()); }
    public static CubeeGivePacket decode(RegistryFriendlyByteBuf buf)         { return new CubeeGivePacket(buf.readUtf()); }
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeeGivePacket> STREAM_CODEC = StreamCodec.of(CubeeGivePacket::encode, CubeeGivePacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
