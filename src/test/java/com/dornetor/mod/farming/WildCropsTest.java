/*
 * Places a wild ANCIENT_WHEAT on dirt through WildCrops.place, then replaces the dirt below with
 * grass and checks that the plant is still there. If it is not, the failure message prints the
 * block state that replaced it. The block and the grass are reset at the end.
 */
package com.dornetor.mod.farming;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class WildCropsTest {
    @Test
    void aWildPlantOnDirtStaysWhenTheGrassSpreadsUnderIt() {
        Start s = Booted.get();
        var level = s.server.overworld();
        BlockPos at = new BlockPos(-14, 64, 16);
        level.setBlock(at.below(), Blocks.DIRT.defaultBlockState(), 3);
        WildCrops.place(level, at, CropKind.ANCIENT_WHEAT, 0);
        assertTrue(level.getBlockState(at).is(CropKind.ANCIENT_WHEAT.block()));
        // Flag 3 sends a neighbour update, so the plant's own survival check runs against the
        // grass beneath it.
        level.setBlock(at.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        assertTrue(level.getBlockState(at).is(CropKind.ANCIENT_WHEAT.block()), level.getBlockState(at).toString());
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(at.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
    }
}
