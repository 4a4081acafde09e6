/*
 * Each payload is encoded into a new registry-aware buffer and decoded from that same buffer, and
 * the result must equal the original. The shared helper also requires the buffer to be empty after
 * decoding, so the reader must stop exactly where the writer stopped. The cases include empty
 * lists, a non-ASCII name, a 64-character name and the int extremes. A separate test checks that
 * MapOthersPacket yields no more than 512 entries.
 */
package com.dornetor.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadCodecsTest {
    /**
     * Encodes and decodes through a single buffer. Decoding moves the reader index forward, so
     * zero readable bytes afterwards means the writer and the reader agree on every field's
     * length.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "the reader must consume exactly what the writer wrote");
        return back;
    }

    @Test
    void listPayloadsWithUuidsComeBackUnchanged() {
        // The second member has zeros, an empty string, an accented name and values of a million
        // in each sign, so a field written in a narrower or differently signed form breaks the
        // equality.
        PartyStatsPacket party = new PartyStatsPacket(List.of(
                new PartyStatsPacket.Member(UUID.randomUUID(), "Dev", 17.5f, 20f, 42.25, 100, "mage", 1.5, 64, -3.25, 90f),
                new PartyStatsPacket.Member(UUID.randomUUID(), "Élise", 0f, 40f, 0, 0, "", -1e6, -64, 1e6, -179.5f)));
        assertEquals(party, roundTrip(PartyStatsPacket.STREAM_CODEC, party));
        // An empty list has to come back as an equal empty payload.
        assertEquals(new PartyStatsPacket(List.of()), roundTrip(PartyStatsPacket.STREAM_CODEC, new PartyStatsPacket(List.of())));

        // MAX_VALUE and MIN_VALUE in the second entry catch an int field that is written in fewer
        // bits than it holds.
        AdminDungeonsPacket dungeons = new AdminDungeonsPacket(List.of(
                new AdminDungeonsPacket.Entry(1, "crypt", "actif", 3, 14, -120, -20, 5000, "north", true),
                new AdminDungeonsPacket.Entry(300, "mine", "vide", 0, 0, Integer.MAX_VALUE, 320, Integer.MIN_VALUE, "east", false)));
        assertEquals(dungeons, roundTrip(AdminDungeonsPacket.STREAM_CODEC, dungeons));

        MapOthersPacket others = new MapOthersPacket(List.of(
                new MapOthersPacket.Other(UUID.randomUUID(), "x".repeat(64), 127, 10.5, 70, -8, 45f),
                new MapOthersPacket.Other(UUID.randomUUID(), "Dev", 0, 0, 0, 0, 0f)));
        assertEquals(others, roundTrip(MapOthersPacket.STREAM_CODEC, others));
    }

    /**
     * 600 entries are written. Either the writer or the reader may drop the surplus. The test only
     * asks that the first 512 come back in order and that the buffer is drained.
     */
    @Test
    void mapOthersReadsAtMost512Entries() {
        List<MapOthersPacket.Other> many = new ArrayList<>();
        // new UUID(0, i) and the name "p" + i make every entry distinct, so comparing with
        // subList(0, 512) catches both reordering and a dropped head.
        for (int i = 0; i < 600; i++) many.add(new MapOthersPacket.Other(new UUID(0, i), "p" + i, 1, i, 0, 0, 0f));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        MapOthersPacket.STREAM_CODEC.encode(buf, new MapOthersPacket(many));
        MapOthersPacket back = MapOthersPacket.STREAM_CODEC.decode(buf);
        assertEquals(512, back.others().size());
        assertEquals(0, buf.readableBytes());
        assertEquals(many.subList(0, 512), back.others());
    }
}
