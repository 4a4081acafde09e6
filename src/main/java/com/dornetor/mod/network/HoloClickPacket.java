/*
 * Reports a click on the hologram at a block position: the clicked target id, capped at 32
 * characters, plus the sneak and attack flags. The cap is applied on both write and read.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Clic sur l'hologramme en pos : id = cible cliquée (32 caractères max), avec l'état
 * accroupi (sneak) et le type de clic (attack).
 */
public record HoloClickPacket(BlockPos pos, String id, boolean sneak, boolean attack) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "holo_click");
    public static final Type<HoloClickPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, HoloClickPacket p) {
        // The position is written as a packed long, and a target id over 32 characters is rejected
        // when sending.
        buf.writeBlockPos(p.pos()); buf.writeUtf(p.id(), 32); buf.writeBoolean(p.sneak()); buf.writeBoolean(p.attack());
    }
    public static HoloClickPacket decode(RegistryFriendlyByteBuf buf) {
        // The two booleans are told apart only by position, so sneak must stay before attack on
        // both sides.
        return new HoloClickPacket(buf.readBlockPos(), buf.readUtf(32), buf.readBoolean(), buf.readBoolean());
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, HoloClickPacket> STREAM_CODEC = StreamCodec.of(HoloClickPacket::encode, HoloClickPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
