package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.HoloClickPacket;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class DryDockBlockTest {
    @Test
    void theDryDockOpensItsPanelWhoseButtonDrivesTheBasinAndClosesWhenThePlayerWalksAway() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        BlockPos pos = new BlockPos(280, 64, 300);
        s.player.moveTo(280.5, 64, 303.5, 180, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DRY_DOCK.get()));
        s.input("use 280 63 300");
        var dock = (DryDockBlockEntity) s.server.overworld().getBlockEntity(pos);
        assertEquals(Direction.SOUTH, dock.front());
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.input("use 280 64 300");
        assertEquals(s.player.getUUID(), dock.panelUser());
        assertTrue(act(s, pos).contains("[action bar] §cCale pas encore réglée (porte, bassin)"));
        CompoundTag set = new CompoundTag();
        set.putIntArray("GateMin", new int[] {282, 60, 300});
        set.putIntArray("GateMax", new int[] {284, 63, 300});
        set.putIntArray("BasinMin", new int[] {282, 58, 301});
        set.putIntArray("BasinMax", new int[] {284, 63, 310});
        set.putUUID("PanelUser", s.player.getUUID());
        dock.loadWithComponents(set, s.server.registryAccess());
        assertTrue(act(s, pos).contains("[action bar] §7Amène ton navire dans le bassin"));
        // The dock's ticker closes a panel whose user went more than 7 blocks away.
        s.player.moveTo(280.5, 64, 320.5, 180, 0);
        s.input("tick 10");
        assertNull(dock.panelUser());
    }

    /** The panel's action button, as the client sends its click. */
    private static List<String> act(Start s, BlockPos pos) {
        int from = s.seen.size();
        PacketDistributor.sendToServer(new HoloClickPacket(pos, "act", false, false));
        s.input("tick 1");
        return List.copyOf(s.seen.subList(from, s.seen.size()));
    }
}
