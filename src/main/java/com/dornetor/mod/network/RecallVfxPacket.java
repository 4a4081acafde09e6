/*
 * Carries one step of a recall effect: the entity id, a world position, a phase code and a tick
 * value. encode and decode move these fields in the same order. The phase is a plain int compared
 * against the constants below, so any int passes through the codec, not only 0 to 4.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Recall animation for an entity at a point. Phases:
 * <ul>
 *   <li>{@link #CHARGE}</li>
 *   <li>{@link #DEPART}</li>
 *   <li>{@link #ARRIVE}</li>
 *   <li>{@link #CANCEL}</li>
 *   <li>{@link #BIND}</li>
 * </ul>
 */
public record RecallVfxPacket(int entityId, double x, double y, double z, int phase, int ticks)
        implements CustomPacketPayload {

    /**
     * Phase codes are sent as VarInts, so these small non-negative values each take a single byte
     * on the wire.
     */
    public static final int CHARGE = 0;
    public static final int DEPART = 1;
    public static final int ARRIVE = 2;
    public static final int CANCEL = 3;
    public static final int BIND = 4;

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "recall_vfx");
    public static final Type<RecallVfxPacket> TYPE = new Type<>(ID);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(RegistryFriendlyByteBuf buf, RecallVfxPacket p) {
        buf.writeVarInt(p.entityId());
        buf.writeDouble(p.x());
        buf.writeDouble(p.y());
        buf.writeDouble(p.z());
        buf.writeVarInt(p.phase());
        buf.writeVarInt(p.ticks());
    }

    /**
     * Java evaluates the constructor arguments left to right, so these reads line up with the
     * write order in encode.
     */
    public static RecallVfxPacket decode(RegistryFriendlyByteBuf buf) {
        return new RecallVfxPacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readVarInt(), buf.readVarInt());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RecallVfxPacket> STREAM_CODEC =
            StreamCodec.of(RecallVfxPacket::encode, RecallVfxPacket::decode);
}
