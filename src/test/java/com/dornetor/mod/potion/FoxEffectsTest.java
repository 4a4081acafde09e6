/*
 * Drinking a stoneskin potion must give its effect, and that effect must reduce a generic blow.
 * The health and hand are reset at the end.
 */
package com.dornetor.mod.potion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FoxEffectsTest {
    @Test
    void aDrunkStoneskinPotionGivesItsEffectAndSoftensBlows() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        var potion = FoxItems.potion(PotionKind.STONESKIN);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(potion));
        s.player.setHealth(20);
        // Right-click in the air and hold until the potion is drunk.
        s.server.execute(() -> potion.use(level, s.player, InteractionHand.MAIN_HAND));
        // Two ticks more than DRINK_TICKS, so the drinking is finished before the effect is
        // checked.
        s.input("tick " + (ElvaniaPotionItem.DRINK_TICKS + 2));
        assertTrue(s.player.hasEffect(FoxEffects.STONESKIN));
        // 8 points of generic damage take the player from 20 down to 14, so only 6 are lost with
        // the effect.
        s.player.hurt(level.damageSources().generic(), 8);
        assertEquals(14, s.player.getHealth());
        s.player.removeEffect(FoxEffects.STONESKIN);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.player.setHealth(20);
    }
}
