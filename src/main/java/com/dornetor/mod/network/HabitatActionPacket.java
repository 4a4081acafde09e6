/*
 * Sends one habitat action as three VarInts: the target entity id, the action code and the cubee
 * instance id. decode reads them back in the same order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Action (ASSIGN / REVOKE / REMOVE) sur l'habitat entityId, pour le cubee instanceId. */
public record HabitatActionPacket(int entityId, int action, int instanceId) implements CustomPacketPayload {
    /**
     * These action codes travel as plain VarInts, and decode passes any integer through unchanged.
     */
    public static final int ASSIGN = 0, REVOKE = 1, REMOVE = 2;

    public static final Type<HabitatActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "habitat_action"));

    /**
     * The fields are written in record order so decode can rebuild the record from its reads
     * positionally.
     */
    public static void encode(RegistryFriendlyByteBuf b, HabitatActionPacket p) {
        b.writeVarInt(p.entityId); b.writeVarInt(p.action); b.writeVarInt(p.instanceId);
    }

    public static HabitatActionPacket decode(RegistryFriendlyByteBuf b) {
        return new HabitatActionPacket(b.readVarInt(), b.readVarInt(), b.readVarInt());
    }

    /**
     * The codec is declared after the methods it refers to, which is valid for method references
     * in a static initializer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HabitatActionPacket> STREAM_CODEC = StreamCodec.of(HabitatActionPacket::encode, HabitatActionPacket::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
