/*
 * Checks that cables placed in a row between a coal generator and an electrolyzer connect east and
 * west, show as powered, and carry energy to the machine. Each block is placed by using the held
 * item on the grass at y 63, so it lands at y 64. The generator is then fuelled with coal and the
 * world runs for 60 ticks.
 */
package com.dornetor.mod.mining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CableBlockTest {
    @Test
    void placedCablesJoinAGeneratorToAnElectricMachineAndCarryItsPower() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        s.player.moveTo(210.5, 64, 220.5, 0, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxBlocks.COAL_GENERATOR.get().asItem()));
        // The generator goes at x 210 and the electrolyzer at x 216, both on row z 210.
        s.input("use 210 63 210");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxBlocks.ELECTROLYZER.get().asItem()));
        s.input("use 216 63 210");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxBlocks.CABLE.get().asItem(), 4));
        for (int x = 211; x <= 214; x++) s.input("use " + x + " 63 210");
        ((MachineBlockEntity) level.getBlockEntity(new BlockPos(210, 64, 210))).fuelBox.setItem(0, new ItemStack(Items.COAL, 4));
        s.input("tick 60");
        for (int x = 211; x <= 214; x++) {
            var cable = level.getBlockState(new BlockPos(x, 64, 210));
            // Each cable must report both its west and east sides joined and must be powered. The
            // block state's text is the failure message.
            assertTrue(cable.getValue(CableBlock.WEST) && cable.getValue(CableBlock.EAST) && cable.getValue(CableBlock.POWERED), cable.toString());
        }
        // Stored energy above zero in the electrolyzer shows that power crossed the cable line.
        assertTrue(((MachineBlockEntity) level.getBlockEntity(new BlockPos(216, 64, 210))).energy() > 0);
    }
}
