/*
 * Sets the feast block down, then eats it with empty-handed uses. The first three uses raise BITES
 * to 1, 2 and 3, and each gives strength at amplifier 1 and absorption at amplifier 3. The fourth
 * use removes the block, leaving air.
 */
package com.dornetor.mod.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ConsecrationFeastBlockTest {
    @Test
    void feastIsSetDownAndEatenInFourSharedPortions() {
        Start s = Booted.get();
        BlockPos at = new BlockPos(-6, 64, 5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.CONSECRATION_FEAST.get()));
        s.input("use -6 63 5");
        assertTrue(s.server.overworld().getBlockState(at).is(FoxBlocks.CONSECRATION_FEAST.get()));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int bites = 1; bites <= 3; bites++) {
            // Effects are cleared before each bite, so the amplifier checks see only what that
            // single portion gave.
            s.player.removeAllEffects();
            s.input("use -6 64 5");
            assertEquals(bites, s.server.overworld().getBlockState(at).getValue(ConsecrationFeastBlock.BITES));
            // Chaque part donne tous les effets du plat.
            assertEquals(1, s.player.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
            assertEquals(3, s.player.getEffect(MobEffects.ABSORPTION).getAmplifier());
        }
        // BITES is already 3 here, so this fourth portion finishes the dish and the block becomes
        // air.
        s.input("use -6 64 5");
        assertTrue(s.server.overworld().getBlockState(at).isAir());
        s.player.removeAllEffects();
    }
}
