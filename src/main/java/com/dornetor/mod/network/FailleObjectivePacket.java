/*
 * Sends the current faille objective: an active flag, title, step text, key counters, a banner
 * flag and lives. Both strings are length-capped, at 96 and 160 characters, and encode and decode
 * must use the same caps. none() gives an inactive payload with empty text and zero counters.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Objectif courant de la Faille : titre, étape, clés trouvées / requises, vies.
 * active=false : aucun objectif (cf. {@link #none()}).
 */
public record FailleObjectivePacket(boolean active, String title, String step,
                                    int keysNeeded, int keysFound, boolean banner, int lives) implements CustomPacketPayload {

    public static final Type<FailleObjectivePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "faille_objective"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FailleObjectivePacket> STREAM_CODEC = StreamCodec.of(FailleObjectivePacket::encode, FailleObjectivePacket::decode);

    /**
     * Inactive marker: false flags, empty strings and zeros in every number.
     */
    public static FailleObjectivePacket none() { return new FailleObjectivePacket(false, "", "", 0, 0, false, 0); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static FailleObjectivePacket decode(RegistryFriendlyByteBuf buf) {
        // The reads go straight into the constructor positionally, so the write order in encode
        // must match the record's component order. A string longer than its cap makes the read
        // fail.
        return new FailleObjectivePacket(buf.readBoolean(), buf.readUtf(96), buf.readUtf(160),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt());
    }
    /**
     * writeUtf with a maximum rejects longer strings, so an over-long title or step fails when
     * sending rather than being cut short.
     */
    private static void encode(RegistryFriendlyByteBuf buf, FailleObjectivePacket p) {
        buf.writeBoolean(p.active());
        buf.writeUtf(p.title(), 96);
        buf.writeUtf(p.step(), 160);
        // keysNeeded goes before keysFound, the same order as the record components that decode
        // fills positionally.
        buf.writeVarInt(p.keysNeeded());
        buf.writeVarInt(p.keysFound());
        buf.writeBoolean(p.banner());
        buf.writeVarInt(p.lives());
    }
}
