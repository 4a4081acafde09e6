/*
 * Places a ship dock post at the end of a plank pier over open water, then checks that /postes
 * lists it as not marked, with the sloop_3 place in front of it free. The test builds the water
 * and the pier itself, because the listing depends on which blocks lie ahead of the post.
 */
package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The admin's list of the mooring posts (/postes), with whether the ship's place in front is free. */
class DockSizesTest {
    @Test
    void aPlacedPostIsListedWithTheWaterInFrontOfIt() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        // A one-block plank pier at x 1330..1339, z 100, over open water from x 1320 to 1400.
        for (BlockPos p : BlockPos.betweenClosed(1320, 45, 60, 1400, 70, 140))
            level.setBlock(p, p.getY() > 62 ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
        // The planks sit at y 63, just above the top water layer at 62.
        for (int x = 1330; x <= 1339; x++) level.setBlock(new BlockPos(x, 63, 100), Blocks.OAK_PLANKS.defaultBlockState(), 2);
        // A yaw of -90 faces east, toward the open water beyond x 1339.
        s.player.moveTo(1336.5, 64, 100.5, -90, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.SHIP_DOCK.get()));
        // Using the item on the top face of the last plank puts the post at 1339 64 100, the
        // position the listing shows.
        s.input("use 1339 63 100 up");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        List<String> lines = s.input("/postes").stream().filter(l -> l.startsWith("[chat] ")).toList();
        assertTrue(lines.contains("[chat] 1339 64 100 · non marqué · devant le poste · sloop_3 : place libre"), lines.toString());
        // Flag 3 also notifies neighbours and clients as the post is removed.
        level.setBlock(new BlockPos(1339, 64, 100), Blocks.AIR.defaultBlockState(), 3);
    }
}
