/*
 * Carries this player's cursor position (x, y) on the hologram at a block position as a packed
 * position plus two floats. It mirrors HoloCursorEchoPacket byte for byte under its own channel
 * id.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Position (x, y) du curseur du joueur sur l'hologramme en pos.
 */
public record HoloCursorPacket(BlockPos pos, float x, float y) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "holo_cursor");
    public static final Type<HoloCursorPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, HoloCursorPacket p) {
        // Writes 8 bytes of position and then two 4-byte floats, 16 bytes in all.
        buf.writeBlockPos(p.pos()); buf.writeFloat(p.x()); buf.writeFloat(p.y());
    }
    public static HoloCursorPacket decode(RegistryFriendlyByteBuf buf) {
        // The floats are read back unchanged, so NaN or infinite values pass through as they were
        // sent.
        return new HoloCursorPacket(buf.readBlockPos(), buf.readFloat(), buf.readFloat());
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, HoloCursorPacket> STREAM_CODEC = StreamCodec.of(HoloCursorPacket::encode, HoloCursorPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
