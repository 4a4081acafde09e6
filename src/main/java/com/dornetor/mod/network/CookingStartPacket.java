/*
 * Requests a given number of cookings of a named recipe at a block position. It is serialized as
 * the position, then the recipe name, then the count.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Demande de {@code count} cuissons de {@code recipe} (64 caractères max)
 * sur le bloc en {@code pos}.
 */
public record CookingStartPacket(BlockPos pos, String recipe, int count) implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cooking_start");
    public static final Type<CookingStartPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, CookingStartPacket p) {
        buf.writeBlockPos(p.pos());
        // The recipe name is limited to 64 characters on both ends. A longer name fails on write,
        // and a longer incoming name is rejected on read.
        buf.writeUtf(p.recipe(), 64);
        // count travels as a VarInt: one byte for 0 to 127, and five bytes for negative values.
        buf.writeVarInt(p.count());
    }

    public static CookingStartPacket decode(RegistryFriendlyByteBuf buf) {
        // The reads follow the write order of position, name and count, because arguments are
        // evaluated left to right.
        return new CookingStartPacket(buf.readBlockPos(), buf.readUtf(64), buf.readVarInt());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CookingStartPacket> STREAM_CODEC =
        StreamCodec.of(CookingStartPacket::encode, CookingStartPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
