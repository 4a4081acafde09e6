/*
 * Carries one PNG tile of a dungeon, keyed by a string and a (u, v) grid position. decode reads
 * the fields back in the same order encode writes them.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tuile PNG d'un donjon, identifiée par sa clé et sa position (u, v). */
public record DungeonTilePacket(String key, int u, int v, byte[] png) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "dungeon_tile");
    public static final Type<DungeonTilePacket> TYPE = new Type<>(ID);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The key is written first, then u and v as VarInts, then the PNG as a length-prefixed byte
     * array. A negative u or v still works but takes five bytes.
     */
    public static void encode(RegistryFriendlyByteBuf buf, DungeonTilePacket p) {
        buf.writeUtf(p.key());
        buf.writeVarInt(p.u());
        buf.writeVarInt(p.v());
        buf.writeByteArray(p.png());
    }

    // Taille du PNG bornée à 4 Mio au décodage.
    public static DungeonTilePacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the reads run in the order they were
        // written; the cap is 4 * 1024 * 1024 = 4,194,304 bytes.
        return new DungeonTilePacket(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readByteArray(4 * 1024 * 1024));
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonTilePacket> STREAM_CODEC =
            StreamCodec.of(DungeonTilePacket::encode, DungeonTilePacket::decode);
}
