/*
 * Describes one arcane visual effect. It holds an int kind taken from the constants below, a
 * target entity id, a duration and a variable-length list of effect parameters. The codec is
 * written by hand so that the entity sentinel and the array length can be framed explicitly.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Effet d'arcanes : {@code kind} est l'une des constantes ci-dessous,
 * {@code entity} l'entité concernée (-1 = aucune), {@code duration} la durée
 * et {@code data} les paramètres propres à l'effet.
 */
public record ArcanesPacket(int kind, int entity, int duration, double[] data) implements CustomPacketPayload {

    /**
     * These kinds are positional ids on the wire, so the sender and receiver must use the same
     * numbering.
     */
    public static final int AUBE = 0;
    public static final int SINGULARITE = 1;
    public static final int ASTRE = 2;
    public static final int ARC = 3;
    public static final int EGIDE = 4;
    public static final int RIPPLE = 5;

    public static final int HUD = 6;

    public static final int GOUFFRE = 7;

    public static final int GUEULE = 8;

    public static final int BULLE = 9;

    public static final int RONCES = 10;

    public static final int GIVRE = 11;

    public static final int TRANCHE = 12;

    public static final Type<ArcanesPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "arcanes"));

    /**
     * Codec à la main : {@code entity} est décalé de 1 pour que -1 passe en VarInt,
     * {@code data} voyage en float et est borné à 256 valeurs au décodage.
     */
    public static void encode(RegistryFriendlyByteBuf buf, ArcanesPacket p) {
        buf.writeVarInt(p.kind());
        // Shifting by one sends -1 as 0, which is a single VarInt byte instead of the five bytes a
        // negative VarInt takes.
        buf.writeVarInt(p.entity() + 1);
        buf.writeVarInt(p.duration());
        buf.writeVarInt(p.data().length);
        // Values are narrowed to float, so 0.1 comes back as 0.10000000149011612 after decoding.
        for (double d : p.data()) buf.writeFloat((float) d);
    }

    public static ArcanesPacket decode(RegistryFriendlyByteBuf buf) {
        int kind = buf.readVarInt();
        int entity = buf.readVarInt() - 1;
        int duration = buf.readVarInt();
        // The declared count is capped at 256 before the array is allocated, so at most 256 floats
        // are read.
        int n = Math.min(256, buf.readVarInt());
        double[] d = new double[n];
        for (int i = 0; i < n; i++) d[i] = buf.readFloat();
        return new ArcanesPacket(kind, entity, duration, d);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ArcanesPacket> STREAM_CODEC =
        StreamCodec.of(ArcanesPacket::encode, ArcanesPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
