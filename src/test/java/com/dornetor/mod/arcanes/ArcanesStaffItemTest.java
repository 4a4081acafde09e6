/*
 * Drives the arcanes staff through Item.use on the server thread. The first use heals the wounded
 * caster and sends the arcanes payload. A second use during the cooldown only reports the
 * recharge. A sneaking use switches to the next arcane and names it. Sneaking, the held item and
 * full health are restored at the end for the shared game.
 */
package com.dornetor.mod.arcanes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ArcanesStaffItemTest {
    @Test
    void theStaffCastsItsArcaneThenWaitsAndSneakingPicksTheNext() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        s.player.teleportTo(level, 190.5, 64, 40.5, 0, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.ARCANES_STAFF.get()));
        // Half health leaves room for the heal, so any health above 10 after the cast shows that
        // it worked.
        s.player.setHealth(10);
        // Right-click in the air, as the game hands it to the held item: Aube heals around the caster.
        s.server.execute(() -> FoxItems.ARCANES_STAFF.get().use(level, s.player, InteractionHand.MAIN_HAND));
        List<String> cast = s.input("tick 10");
        assertTrue(s.player.getHealth() > 10 && cast.contains("[payload] foxdeathmod:arcanes"), "" + cast);
        // Only 10 ticks after the cast, this use falls inside the 8 s recharge.
        s.server.execute(() -> FoxItems.ARCANES_STAFF.get().use(level, s.player, InteractionHand.MAIN_HAND));
        // Uses closer than 4 ticks are one click.
        assertTrue(s.input("tick 5").contains("[action bar] §7Aube se recharge (8 s)"));
        s.player.setShiftKeyDown(true);
        s.server.execute(() -> FoxItems.ARCANES_STAFF.get().use(level, s.player, InteractionHand.MAIN_HAND));
        // With shift held, the action bar shows only the next arcane's name, with no cast and no
        // recharge line.
        assertEquals(List.of("[action bar] §6Singularité"), s.input("tick 1").stream().filter(l -> l.startsWith("[action")).toList());
        s.player.setShiftKeyDown(false);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.player.setHealth(20);
    }
}
