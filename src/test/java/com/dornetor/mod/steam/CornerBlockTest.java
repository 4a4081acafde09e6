package com.dornetor.mod.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.mining.MachineBlockEntity;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CornerBlockTest {
    @Test
    void aCornerPlacedAgainstABeltTurnsTheEngineDriveOntoIt() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        // Engine at 230 64 230 facing north: its drive comes out at 228 64 231, west of its hull.
        s.input("/machine pose vapeur 230 64 230 nord");
        s.player.moveTo(228.5, 64, 233.5, 180, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxBlocks.CONVEYOR_BELT.get().asItem()));
        s.input("use 228 63 230");
        // Looking east, the corner goes against the belt's south face: one face to the belt, one to the engine.
        s.player.moveTo(226.5, 64, 231.5, -90, 0);
        ItemStack corner = new ItemStack(FoxBlocks.SHAFT_CORNER.get().asItem());
        s.player.setItemInHand(InteractionHand.MAIN_HAND, corner);
        BlockPos belt = new BlockPos(228, 64, 230);
        s.input("use 228 64 230 south");
        BlockPos at = new BlockPos(228, 64, 231);
        assertEquals(Direction.NORTH, level.getBlockState(at).getValue(CornerBlock.FACE_A));
        assertEquals(Direction.EAST, level.getBlockState(at).getValue(CornerBlock.FACE_B));
        // What a running engine's tick does (the engine itself waits for tier 4).
        var engine = (MachineBlockEntity) level.getBlockEntity(new BlockPos(230, 64, 230));
        assertEquals(2, SteamNetwork.update(level, engine, true));
        assertTrue(level.getBlockState(at).getValue(CornerBlock.POWERED));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL));
        s.input("use 228 64 230");
        var carried = (BeltBlockEntity) level.getBlockEntity(belt);
        assertEquals(Items.COAL, carried.item().getItem());
        s.input("tick 20");
        assertTrue(carried.item().isEmpty());
    }
}
