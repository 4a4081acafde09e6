/*
 * Sends one player's satiety state and the result of their last feeding to that player's own
 * client. encode and decode move the seven fields in the same order: floats for the rates and the
 * percentage, VarInts for the cooldowns and seconds, and a string for the fed kind.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Syncs a player's satiety, heal rate and meal cooldown to their client, along with the
 * feeding feedback: {@code fedKind}, {@code fedPct} and {@code fedSecs}.
 */
public record SatietyPacket(float sat, float healRate, int mealCooldown, int mealCooldownMax,
                            String fedKind, float fedPct, int fedSecs)
        implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "satiety");
    public static final Type<SatietyPacket> TYPE = new Type<>(ID);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(RegistryFriendlyByteBuf buf, SatietyPacket p) {
        buf.writeFloat(p.sat());
        buf.writeFloat(p.healRate());
        buf.writeVarInt(p.mealCooldown());
        buf.writeVarInt(p.mealCooldownMax());
        // fedKind must be non-null, because writeUtf cannot encode a null string.
        buf.writeUtf(p.fedKind());
        buf.writeFloat(p.fedPct());
        buf.writeVarInt(p.fedSecs());
    }

    /**
     * Argument order mirrors encode exactly. Swapping two reads of the same type would still
     * decode without error but would mix up the values.
     */
    public static SatietyPacket decode(RegistryFriendlyByteBuf buf) {
        return new SatietyPacket(buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                buf.readUtf(), buf.readFloat(), buf.readVarInt());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SatietyPacket> STREAM_CODEC =
            StreamCodec.of(SatietyPacket::encode, SatietyPacket::decode);
}
