/*
 * Carries the full state of a habitat panel: a header of ids, names, ownership flag and capacity
 * numbers, then a count-prefixed list of slots and a count-prefixed list of candidates. The nested
 * Slot and Candidate records hold the per-entry fields. Candidate adds only the equipped flag.
 * encode and decode walk the header, the slots and the candidates in the same order.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * État du panneau d'habitat — habitants (slots), cubees éligibles (candidats), capacité.
 */
public record HabitatScreenPacket(int entityId, String design, String ownerName, boolean mine,
                                   int used, int max, int maxInhabitants, List<Slot> slots, List<Candidate> candidates)
        implements CustomPacketPayload {

    /**
     * One occupied entry: instance id, cubee id and rarity, written in that order.
     */
    public record Slot(int instanceId, String cubeeId, String rarity) {}
    /**
     * Same three fields as Slot, plus the equipped flag written last.
     */
    public record Candidate(int instanceId, String cubeeId, String rarity, boolean equipped) {}

    public static final Type<HabitatScreenPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "habitat_screen"));

    /**
     * Each list is prefixed by its size so decode knows how many entries to read.
     */
    public static void encode(RegistryFriendlyByteBuf b, HabitatScreenPacket p) {
        b.writeVarInt(p.entityId); b.writeUtf(p.design); b.writeUtf(p.ownerName); b.writeBoolean(p.mine);
        b.writeVarInt(p.used); b.writeVarInt(p.max); b.writeVarInt(p.maxInhabitants);
        b.writeVarInt(p.slots.size());
        for (Slot s : p.slots) { b.writeVarInt(s.instanceId); b.writeUtf(s.cubeeId); b.writeUtf(s.rarity); }
        b.writeVarInt(p.candidates.size());
        for (Candidate c : p.candidates) { b.writeVarInt(c.instanceId); b.writeUtf(c.cubeeId); b.writeUtf(c.rarity); b.writeBoolean(c.equipped); }
    }

    public static HabitatScreenPacket decode(RegistryFriendlyByteBuf b) {
        // The header is read in the exact order encode wrote it: id, design, owner, mine, then
        // used, max and maxInhabitants.
        int id = b.readVarInt(); String design = b.readUtf(); String owner = b.readUtf(); boolean mine = b.readBoolean();
        int used = b.readVarInt(), max = b.readVarInt(), maxInh = b.readVarInt();
        List<Slot> slots = new ArrayList<>();
        // The loop counts down from the count read first, so a count of 0 reads nothing and a
        // count of 2 reads two (VarInt, string, string) triples.
        for (int i = b.readVarInt(); i > 0; i--) slots.add(new Slot(b.readVarInt(), b.readUtf(), b.readUtf()));
        List<Candidate> cands = new ArrayList<>();
        // Candidates are read only after all slots, and each one reads its boolean last to match
        // encode.
        for (int i = b.readVarInt(); i > 0; i--) cands.add(new Candidate(b.readVarInt(), b.readUtf(), b.readUtf(), b.readBoolean()));
        return new HabitatScreenPacket(id, design, owner, mine, used, max, maxInh, slots, cands);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, HabitatScreenPacket> STREAM_CODEC = StreamCodec.of(HabitatScreenPacket::encode, HabitatScreenPacket::decode);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
