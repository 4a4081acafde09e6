/*
 * Describes one natural-disaster zone: an id, a short kind name, a centre in double coordinates,
 * and the zone's radius, timing, seed and shape values. encode and decode are written by hand with
 * a fixed field order.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Une zone de catastrophe naturelle : type ({@code kind}, 32 caractères max),
 * centre, rayon, durée, âge, graine, deux composantes {@code hx}/{@code hz}
 * et une puissance.
 */
public record CatastrophePacket(
    int id,
    String kind,
    double x, double y, double z,
    float radius,
    int duration,
    int age,
    long seed,
    float hx, float hz,
    float power
) implements CustomPacketPayload {

    public static final Type<CatastrophePacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "catastrophe"));

    public static void encode(RegistryFriendlyByteBuf buf, CatastrophePacket p) {
        buf.writeVarInt(p.id());
        // kind is bounded to 32 characters, and writing a longer name fails instead of truncating.
        buf.writeUtf(p.kind(), 32);
        // The centre keeps full double precision, unlike the radius, hx, hz and power, which are
        // floats.
        buf.writeDouble(p.x());
        buf.writeDouble(p.y());
        buf.writeDouble(p.z());
        buf.writeFloat(p.radius());
        buf.writeVarInt(p.duration());
        // duration and age are VarInts, so they are compact when small and non-negative. A
        // negative value still round-trips but takes five bytes.
        buf.writeVarInt(p.age());
        // The seed is written as a fixed eight-byte long, so any 64-bit value survives unchanged.
        buf.writeLong(p.seed());
        buf.writeFloat(p.hx());
        buf.writeFloat(p.hz());
        buf.writeFloat(p.power());
    }

    public static CatastrophePacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, and that is what keeps these reads
        // in the same order as encode.
        return new CatastrophePacket(
            buf.readVarInt(),
            buf.readUtf(32),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readFloat(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readLong(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readFloat()
        );
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CatastrophePacket> STREAM_CODEC =
        StreamCodec.of(CatastrophePacket::encode, CatastrophePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
