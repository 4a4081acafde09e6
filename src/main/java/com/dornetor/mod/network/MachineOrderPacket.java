/*
 * Carries a request to make count of the given recipe at the machine at a block position. The
 * recipe string is capped at 64 characters, and that cap must match on both sides.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Commande "fabriquer count × recipe" pour la machine en pos.
 */
public record MachineOrderPacket(BlockPos pos, String recipe, int count) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "machine_order");
    public static final Type<MachineOrderPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, MachineOrderPacket p) {
        // A recipe over 64 characters fails when sending. A negative count still encodes, taking
        // five bytes as a VarInt.
        buf.writeBlockPos(p.pos()); buf.writeUtf(p.recipe(), 64); buf.writeVarInt(p.count());
    }
    public static MachineOrderPacket decode(RegistryFriendlyByteBuf buf) {
        // The reads come in write order, and the count is passed through without any range check.
        return new MachineOrderPacket(buf.readBlockPos(), buf.readUtf(64), buf.readVarInt());
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, MachineOrderPacket> STREAM_CODEC = StreamCodec.of(MachineOrderPacket::encode, MachineOrderPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
