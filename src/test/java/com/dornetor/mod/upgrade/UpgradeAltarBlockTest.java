package com.dornetor.mod.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.screen.UpgradeAltarScreen;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class UpgradeAltarBlockTest {
    @Test
    void usingTheAltarOpensItsMenuAndScreen() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.server.overworld().setBlock(new BlockPos(3, 64, 3), FoxBlocks.UPGRADE_ALTAR.get().defaultBlockState(), 3);
        assertEquals(List.of("[packet] open screen Autel d'amélioration"), s.input("use 3 64 3"));
        assertEquals(UpgradeAltarScreen.class, s.client.screen.getClass());
        assertEquals(s.player.containerMenu.getClass(), s.client.player.containerMenu.getClass());
        s.client.setScreen(null);
    }
}
