/*
 * Sends a whole dungeon map as one custom payload: a header (id, title, theme, faille flag), then
 * a count-prefixed list of rooms, then a count-prefixed list of points of interest. encode and
 * decode walk the fields in exactly the same order, because the byte stream carries no field tags
 * and any change on one side misaligns every later read. STREAM_CODEC binds the two so the
 * networking layer can call them. none() builds the empty payload with id -1.
 */
package com.dornetor.mod.network;

import com.dornetor.mod.dungeon.DungeonMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Carte d'un donjon : salles (boîte, profondeur, parent, pixels, hauteurs, blocs) et points d'intérêt.
 * id = -1 : aucun donjon (cf. {@link #none()}).
 */
public record DungeonMapPacket(int id, String title, String theme, boolean faille,
                                List<DungeonMap.Room> rooms, List<DungeonMap.Poi> pois) implements CustomPacketPayload {

    /**
     * Namespaced channel id; TYPE wraps it and type() returns it so the payload is routed to the
     * right handler.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "dungeon_map");
    public static final Type<DungeonMapPacket> TYPE = new Type<>(ID);

    public static DungeonMapPacket none() {
        // Empty strings and immutable empty lists, so the encoder writes only a small header plus
        // two zero counts.
        return new DungeonMapPacket(-1, "", "", false, List.of(), List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Strings are written length-prefixed, counts and small numbers as VarInt, and the box as
     * fixed 4-byte ints; decode must mirror this layout field for field.
     */
    public static void encode(RegistryFriendlyByteBuf buf, DungeonMapPacket p) {
        buf.writeVarInt(p.id());
        buf.writeUtf(p.title());
        buf.writeUtf(p.theme());
        buf.writeBoolean(p.faille());
        buf.writeVarInt(p.rooms().size());
        for (DungeonMap.Room r : p.rooms()) {
            buf.writeUtf(r.kind());
            buf.writeUtf(r.title());
            buf.writeVarInt(r.depth());
            // Shifting by one keeps the VarInt non-negative, since a negative VarInt always takes
            // five bytes; for example parent 3 is written as 4 and read back as 4 - 1 = 3.
            buf.writeVarInt(r.parent() + 1); // -1 (aucun) → 0
            // The six box coordinates go min X, Y, Z then max X, Y, Z, which is the order decode
            // feeds them to the BoundingBox constructor.
            buf.writeInt(r.box().minX());
            buf.writeInt(r.box().minY());
            buf.writeInt(r.box().minZ());
            buf.writeInt(r.box().maxX());
            buf.writeInt(r.box().maxY());
            buf.writeInt(r.box().maxZ());
            buf.writeByteArray(r.pixels());
            buf.writeByteArray(r.heights());
            // Pas de blocs → tableau vide, relu comme null.
            buf.writeVarIntArray(r.blocks() == null ? new int[0] : r.blocks());
        }
        buf.writeVarInt(p.pois().size());
        for (DungeonMap.Poi x : p.pois()) {
            buf.writeUtf(x.kind());
            // The position is packed into one long by BlockPos.asLong, and decode reverses it with
            // BlockPos.of.
            buf.writeLong(x.pos().asLong());
        }
    }

    public static DungeonMapPacket decode(RegistryFriendlyByteBuf buf) {
        int id = buf.readVarInt();
        String title = buf.readUtf();
        String theme = buf.readUtf();
        boolean faille = buf.readBoolean();
        int n = buf.readVarInt();
        // The list is sized from the count just read, and the loop reads exactly that many rooms.
        List<DungeonMap.Room> rooms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String k = buf.readUtf();
            String t = buf.readUtf();
            int d = buf.readVarInt();
            // Undoes the shift from encode, so a stored 0 becomes -1 again.
            int parent = buf.readVarInt() - 1;
            BoundingBox bb = new BoundingBox(buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readInt());
            byte[] px = buf.readByteArray();
            byte[] hs = buf.readByteArray();
            int[] bl = buf.readVarIntArray();
            // Every empty block array comes back as null, including one that was sent as an empty
            // array and not as null.
            rooms.add(new DungeonMap.Room(k, t, bb, d, parent, px, hs, bl.length == 0 ? null : bl));
        }
        int m = buf.readVarInt();
        List<DungeonMap.Poi> pois = new ArrayList<>(m);
        // Each point reads its kind first, then its packed position, matching the write order.
        for (int i = 0; i < m; i++) pois.add(new DungeonMap.Poi(buf.readUtf(), BlockPos.of(buf.readLong())));
        return new DungeonMapPacket(id, title, theme, faille, rooms, pois);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonMapPacket> STREAM_CODEC =
            StreamCodec.of(DungeonMapPacket::encode, DungeonMapPacket::decode);
}
