/*
 * Tells the client to show, hide or update a boss bar at the top of the screen, with a name, a
 * fill fraction and a style.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Barre de boss affichée en haut d'écran.
 *
 * @param name     nom du boss (64 caractères max)
 * @param progress 0.0 = vide, 1.0 = pleine
 * @param show     true = visible, false = masquée
 * @param style    style visuel de la barre (0 par défaut)
 */
public record BossBarPacket(String name, float progress, boolean show, int style)
    implements CustomPacketPayload {

    public static final Type<BossBarPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "boss_bar"));

    /**
     * Fields travel in declaration order. The name is limited to 64 characters on both write and
     * read, so a longer name makes encoding fail rather than being truncated. progress is sent as
     * given, and the codec does not clamp it to 0..1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BossBarPacket> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> { buf.writeUtf(p.name(), 64); buf.writeFloat(p.progress()); buf.writeBoolean(p.show()); buf.writeVarInt(p.style()); },
        buf -> new BossBarPacket(buf.readUtf(64), buf.readFloat(), buf.readBoolean(), buf.readVarInt())
    );

    /** Constructeur sans style (style 0). */
    public BossBarPacket(String name, float progress, boolean show) { this(name, progress, show, 0); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
