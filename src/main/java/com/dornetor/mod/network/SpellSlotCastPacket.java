/*
 * Carries a single slot number, so the whole payload body is one VarInt, written by encode and
 * read by decode.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Каст спелла по номеру слота. */
public record SpellSlotCastPacket(int slot) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spell_slot_cast");
    public static final Type<SpellSlotCastPacket> TYPE = new Type<>(ID);

    /**
     * A VarInt spends 7 bits per byte, so slots 0 to 127 fit in one byte, while a negative slot
     * takes the full five bytes.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SpellSlotCastPacket p) {
        buf.writeVarInt(p.slot());
    }

    public static SpellSlotCastPacket decode(RegistryFriendlyByteBuf buf) {
        return new SpellSlotCastPacket(buf.readVarInt());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellSlotCastPacket> STREAM_CODEC =
            StreamCodec.of(SpellSlotCastPacket::encode, SpellSlotCastPacket::decode);

    /**
     * The returned TYPE carries the identifier the networking layer uses to pick this record's
     * codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
