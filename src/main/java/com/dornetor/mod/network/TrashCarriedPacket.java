/*
 * Fieldless payload whose handler discards the stack on the cursor of the player's current
 * container menu. The unit codec writes no bytes and always decodes to one shared instance.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Asks the server to empty the stack carried on the cursor of the open container menu.
 */
public record TrashCarriedPacket() implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "trash_carried");
    public static final Type<TrashCarriedPacket> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, TrashCarriedPacket> STREAM_CODEC =
            StreamCodec.unit(new TrashCarriedPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerPlayer sp) {
        if (sp.containerMenu.getCarried().isEmpty()) return; // nothing carried
        sp.containerMenu.setCarried(ItemStack.EMPTY);
        // broadcastChanges pushes the emptied cursor to the player's client, so its view matches
        // the server's menu.
        sp.containerMenu.broadcastChanges();
    }
}
