/*
 * Network payload that carries the player's pick in a dialogue: the current node id and the chosen
 * option id. encode writes both strings with writeUtf, nodeId first, and decode reads them back in
 * that same order. STREAM_CODEC wraps the two methods so the payload can be registered under TYPE.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DialogueChoicePacket(
        String nodeId,
        String choiceId
) implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "dialogue_choice");

    public static final Type<DialogueChoicePacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf,
                              DialogueChoicePacket packet) {
        buf.writeUtf(packet.nodeId());
        buf.writeUtf(packet.choiceId());
    }

    public static DialogueChoicePacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the first readUtf fills nodeId
        // and the second fills choiceId, matching the write order in encode.
        return new DialogueChoicePacket(buf.readUtf(), buf.readUtf());
    }

    public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, DialogueChoicePacket>
            STREAM_CODEC = net.minecraft.network.codec.StreamCodec.of(
            (buf, packet) -> DialogueChoicePacket.encode(buf, packet),
            buf -> DialogueChoicePacket.decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
