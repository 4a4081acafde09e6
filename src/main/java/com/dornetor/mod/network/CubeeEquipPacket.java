/*
 * Sends two integers, an equipment slot and an instance id, under the "cubee_equip" path. Both are
 * written as VarInts in the order slot then instanceId and are read back in that same order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CubeeEquipPacket(int slot, int instanceId) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_equip");
    public static final Type<CubeeEquipPacket> TYPE = new Type<>(ID);
    public static void encode(RegistryFriendlyByteBuf buf, CubeeEquipPacket p) { buf.writeVarInt(p.slot()); buf.writeVarInt(p.instanceId()); }
    /**
     * The reads run left to right as constructor arguments, so the first VarInt becomes slot and
     * the second becomes instanceId; reordering them would swap the two fields.
     */
    public static CubeeEquipPacket decode(RegistryFriendlyByteBuf buf)         { return new CubeeEquipPacket(buf.readVarInt(), buf.readVarInt()); }
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeeEquipPacket> STREAM_CODEC = StreamCodec.of(CubeeEquipPacket::encode, CubeeEquipPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
