/*
 * Checks the /monde command from the admin's chat: the world list, a trip to tier 1, an unknown
 * world name, the return to the hub's arrival point, and the boardwalk and islet laid by hand.
 * Each test begins after 35 ticks with no screen open and ends with /monde aller hub, so a trip
 * away never carries into the next test. chat joins the chat and action-bar lines into one
 * searchable string.
 */
package com.dornetor.mod.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /monde: the list of worlds, travel between them, and the islet and boardwalk an admin lays by hand. */
class WorldTravelTest {
    private final Start s = Booted.get();

    @BeforeEach
    void ready() {
        s.input("tick 35");
        s.client.setScreen(null);
    }

    @AfterEach
    void backToTheHub() {
        s.input("/monde aller hub");
    }

    private String chat(String line) {
        return String.join("\n", s.input(line).stream().filter(l -> l.startsWith("[chat] ") || l.startsWith("[action bar] ")).toList());
    }

    @Test
    void theAdminListsTheWorldsAndTravelsToTierOneAndBackToTheHub() {
        String list = chat("/monde");
        assertTrue(list.startsWith("[chat] ✦ Mondes ✦\n ● Hub — le monde principal"), list);
        assertTrue(list.contains("\n ▸ Tier 1 — Plaines et forêts"), list);
        assertTrue(chat("/monde tp 1").contains("[action bar] Map Tier 1 — le portail derrière toi ramène à l'Olympe."));
        assertEquals(WorldTravel.TIER1, s.player.level().dimension());
        assertTrue(chat("/monde aller nope").contains("[chat] Monde inconnu : nope (tape /monde pour la liste)"));
        chat("/monde aller hub");
        assertEquals(Level.OVERWORLD, s.player.level().dimension());
        // The hub arrival is 20, 64, 37, not the 0.5, 64, 0.5 where each test begins.
        assertEquals(new BlockPos(20, 64, 37), s.player.blockPosition());
    }

    @Test
    void anIsletIsRaisedAndABoardwalkLaidOverTheWater() {
        var level = s.server.overworld();
        // Fills water from y 55 to 62 over x 1000..1030 and z 400..404, with air at y 63; flag 2
        // sends the change to clients without neighbour updates.
        for (BlockPos p : BlockPos.betweenClosed(1000, 55, 400, 1030, 63, 404))
            level.setBlock(p, p.getY() == 63 ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
        // From 1005 400 along x (10 pieces), then along z from 1015 400 to 1015 404 (5): all on water.
        assertEquals("[chat] Ponton : 15 blocs", chat("/monde ponton 1005 400 1015 404"));
        // 1010, 400 lies on the x leg and 1015, 404 ends the z leg, both at y 64.
        assertTrue(level.getBlockState(new BlockPos(1010, 64, 400)).is(Blocks.SPRUCE_PLANKS));
        assertTrue(level.getBlockState(new BlockPos(1015, 64, 404)).is(Blocks.SPRUCE_PLANKS));
        assertEquals("[chat] Îlot posé", chat("/monde ilot 1300 300"));
        // The 32×32 plot at 1296..1327, 288..319 is flat ground at y 64.
        assertTrue(level.getBlockState(new BlockPos(1310, 64, 300)).is(Blocks.GRASS_BLOCK));
    }
}
