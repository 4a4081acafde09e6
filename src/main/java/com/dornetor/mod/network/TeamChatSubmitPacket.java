/*
 * Carries only a message string. Unlike the team chat sync payload, it encodes no sender name, so
 * its body is that single string.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Сообщение, отправленное игроком в чат команды. */
public record TeamChatSubmitPacket(String message) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "team_chat_submit");
    public static final Type<TeamChatSubmitPacket> TYPE = new Type<>(ID);

    /**
     * The string is written with the default 32767-character limit, and decode reads it back with
     * the same limit.
     */
    public static void encode(RegistryFriendlyByteBuf buf, TeamChatSubmitPacket p) {
        buf.writeUtf(p.message());
    }

    public static TeamChatSubmitPacket decode(RegistryFriendlyByteBuf buf) {
        return new TeamChatSubmitPacket(buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TeamChatSubmitPacket> STREAM_CODEC =
            StreamCodec.of(TeamChatSubmitPacket::encode, TeamChatSubmitPacket::decode);

    /**
     * The identifier inside TYPE is what ties this record to its codec on the wire.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
