/*
 * Relays another player's cursor position (x, y) on the hologram at a block position. It has the
 * same byte layout as HoloCursorPacket, and only its TYPE tells the two apart.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Position (x, y) du curseur d'un autre joueur sur l'hologramme en pos, retransmise.
 */
public record HoloCursorEchoPacket(BlockPos pos, float x, float y) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "holo_cursor_echo");
    public static final Type<HoloCursorEchoPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, HoloCursorEchoPacket p) {
        // The packed position takes 8 bytes and each float 4, so every packet body is 16 bytes.
        buf.writeBlockPos(p.pos()); buf.writeFloat(p.x()); buf.writeFloat(p.y());
    }
    public static HoloCursorEchoPacket decode(RegistryFriendlyByteBuf buf) {
        // The reads come in write order: position, then x, then y.
        return new HoloCursorEchoPacket(buf.readBlockPos(), buf.readFloat(), buf.readFloat());
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, HoloCursorEchoPacket> STREAM_CODEC = StreamCodec.of(HoloCursorEchoPacket::encode, HoloCursorEchoPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
