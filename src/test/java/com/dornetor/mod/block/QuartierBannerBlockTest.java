/*
 * Places every district banner in FoxBlocks.QUARTIER_BANNERS in a row along x from 30, at y 66 and
 * z -20. Each one must create a QuartierBannerBlock.BE block entity.
 */
package com.dornetor.mod.block;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dornetor.mod.FoxBlocks;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class QuartierBannerBlockTest {
    @Test
    void everyDistrictBannerCarriesTheBlockEntityItsClothIsDrawnFrom() {
        Start s = Booted.get();
        int x = 30;
        for (var banner : FoxBlocks.QUARTIER_BANNERS.values()) {
            BlockPos at = new BlockPos(x++, 66, -20);
            s.server.overworld().setBlock(at, banner.get().defaultBlockState(), 3);
            assertInstanceOf(QuartierBannerBlock.BE.class, s.server.overworld().getBlockEntity(at));
        }
    }
}
