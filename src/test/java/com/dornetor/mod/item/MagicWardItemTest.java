/*
 * Checks that a raised ward item absorbs a mob's hit by wearing its own durability, yet lets fall
 * damage through. A ward with 100 durability is built directly, put in the main hand and raised by
 * use. MagicWardItem.raised reports the ward while it is held up and null once it is released. At
 * the end the player's hand and health are reset to what the test found.
 */
package com.dornetor.mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MagicWardItemTest {
    @Test
    void aRaisedWardStopsBlowsButNotFalls() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        // Nothing registers a ward item yet: one is made here as a registry entry would be.
        MagicWardItem ward = new MagicWardItem(new Item.Properties().durability(100), 0x66CCFF);
        ItemStack stack = new ItemStack(ward);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        s.player.setHealth(20);
        // Right-click in the air, as the game hands it to the held item.
        ward.use(level, s.player, InteractionHand.MAIN_HAND);
        s.input("tick 40");
        assertSame(ward, MagicWardItem.raised(s.player));

        var biter = FoxEntities.THORNLING.get().create(level);
        // A 6.5 hit must leave health at 20 and add 7 to the stack's damage value, so the blocked
        // hit is paid by the ward instead of the player.
        s.player.hurt(level.damageSources().mobAttack(biter), 6.5f);
        assertEquals(20, s.player.getHealth());
        assertEquals(7, stack.getDamageValue());
        s.input("tick 20");
        // Fall damage of 3 goes past the raised ward: health drops from 20 to 17.
        s.player.hurt(level.damageSources().fall(), 3);
        assertEquals(17, s.player.getHealth());

        // Releasing use lowers the ward, after which raised must return null.
        s.player.releaseUsingItem();
        assertNull(MagicWardItem.raised(s.player));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.player.setHealth(20);
    }
}
