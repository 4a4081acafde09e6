/*
 * Carries one boolean mute flag, which encode writes as a single byte and decode reads back, so
 * the body is exactly one byte. STREAM_CODEC forwards to these methods, and type() returns the
 * TYPE built from the "foxdeathmod:mic_mute_report" id.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Клиент → сервер: игрок заглушил/включил микрофон.
 */
public record MicMuteReportPacket(boolean muted) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "mic_mute_report");
    public static final Type<MicMuteReportPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf b, MicMuteReportPacket p) {
        // The flag is the only field; unlike MicMuteSyncPacket, this payload names no player.
        b.writeBoolean(p.muted());
    }
    public static MicMuteReportPacket decode(RegistryFriendlyByteBuf b) {
        return new MicMuteReportPacket(b.readBoolean());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MicMuteReportPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
