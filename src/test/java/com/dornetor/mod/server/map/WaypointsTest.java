/*
 * A waypoint sent from the map must reach the client state. It must be cleared, with an action-bar
 * notice, once the player walks near it.
 */
package com.dornetor.mod.server.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.map.ClientWaypointState;
import com.dornetor.mod.network.WaypointSetPacket;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** A waypoint put from the map comes back to the client, and goes once the player reaches it. */
class WaypointsTest {
    @Test
    void aWaypointSetFromTheMapIsClearedWhenReached() {
        Start s = Booted.get();
        s.player.teleportTo(-200.5, 64, -1150.5);
        // The waypoint is placed 10 blocks along x from the player, at the same z.
        PacketDistributor.sendToServer(new WaypointSetPacket(true, -190.5, -1150.5));
        s.input("tick");
        assertTrue(ClientWaypointState.isSet());
        assertEquals(-190.5, ClientWaypointState.x());
        assertEquals("jeu", ClientWaypointState.from());
        // Output from the walk and from the ten ticks after it is gathered, because the notice may
        // appear during either.
        List<String> shown = new ArrayList<>(s.input("walk 8 0 0"));
        shown.addAll(s.input("tick 10"));
        assertTrue(shown.contains("[action bar] §bWaypoint atteint"), shown.toString());
        assertFalse(ClientWaypointState.isSet());
    }
}
