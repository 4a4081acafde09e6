package com.dornetor.mod.dungeon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;

import org.junit.jupiter.api.Test;

class DungeonRedrawTest {
    @Test
    void aDrawWhoseCorridorsRunIntoTheLimitsIsDrawnAgain() {
        // Seed 42's first draw is one file of corridors that meets the lateral limit and dies.
        String made = DungeonCommandsTest.chat(Booted.get(), "/donjon generer crypt -300 40 -300 nord 6 42");
        assertTrue(made.matches("(?s).*\\((\\d\\d|[6-9]) salles, \\d+ couloirs, boss\\).*"), made);
    }
}
