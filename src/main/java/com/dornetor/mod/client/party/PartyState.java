package com.dornetor.mod.client.party;

import com.dornetor.mod.network.PartyStatsPacket;
import com.dornetor.mod.overlay.OverlayBridgeServer;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * État client du party frame — alimenté serveur via {@link PartyStatsPacket}.
 * Lu par {@link PartyHud} (rendu local) ; poussé en plus à l'overlay via
 * {@link OverlayBridgeServer#broadcastPartyStats}.
 */
public final class PartyState {

    private static volatile List<PartyStatsPacket.Member> members = Collections.emptyList();

    private PartyState() {}

    public static void sync(List<PartyStatsPacket.Member> newMembers) {
        // The list is replaced, never mutated, so a render reading get() sees one consistent
        // snapshot.
        members = newMembers;
        // The field is re-read after the write, so the overlay gets the list just stored.
        OverlayBridgeServer.broadcastPartyStats(members);
    }

    public static List<PartyStatsPacket.Member> get() { return members; }

    /**
     * Returns null when the UUID is not in the party.
     */
    public static PartyStatsPacket.Member find(UUID uuid) {
        for (PartyStatsPacket.Member m : members) {
            if (m.uuid().equals(uuid)) return m;
        }
        return null;
    }
}
