/*
 * Sends the admin tab a list of dungeon entries as a custom payload. The stream codec writes a
 * VarInt count, then each entry's ten fields in record order. The reader rebuilds entries in that
 * same order, so both lambdas must change together with Entry.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Réponse à {@code __donjons} : la liste des donjons pour l'onglet admin. */
public record AdminDungeonsPacket(List<Entry> dungeons) implements CustomPacketPayload {

    /** {@code demo} porte le drapeau {@code labels} du donjon. */
    public record Entry(int id, String theme, String state, int generation, int rooms,
                        int x, int y, int z, String facing, boolean demo) {}

    public static final Type<AdminDungeonsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "admin_dungeons"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AdminDungeonsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.dungeons().size());
                for (Entry e : p.dungeons()) {
                    buf.writeVarInt(e.id());
                    buf.writeUtf(e.theme());
                    buf.writeUtf(e.state());
                    buf.writeVarInt(e.generation());
                    buf.writeVarInt(e.rooms());
                    // Coordinates use fixed four-byte ints rather than VarInts, so negative values
                    // cost no more; a negative id, generation or room count would take five bytes
                    // as a VarInt.
                    buf.writeInt(e.x());
                    buf.writeInt(e.y());
                    buf.writeInt(e.z());
                    buf.writeUtf(e.facing());
                    buf.writeBoolean(e.demo());
                }
            },
            buf -> {
                int n = buf.readVarInt();
                // Presized from the count read off the wire, so the loop below fills it without
                // growing.
                List<Entry> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates constructor arguments left to right, which keeps these reads
                    // in the writer's field order.
                    list.add(new Entry(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readVarInt(),
                            buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readUtf(),
                            buf.readBoolean()));
                }
                return new AdminDungeonsPacket(list);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
