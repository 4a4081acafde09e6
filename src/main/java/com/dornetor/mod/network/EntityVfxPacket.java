/*
 * Describes a visual effect that follows an entity: the entity id, a vertical offset, a model id,
 * an animation name, a loop flag and a maximum age in ticks. These six fields are written and read
 * in the order the record declares them.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EntityVfxPacket(int followEntityId, float followYOffset,
                              String modelId, String animName, boolean loop, int maxAgeTicks) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "entity_vfx");
    public static final Type<EntityVfxPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, EntityVfxPacket p) {
        buf.writeVarInt(p.followEntityId());
        // The offset is written as a fixed four-byte float, while the entity id and age use
        // VarInts.
        buf.writeFloat(p.followYOffset());
        buf.writeUtf(p.modelId());
        buf.writeUtf(p.animName());
        buf.writeBoolean(p.loop());
        buf.writeVarInt(p.maxAgeTicks());
    }
    public static EntityVfxPacket decode(RegistryFriendlyByteBuf buf) {
        // The arguments are evaluated left to right, so the reads must stay in encode's order
        // (int, float, string, string, boolean, int); swapping the two readUtf calls would
        // exchange modelId and animName without any error.
        return new EntityVfxPacket(buf.readVarInt(), buf.readFloat(), buf.readUtf(), buf.readUtf(),
                buf.readBoolean(), buf.readVarInt());
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, EntityVfxPacket> STREAM_CODEC = StreamCodec.of(EntityVfxPacket::encode, EntityVfxPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
