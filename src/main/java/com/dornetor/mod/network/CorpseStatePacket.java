/*
 * Reports how much reserve a corpse entity has left, as left out of max, together with a fresh
 * flag. It uses a hand-written four-field codec.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * État d'un cadavre : réserve restante ({@code left}/{@code max}) de l'entité
 * {@code entityId} et drapeau {@code fresh}.
 */
public record CorpseStatePacket(int entityId, int left, int max, boolean fresh) implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "corpse_state");
    public static final Type<CorpseStatePacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, CorpseStatePacket p) {
        // entityId, left and max are VarInts, so they are smallest when non-negative and under
        // 128. Nothing here requires left to be less than or equal to max.
        buf.writeVarInt(p.entityId());
        buf.writeVarInt(p.left());
        buf.writeVarInt(p.max());
        // The flag is written last and read last, so any new field must keep both orders aligned.
        buf.writeBoolean(p.fresh());
    }

    public static CorpseStatePacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, which makes these reads follow the
        // encode order.
        return new CorpseStatePacket(buf.readVarInt(), buf.readVarInt(),
                                     buf.readVarInt(), buf.readBoolean());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CorpseStatePacket> STREAM_CODEC =
        StreamCodec.of(CorpseStatePacket::encode, CorpseStatePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
