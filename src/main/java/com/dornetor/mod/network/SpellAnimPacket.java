/*
 * Carries a caster's UUID and a phase string, encoded in that order. decode reads the same two
 * fields back in the same order, and STREAM_CODEC wires both directions.
 */
package com.dornetor.mod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Анимация каста спелла: кастер и фаза.
 */
public record SpellAnimPacket(UUID casterId, String phase) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spell_anim");
    public static final Type<SpellAnimPacket> TYPE = new Type<>(ID);

    /**
     * writeUUID stores the id as two longs, so the caster always costs 16 bytes. The phase string
     * is written as is, with no check of its value here.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SpellAnimPacket p) {
        buf.writeUUID(p.casterId());
        buf.writeUtf(p.phase());
    }

    public static SpellAnimPacket decode(RegistryFriendlyByteBuf buf) {
        return new SpellAnimPacket(buf.readUUID(), buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellAnimPacket> STREAM_CODEC =
            StreamCodec.of(SpellAnimPacket::encode, SpellAnimPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
