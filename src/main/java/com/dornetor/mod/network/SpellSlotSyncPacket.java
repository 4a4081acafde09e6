/*
 * Sends a whole array of slot spell ids as a VarInt length followed by one string per slot. The
 * array size, empty slots included, survives the trip.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Полная синхронизация слотов спеллов; пустой слот (null) передаётся как "". */
public record SpellSlotSyncPacket(String[] spellIds) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spell_slot_sync");
    public static final Type<SpellSlotSyncPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, SpellSlotSyncPacket p) {
        buf.writeVarInt(p.spellIds().length);
        // Null maps to "" on the way out, but decode never turns "" back into null. So {"x", null}
        // arrives as {"x", ""}, and receivers see an empty slot as an empty string.
        for (String id : p.spellIds()) buf.writeUtf(id == null ? "" : id);
    }

    public static SpellSlotSyncPacket decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) ids[i] = buf.readUtf();
        return new SpellSlotSyncPacket(ids);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellSlotSyncPacket> STREAM_CODEC =
            StreamCodec.of(SpellSlotSyncPacket::encode, SpellSlotSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
