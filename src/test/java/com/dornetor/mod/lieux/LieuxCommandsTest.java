/*
 * Checks that the lieux test command lays a building on the grass at a given spot, and that the
 * undo command removes every block it laid. Output lines from the host are filtered down to chat
 * lines. A count of non-air blocks at ground height around the spot tells whether the building
 * stands.
 */
package com.dornetor.mod.lieux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class LieuxCommandsTest {
    static String chat(Start s, String line) {
        // Keeps only the lines prefixed with "[chat] " and joins them with newlines, so that a
        // pattern can be matched against the whole chat reply.
        return String.join("\n", s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList());
    }

    /** Blocks standing on the grass (y 64) around x, z. */
    static int onGround(Start s, int x, int z) {
        int n = 0;
        // The scan covers a 25 by 25 square centred on x, z, going from -12 to +12 on each axis.
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 12; dz++)
                if (!s.server.overworld().getBlockState(new BlockPos(x + dx, 64, z + dz)).isAir()) n++;
        return n;
    }

    @Test
    void aBuildingIsLaidOnTheGroundThenUndone() {
        Start s = Booted.get();
        s.input("/lieux essai batiment 500 -500 maison-sud 5");
        // The placement message is read from the output of a later run of ticks, not from the
        // command's own output.
        String made = chat(s, "tick 100");
        assertTrue(made.matches("\\[chat\\] Essai #\\d+ posé en 500 -500 : bâtiment maison .*"), made);
        assertTrue(onGround(s, 500, -500) > 20, "the building stands on the ground");
        assertTrue(chat(s, "/lieux annuler").matches("\\[chat\\] Essai #\\d+ annulé \\(\\d+ blocs remis\\)"));
        assertEquals(0, onGround(s, 500, -500));
    }
}
