/*
 * Carries a sender name and a message text, written and read as two strings in that order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Сообщение чата команды с именем отправителя. */
public record TeamChatPacket(String senderName, String message) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "team_chat_sync");
    public static final Type<TeamChatPacket> TYPE = new Type<>(ID);

    /**
     * Both strings use the default 32767-character limit on each side, so a longer message cannot
     * be encoded.
     */
    public static void encode(RegistryFriendlyByteBuf buf, TeamChatPacket p) {
        buf.writeUtf(p.senderName());
        buf.writeUtf(p.message());
    }

    public static TeamChatPacket decode(RegistryFriendlyByteBuf buf) {
        return new TeamChatPacket(buf.readUtf(), buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TeamChatPacket> STREAM_CODEC =
            StreamCodec.of(TeamChatPacket::encode, TeamChatPacket::decode);

    /**
     * TYPE holds the identifier the networking layer matches against to select this codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
