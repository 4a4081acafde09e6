package com.dornetor.mod.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A furnace's world panel, opened by a use, takes the clicks the client aims at it: a refused slot, then the close cross. */
class HoloPanelClickTest {
    @Test
    void aClickAimedAtTheFurnacePanelReachesTheServer() {
        Start s = Booted.get();
        s.client.setScreen(null);
        s.player.teleportTo(-599.5, 64, 600.5);
        s.input("tick 2"); // the camera, whose eye the panel's aim uses, follows the player
        s.input("/machine pose four -601 64 597 sud");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        s.input("look -600 64.5 598");
        s.input("use");
        BlockPos pos = new BlockPos(-601, 64, 597);
        MachineBlockEntity be = (MachineBlockEntity) s.server.overworld().getBlockEntity(pos);
        assertEquals(s.player.getUUID(), be.panelUser());
        // The client's copy of the furnace places the panel; the first input slot, then the close cross.
        HoloPanel.Frame frame = ((MachineBlockEntity) s.client.level.getBlockEntity(pos)).panelFrame();
        Vec3 slot = frame.at(20, 48), close = frame.at(161, 13);
        s.input("look " + slot.x + " " + slot.y + " " + slot.z);
        s.input("use");
        assertEquals("Pas pour four", be.note());
        s.input("look " + close.x + " " + close.y + " " + close.z);
        s.input("use");
        assertNull(be.panelUser());
    }
}
