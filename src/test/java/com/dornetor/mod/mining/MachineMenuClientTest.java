/*
 * Checks that the client opens the right machine menu for two different machines, each with its
 * own title and labels. The open helper poses a machine by command, stands the player two blocks
 * south of it with an empty hand, uses it, captures the drawn screen text and closes the menu. The
 * test then inspects the captured lines.
 */
package com.dornetor.mod.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The client's machine menu finds the machine the server sent with its block entity, and draws its own name. */
class MachineMenuClientTest {
    /**
     * One host handle is shared by the helper and the test.
     */
    private final Start s = Booted.get();

    private String open(String type, int x, boolean sneak) {
        s.input("tick 35");
        s.client.setScreen(null);
        assertTrue(s.input("/machine pose " + type + " " + x + " 64 20 sud").contains("[chat] Machine posée"));
        s.player.teleportTo(x + 0.5, 64, 22.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Sneaking is set only for the use. The finally block clears it even if the use throws, so
        // later uses are not made crouched.
        s.player.setShiftKeyDown(sneak);
        try {
            s.input("use " + x + " 64 20 north");
        } finally {
            s.player.setShiftKeyDown(false);
        }
        // The screen lines are captured while the menu is still open, before the close below.
        String drawn = String.join("\n", s.screen());
        // The close runs on the server thread, and one tick passes before the client screen is
        // cleared.
        s.server.execute(() -> s.player.closeContainer());
        s.input("tick 1");
        s.client.setScreen(null);
        return drawn;
    }

    @Test
    void aCarpenterBenchAndACoalGeneratorEachDrawTheirOwnMenu() {
        String bench = open("etabli-menuisier", 20, false);
        assertTrue(bench.startsWith("[screen] MachineMenuScreen Établi de menuisier\n") && bench.contains("\n  Établi de menuisier\n  MENUISIER\n"), bench);
        assertTrue(!bench.contains("Broyeur"), bench);
        // Accroupi hors des zones de la machine : son inventaire.
        String generator = open("generateur", 26, true);
        assertTrue(generator.startsWith("[screen] MachineMenuScreen Générateur à charbon\n") && generator.contains("\n  Générateur à charbon\n"), generator);
        // The client's block entity at the generator must report the coal generator, which shows
        // that the machine type reached the client.
        assertEquals(Machine.COAL_GENERATOR, ((MachineBlockEntity) s.client.level.getBlockEntity(new net.minecraft.core.BlockPos(26, 64, 20))).machine());
    }
}
