/*
 * Checks that a tier-3 crusher, posed by the machine command with the electric suffix, runs on
 * current from a coal generator through a line of cables. The generator is placed by use, the
 * crusher by command, and four cables go between them. With coal in the generator and raw iron in
 * the crusher, after 180 ticks the crusher must hold energy and two output items.
 */
package com.dornetor.mod.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A machine posed with the "-electrique" suffix draws its current from a generator through cables. */
class ElectricMachineTest {
    @Test
    void anElectricCrusherTakesCurrentFromTheCables() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        s.player.moveTo(300.5, 64, -1289.5, 0, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxBlocks.COAL_GENERATOR.get().asItem()));
        s.input("use 300 63 -1300");
        // The command's chat reply confirms the placement. The crusher stands at x 306, six blocks
        // east of the generator.
        assertTrue(s.input("/machine pose broyeur-electrique-t3 306 64 -1300 nord").contains("[chat] Machine posée"));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxBlocks.CABLE.get().asItem(), 4));
        for (int x = 301; x <= 304; x++) s.input("use " + x + " 63 -1300");
        ((MachineBlockEntity) level.getBlockEntity(new BlockPos(300, 64, -1300))).fuelBox.setItem(0, new ItemStack(Items.COAL, 4));
        MachineBlockEntity be = (MachineBlockEntity) level.getBlockEntity(new BlockPos(306, 64, -1300));
        // One raw iron goes into input slot 0, and the test expects two output items from it.
        be.input.setItem(0, new ItemStack(Items.RAW_IRON, 1));
        s.input("tick 180");
        assertTrue(be.energy() > 0, "the crusher's battery holds current");
        assertEquals(2, be.outCount());
    }
}
