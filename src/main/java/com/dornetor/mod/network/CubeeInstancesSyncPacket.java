/*
 * Syncs a list of instance records, each with an integer id, two strings and a map from stat names
 * to integer values. The wire layout is a list count, then for each entry its id, cubeeId, rarity,
 * a stat count and that many name/value pairs. The decode method walks this layout with two nested
 * loops that mirror those in encode.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CubeeInstancesSyncPacket(List<Entry> instances) implements CustomPacketPayload {
    /**
     * One synced instance; stats preserves whatever order the sender's map iterates in.
     */
    public record Entry(int id, String cubeeId, String rarity, Map<String, Integer> stats) {}
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_instances_sync");
    public static final Type<CubeeInstancesSyncPacket> TYPE = new Type<>(ID);
    public static void encode(RegistryFriendlyByteBuf buf, CubeeInstancesSyncPacket p) {
        // The count prefix tells decode how many entries to read, since the stream carries no end
        // marker.
        buf.writeVarInt(p.instances().size());
        for (Entry e : p.instances()) {
            buf.writeVarInt(e.id()); buf.writeUtf(e.cubeeId()); buf.writeUtf(e.rarity());
            // Each entry writes its own stat count first, so {str=5, agi=3} goes out as 2, "str",
            // 5, "agi", 3.
            buf.writeVarInt(e.stats().size());
            for (Map.Entry<String, Integer> stat : e.stats().entrySet()) {
                buf.writeUtf(stat.getKey()); buf.writeVarInt(stat.getValue());
            }
        }
    }
    public static CubeeInstancesSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // n comes straight from the buffer and is also used to pre-size the list.
        int n = buf.readVarInt(); List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = buf.readVarInt(); String cubeeId = buf.readUtf(); String rarity = buf.readUtf();
            // LinkedHashMap keeps the stats in the order they arrived, which is the sender's
            // iteration order.
            int statCount = buf.readVarInt(); Map<String, Integer> stats = new LinkedHashMap<>();
            // The key is read before the value because arguments evaluate left to right. A name
            // that appears twice keeps only the later value.
            for (int s = 0; s < statCount; s++) stats.put(buf.readUtf(), buf.readVarInt());
            list.add(new Entry(id, cubeeId, rarity, stats));
        }
        return new CubeeInstancesSyncPacket(list);
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeeInstancesSyncPacket> STREAM_CODEC =
            StreamCodec.of(CubeeInstancesSyncPacket::encode, CubeeInstancesSyncPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
