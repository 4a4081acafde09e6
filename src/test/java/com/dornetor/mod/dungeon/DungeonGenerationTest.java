package com.dornetor.mod.dungeon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;

import org.junit.jupiter.api.Test;

class DungeonGenerationTest {
    static boolean withBoss(String made, int salles) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((\\d+) salles, \\d+ couloirs, boss\\)").matcher(made);
        return m.find() && Integer.parseInt(m.group(1)) >= salles;
    }

    @Test
    void aDungeonOpensWhereThePlayerStandsOnTheGround() {
        // The entrance's door on the grass, its rooms under the ground.
        String made = DungeonCommandsTest.chat(Booted.get(), "/donjon generer crypt 3000 64 -3000 nord");
        assertTrue(withBoss(made, 14), made);
    }

    @Test
    void aDrawWhoseCorridorsRunIntoTheLimitsIsDrawnAgain() {
        // Seed 42's first draw is one file of corridors that meets the lateral limit and dies.
        String made = DungeonCommandsTest.chat(Booted.get(), "/donjon generer crypt -300 40 -300 nord 6 42");
        assertTrue(withBoss(made, 6), made);
    }

    @Test
    void whenTheRoomsFillTheSpaceTheEndRoomsAreTakenBackForTheBoss() {
        String made = DungeonCommandsTest.chat(Booted.get(), "/donjon generer crypt 7000 64 0 nord 40 1");
        assertTrue(withBoss(made, 3), made);
    }
}
