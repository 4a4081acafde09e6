/*
 * Publishes an NPC through StoryApi, reloads the catalogue and waits for it. It then runs /maitre
 * entrainement twice from a known spot before /maitre retour. The player must end up in the
 * overworld at that spot's x and z, so the second training keeps the first return point.
 */
package com.dornetor.mod.story.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** /maitre entrainement sends the player to the castle courtyard; /maitre retour brings it back. */
class MaitreEntrainementTest {
    private final Start s = Booted.get();

    @Test
    void aSecondTrainingStillReturnsWhereThePlayerStoodBefore() throws Exception {
        s.input("tick 35");
        StoryServer story = StoryServer.get();
        assertTrue(StoryApi.putDoc("npcs", "npc_maitre", "{\"id\":\"npc_maitre\",\"name\":\"Hugo\",\"server\":\""
                + story.serverId() + "\",\"position\":{\"x\":-1320.5,\"y\":64,\"z\":3.5}}"));
        s.input("/pnj recharger");
        StoryServerTest.await(s, () -> story.catalog().npc("npc_maitre") != null);
        // This spot, x 3.5 and z 3.5, is what the final asserts compare against.
        s.input("/tp Dev 3.5 64 3.5");
        s.input("/maitre entrainement Dev npc_maitre");
        s.input("/maitre entrainement Dev npc_maitre");
        s.input("/maitre retour Dev");
        assertEquals(Level.OVERWORLD, s.player.level().dimension());
        assertEquals(3.5, s.player.getX());
        assertEquals(3.5, s.player.getZ());
    }
}
