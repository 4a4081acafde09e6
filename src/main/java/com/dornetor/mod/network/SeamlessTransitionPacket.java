/*
 * Defines a signal payload with no fields under "foxdeathmod:seamless_transition", using a unit
 * codec instead of encode and decode methods.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SeamlessTransitionPacket() implements CustomPacketPayload {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "seamless_transition");
    public static final Type<SeamlessTransitionPacket> TYPE = new Type<>(ID);

    /**
     * StreamCodec.unit writes no bytes, and decoding always returns this single shared instance,
     * which works because the record holds no state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeamlessTransitionPacket> STREAM_CODEC =
            StreamCodec.unit(new SeamlessTransitionPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
