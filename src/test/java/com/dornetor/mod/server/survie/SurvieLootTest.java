/*
 * Checks that a loot chest given an admin key takes its lot from the table stored on the Survie
 * API, not from its rift table. table stores a table for KEY with a PUT, then has /butin relire
 * reload the settings. The test waits until SurvieLoot holds the key, opens a chest and counts
 * what it holds. Last, it stores an empty add table for the same key.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.loot.LootChestBlockEntity;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Loot tuned by the admin (the Survie API's /loot/tables), read again by /butin relire. */
class SurvieLootTest {
    static final String KEY = "foxdeathmod:faille/gel/t5";

    static void table(Start s, String mode, List<Object> rows) {
        // The PUT must succeed before the reload is asked for, or the reload would read the old
        // table.
        assertTrue(SurvieApi.sendNow("PUT", "/loot/tables", SurvieApi.obj("id", KEY, "mode", mode, "rows", rows)).ok());
        assertTrue(s.input("/butin relire").stream().anyMatch(l -> l.startsWith("[chat] Butin : réglages relus (")));
    }

    @Test
    void aRiftChestTakesTheAdminsLotInsteadOfItsTable() throws InterruptedException {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        table(s, "replace", List.of(SurvieApi.obj("item", "minecraft:diamond", "chance", 100, "min", 3, "max", 3)));
        // Polls up to 100 × 10 ms for SurvieLoot to hold the key once the reload answered.
        for (int i = 0; i < 100 && !SurvieLoot.has(KEY); i++) Thread.sleep(10);
        BlockPos at = new BlockPos(-300, 64, 1300);
        s.server.overworld().setBlock(at, FoxBlocks.LOOT_CHEST.get().defaultBlockState(), 3);
        // Armé comme un coffre de faille : sa table, puis la clé que l'admin règle.
        LootChestBlockEntity chest = (LootChestBlockEntity) s.server.overworld().getBlockEntity(at);
        chest.setup(Butin.faille(3), 7L, List.of());
        chest.setAdminKey(KEY);
        s.input("use -300 64 1300");
        // Only the first 27 menu slots are taken as the chest. Empty slots are dropped, so exactly
        // one stack of 3 diamonds must remain.
        List<ItemStack> lot = s.player.containerMenu.getItems().subList(0, 27).stream().filter(i -> !i.isEmpty()).toList();
        assertEquals(1, lot.size(), lot.toString());
        assertTrue(lot.get(0).is(Items.DIAMOND) && lot.get(0).getCount() == 3, lot.toString());
        s.player.closeContainer();
        table(s, "add", List.of()); // plus rien d'ajouté
    }
}
