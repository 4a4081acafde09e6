/*
 * Pure signal payload: it has no fields, so its arrival is the whole message.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Signal for the portal flash effect; carries no data. */
public record PortalFlashPacket() implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "portal_flash");
    public static final Type<PortalFlashPacket> TYPE = new Type<>(ID);
    /**
     * The unit codec writes no bytes, and every decode yields this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalFlashPacket> STREAM_CODEC =
            StreamCodec.unit(new PortalFlashPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
