package com.dornetor.mod.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.HoloClickPacket;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** An admin places a crusher with /machine pose; a player loads it through its panel and it grinds. */
class MachineCommandsTest {
    @Test
    void aPlacedCrusherTurnsRawIronIntoDustOverItsTicks() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        BlockPos pos = new BlockPos(100, 64, -1100);
        assertTrue(s.input("/machine pose broyeur-t3 100 64 -1100 sud").contains("[chat] Machine posée"));
        MachineBlockEntity be = (MachineBlockEntity) s.server.overworld().getBlockEntity(pos);
        assertEquals(Machine.CRUSHER, be.machine());
        assertEquals(3, be.tier());
        // Face à la machine, main vide : le panneau s'ouvre pour le joueur.
        s.player.teleportTo(100.5, 64, -1096.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.input("use 100 64 -1100 south");
        assertEquals(s.player.getUUID(), be.panelUser());
        // Le minerai dans une case d'entrée, par un clic sur le panneau (le broyeur ne brûle rien).
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RAW_IRON, 2));
        // Clic accroupi : toute la pile tenue.
        PacketDistributor.sendToServer(new HoloClickPacket(pos, "in:0", true, false));
        s.input("tick 5");
        assertTrue(be.working(), be.status());
        s.input("tick " + (2 * be.total() + 10));
        assertEquals(0, be.count(Items.RAW_IRON));
        assertEquals(4, be.outCount());
        assertTrue(be.output.getItem(0).is(FoxItems.IRON_DUST.get()), String.valueOf(be.output.getItem(0)));
    }
}
