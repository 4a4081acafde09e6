package com.dornetor.mod.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;

import org.junit.jupiter.api.Test;

/** Dungeon barrels set without a seed roll a fresh lot each; two with the same LootTableSeed hold the same lot. */
class BarrelLootSeedTest {
    @Test
    void unseededBarrelsRollFreshLotsAndSeededOnesTheSame() {
        Start s = Booted.get();
        List<String> unseeded = new ArrayList<>();
        for (int i = 0; i < 4; i++) unseeded.add(open(s, -12 + 2 * i, ""));
        assertTrue(new HashSet<>(unseeded).size() > 1, "four unseeded barrels, one lot: " + unseeded);
        assertEquals(open(s, -12, ",LootTableSeed:42L"), open(s, -10, ",LootTableSeed:42L"));
    }

    /** Sets a dungeon barrel at (x, 64, -6), opens it as Dev, and answers what each slot holds. */
    private static String open(Start s, int x, String seed) {
        BlockPos at = new BlockPos(x, 64, -6);
        s.input("/setblock " + x + " 64 -6 minecraft:barrel{LootTable:\"foxdeathmod:chests/dungeon_barrel\"" + seed + "}");
        s.input("use " + x + " 64 -6");
        s.server.execute(() -> s.player.closeContainer());
        s.input("tick 1");
        s.client.setScreen(null);
        BarrelBlockEntity barrel = (BarrelBlockEntity) s.server.overworld().getBlockEntity(at);
        StringBuilder lot = new StringBuilder();
        for (int i = 0; i < barrel.getContainerSize(); i++)
            if (!barrel.getItem(i).isEmpty()) lot.append(i).append('=').append(barrel.getItem(i)).append(' ');
        s.input("/setblock " + x + " 64 -6 minecraft:air");
        assertTrue(lot.length() > 0, "the barrel was filled when opened");
        return lot.toString();
    }
}
