/*
 * Pairs a slot number with a spell id string, writing the slot as a VarInt before the id. decode
 * must read them in that same order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Назначение спелла в слот. */
public record SpellSlotAssignPacket(int slot, String spellId) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spell_slot_assign");
    public static final Type<SpellSlotAssignPacket> TYPE = new Type<>(ID);

    /**
     * Nothing here checks the range, so any int slot and any spell id travel unchanged. A slot of
     * 5 takes one VarInt byte.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SpellSlotAssignPacket p) {
        buf.writeVarInt(p.slot());
        buf.writeUtf(p.spellId());
    }

    public static SpellSlotAssignPacket decode(RegistryFriendlyByteBuf buf) {
        return new SpellSlotAssignPacket(buf.readVarInt(), buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellSlotAssignPacket> STREAM_CODEC =
            StreamCodec.of(SpellSlotAssignPacket::encode, SpellSlotAssignPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
