/*
 * Sends one slot number and its cooldown in ticks, both as VarInts, in the order slot then
 * cooldown. decode mirrors that order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Кулдаун одного слота в тиках. */
public record SpellSlotCooldownPacket(int slot, int cooldownTicks) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spell_slot_cooldown");
    public static final Type<SpellSlotCooldownPacket> TYPE = new Type<>(ID);

    /**
     * A 20-tick cooldown costs one byte and 200 ticks costs two, since values of 128 and above
     * need a second VarInt byte.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SpellSlotCooldownPacket p) {
        buf.writeVarInt(p.slot());
        buf.writeVarInt(p.cooldownTicks());
    }

    public static SpellSlotCooldownPacket decode(RegistryFriendlyByteBuf buf) {
        return new SpellSlotCooldownPacket(buf.readVarInt(), buf.readVarInt());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellSlotCooldownPacket> STREAM_CODEC =
            StreamCodec.of(SpellSlotCooldownPacket::encode, SpellSlotCooldownPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
