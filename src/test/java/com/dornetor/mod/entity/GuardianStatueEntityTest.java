/*
 * Spawns a guardian statue six blocks up, has the player watch it from eight blocks south, and
 * after 40 ticks expects it frozen and resting at y 64, so being watched does not hold it in the
 * air.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class GuardianStatueEntityTest {
    @Test
    void aWatchedStatueInTheAirFallsAndStaysFrozen() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        GuardianStatueEntity statue = FoxEntities.GUARDIAN_STATUE.get().create(level);
        try {
            s.player.teleportTo(level, 260.5, 64, 88.5, 0, 0);
            statue.moveTo(260.5, 70, 80.5, 0, 0);
            level.addFreshEntity(statue);
            // Aims at y 66 in the statue's column, between the ground and its spawn height of 70.
            s.input("look 260.5 66 80.5");
            s.input("tick 40");
            assertTrue(statue.frozen());
            // Compared within 1e-6: the statue must sit exactly on the floor at 64.
            assertEquals(64.0, statue.getY(), 1e-6);
        } finally {
            // Discarded even if an assertion fails.
            statue.discard();
        }
    }
}
