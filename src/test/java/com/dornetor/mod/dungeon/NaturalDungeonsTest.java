/*
 * Generates a crypt, finds its boss by the tag donjon_boss_<id>, and kills it with one huge hit.
 * The dungeon must then be listed as CLOSED at generation 1. With the reset delay cut to 0..1 ms,
 * 700 server ticks must bring it back OPEN at generation 2, with the entrance at the generation
 * coordinates dug out again. The two static delay fields are restored in finally because they are
 * shared with every other test.
 */
package com.dornetor.mod.dungeon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class NaturalDungeonsTest {
    @Test
    void theBossFallsTheDungeonClosesThenTheServerTickRegeneratesIt() {
        Start s = Booted.get();
        String made = DungeonCommandsTest.chat(s, "/donjon generer crypt -600 40 600 nord 6 3");
        Matcher m = Pattern.compile("donjon #(\\d+)").matcher(made);
        assertTrue(m.find(), made);
        String id = m.group(1);
        LivingEntity boss = null;
        for (Entity e : s.server.overworld().getAllEntities())
            if (e.getTags().contains("donjon_boss_" + id) && e instanceof LivingEntity le) boss = le;
        assertTrue(boss != null, "the boss waits in its room");
        long min = NaturalDungeons.RESET_MIN_MS, max = NaturalDungeons.RESET_MAX_MS;
        NaturalDungeons.RESET_MIN_MS = 0;   // la régénération due tout de suite
        NaturalDungeons.RESET_MAX_MS = 1;
        try {
            // A player-attack hit of 1e9 kills the boss in one blow, so that the boss-death path
            // runs.
            boss.hurt(s.player.damageSources().playerAttack(s.player), 1e9f);
            s.input("tick 5");
            assertTrue(DungeonCommandsTest.chat(s, "/donjon liste").contains("#" + id + " crypt · CLOSED · gén. 1"));
            s.input("tick 700");
            assertTrue(DungeonCommandsTest.chat(s, "/donjon liste").contains("#" + id + " crypt · OPEN · gén. 2"));
            assertTrue(s.server.overworld().getBlockState(new BlockPos(-600, 40, 600)).isAir(), "the entrance door is dug again");
        } finally {
            NaturalDungeons.RESET_MIN_MS = min;
            NaturalDungeons.RESET_MAX_MS = max;
        }
    }
}
