/*
 * Opening a path with /chemin editer gives the admin a wand. Two clicks on the ground with that
 * wand must store two points under the path's name, and the path list must then show it.
 */
package com.dornetor.mod.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Walking paths drawn by the admin (/chemin): the wand lays the points on the ground. */
class CheminsTest {
    @Test
    void theAdminOpensAPathAndLaysItsPointsWithTheWand() throws Exception {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        assertTrue(s.input("/chemin editer Ruelle").contains("[action bar] Bâton admin : mode Chemins · Maj + clic gauche : menu des modes"));
        // Takes the first inventory item whose name contains "admin". orElseThrow fails the test
        // if there is none. The wand is then moved from the inventory into the hand.
        ItemStack wand = s.player.getInventory().items.stream().filter(i -> i.getHoverName().getString().contains("admin")).findFirst().orElseThrow();
        s.player.getInventory().removeItem(wand);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        s.player.teleportTo(1300.5, 64, 600.5);
        // Clicking the top face of the block at y 63 records the centre of the block above it,
        // here (1301.5, 64, 600.5).
        s.input("use 1301 63 600 up");
        Thread.sleep(210);   // the wand's own cooldown
        s.input("use 1305 63 602 up");
        // The path was opened as "Ruelle" but is read back as "ruelle", so names are stored in
        // lower case.
        assertEquals(List.of(new Vec3(1301.5, 64, 600.5), new Vec3(1305.5, 64, 602.5)), Chemins.points(s.server, "ruelle", "minecraft:overworld"));
        // Only chat lines are kept, so action-bar output does not affect the comparison.
        assertEquals(List.of("[chat] Chemins : ruelle"), s.input("/chemin liste").stream().filter(l -> l.startsWith("[chat] ")).toList());
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
