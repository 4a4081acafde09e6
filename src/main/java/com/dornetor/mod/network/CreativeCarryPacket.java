/*
 * Lets a creative-mode client place any item stack on its cursor. The stack travels through the
 * optional stack codec, and handle copies it, clamps its count and installs it as the carried
 * item.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Client → Serveur (mode créatif uniquement) : place la pile reçue sur le curseur
 * du joueur, bornée à la taille de pile maximale.
 */
public record CreativeCarryPacket(ItemStack stack) implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "creative_carry");
    public static final Type<CreativeCarryPacket> TYPE = new Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, CreativeCarryPacket> STREAM_CODEC =
        StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC, CreativeCarryPacket::stack,
            CreativeCarryPacket::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ServerPlayer sp, CreativeCarryPacket p) {
        // Players who are not in creative mode are ignored, and no reply is sent.
        if (!sp.isCreative()) return;
        // Working on a copy leaves the decoded packet's stack untouched when the count is changed.
        ItemStack s = p.stack().copy();
        // For example, a stack of 100 torches with a maximum of 64 is cut to 64. An empty stack
        // passes through unchanged.
        if (s.getCount() > s.getMaxStackSize()) s.setCount(s.getMaxStackSize());
        sp.containerMenu.setCarried(s);
        // broadcastChanges pushes the new carried stack back to the client, so that both sides
        // agree.
        sp.containerMenu.broadcastChanges();
    }
}
