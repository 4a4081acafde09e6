/*
 * Carries one int tab index, written as a varint, so each of the two named values takes a single
 * byte. decode reads the number back without comparing it to TAB_FRIENDS or TAB_TEAM, so any other
 * value reaches the receiver unchanged.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Запрос на открытие социального экрана.
 * tab = TAB_FRIENDS или TAB_TEAM.
 */
public record OpenSocialScreenPacket(int tab) implements CustomPacketPayload {

    /**
     * These two constants are the only tab values named here; the record itself accepts any int.
     */
    public static final int TAB_FRIENDS = 0;
    public static final int TAB_TEAM    = 1;

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "open_social_screen");
    public static final Type<OpenSocialScreenPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, OpenSocialScreenPacket p) {
        buf.writeVarInt(p.tab());
    }

    public static OpenSocialScreenPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenSocialScreenPacket(buf.readVarInt());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSocialScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
