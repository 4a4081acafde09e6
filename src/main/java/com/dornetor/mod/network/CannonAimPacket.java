/*
 * Carries the aim of a ship cannon, identified by a ship id and the cannon's cell position, as a
 * yaw float and a pitch float.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Synchronise l'assiette (yaw/pitch) d'un canon de navire.
 * {@code ship} est décalé de 1 sur le fil pour que -1 passe en VarInt.
 */
public record CannonAimPacket(int ship, BlockPos cell, float yaw, float pitch) implements CustomPacketPayload {

    public static final Type<CannonAimPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cannon_aim"));

    /**
     * The +1 on write and the -1 on read must stay paired. With them, ship -1 costs one byte
     * instead of five. The cell is written with writeBlockPos, which packs the position into a
     * single long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CannonAimPacket> STREAM_CODEC = StreamCodec.of(
        (b, p) -> { b.writeVarInt(p.ship() + 1); b.writeBlockPos(p.cell()); b.writeFloat(p.yaw()); b.writeFloat(p.pitch()); },
        b -> new CannonAimPacket(b.readVarInt() - 1, b.readBlockPos(), b.readFloat(), b.readFloat())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
