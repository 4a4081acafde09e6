/*
 * chat runs one input line and keeps only its chat lines, joined by newlines. The test generates a
 * crypt at 200 40 200 facing north with 14 rooms and seed 2, and reads the dungeon number from the
 * report. It samples the ground for air and checks the list entry. It then resets the dungeon and,
 * 200 ticks later, expects generation 2. Finally it checks that an unknown number is refused.
 */
package com.dornetor.mod.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class DungeonCommandsTest {
    static String chat(Start s, String line) {
        return String.join("\n", s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList());
    }

    @Test
    void aDungeonIsGeneratedUnderTheGroundThenResetToItsNextGeneration() {
        Start s = Booted.get();
        String made = chat(s, "/donjon generer crypt 200 40 200 nord 14 2");
        Matcher m = Pattern.compile("\\(16 salles, \\d+ couloirs, boss\\).* — donjon #(\\d+)").matcher(made);
        // The report is searched for the room summary with its boss, and group 1 captures the
        // dungeon number.
        assertTrue(m.find(), made);
        String id = m.group(1);
        // The rooms are really dug out: air pockets now stand in the flat ground's stone.
        var level = s.server.overworld();
        long hollow = 0;
        // Every second block from x 100 to 300 and z 100 to 340 is sampled at y 41, which is 101
        // by 121, or 12221 positions.
        for (int x = 100; x <= 300; x += 2)
            for (int z = 100; z <= 340; z += 2)
                if (level.getBlockState(new BlockPos(x, 41, z)).isAir()) hollow++;
        assertTrue(hollow > 0, "no room opened under the ground");
        String list = chat(s, "/donjon liste");
        assertTrue(list.contains("#" + id + " crypt · OPEN · gén. 1 · 14 salles · 200, 40, 200"), list);
        // The trailing " en N ms" timing is stripped so that the comparison does not depend on how
        // long the reset took.
        assertEquals("[chat] Donjon #" + id + " régénéré : 14 salles", chat(s, "/donjon reset " + id).replaceAll(" en \\d+ ms$", ""));
        s.input("tick 200");
        assertTrue(chat(s, "/donjon liste").contains("#" + id + " crypt · OPEN · gén. 2 ·"));
        assertEquals(List.of("[chat] Donjon inconnu"), s.input("/donjon reset 999").stream().filter(l -> l.startsWith("[chat] ")).toList());
    }
}
