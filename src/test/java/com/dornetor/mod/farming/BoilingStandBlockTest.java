/*
 * Places a boiling stand by using the block beneath it, then hangs a raw healing mix from a stack
 * of two. It checks that exactly one potion goes into slot 0 and starts boiling. A use with an
 * empty hand while it boils gives nothing back. Once the recipe's boil time has been ticked, the
 * slot is done and an empty-hand use returns a potion that is no longer raw, leaving slot 0 empty.
 */
package com.dornetor.mod.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.dornetor.mod.potion.PotionKind;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class BoilingStandBlockTest {
    @Test
    void rawMixHungOnTheStandBoilsAndIsTakenBackDrinkable() {
        Start s = Booted.get();
        BlockPos at = new BlockPos(-12, 64, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.BOILING_STAND.get()));
        // The use targets y 63, so the stand lands on top of that block at y 64, which is the
        // position `at` read back on the following lines.
        s.input("use -12 63 0");
        ItemStack raw = ElvaniaPotionItem.asRaw(new ItemStack(FoxItems.potion(PotionKind.HEALING), 2));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, raw);
        s.input("use -12 64 0");
        // Only one potion of the stack of two is hung, so the hand keeps a count of 1.
        assertEquals(1, s.player.getMainHandItem().getCount());
        var stand = (BoilingStandBlockEntity) s.server.overworld().getBlockEntity(at);
        assertTrue(stand.isBoiling(0));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Encore en ébullition : un clic main vide ne rend rien.
        s.input("use -12 64 0");
        assertTrue(s.player.getMainHandItem().isEmpty());
        // The wait comes from AlchemyRecipes.boilTicks for HEALING, so it follows the recipe's
        // boil time rather than a fixed number.
        s.input("tick " + AlchemyRecipes.boilTicks(PotionKind.HEALING));
        assertTrue(stand.isDone(0));
        s.input("use -12 64 0");
        ItemStack back = s.player.getMainHandItem();
        assertTrue(back.is(FoxItems.potion(PotionKind.HEALING)));
        assertFalse(ElvaniaPotionItem.isRaw(back));
        assertTrue(stand.slot(0).isEmpty());
        // Empties the hand so the potion taken back does not carry over into later code that uses
        // the same booted player.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
