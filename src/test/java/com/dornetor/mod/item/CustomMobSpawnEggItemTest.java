/*
 * Checks that a necromancer spawn egg, used while the player looks at a water block rather than
 * clicking a block, puts one necromancer mob at that water and uses up one egg. The test places
 * the water, puts a stack of two eggs in the main hand, aims the player and calls the server-side
 * use path directly. It then searches a box around the water. The finally block removes what the
 * test added, whether or not an assertion failed.
 */
package com.dornetor.mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobType;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CustomMobSpawnEggItemTest {
    @Test
    void anEggAimedAtWaterSpawnsItsOwnMobThere() {
        Start s = Booted.get();
        ServerLevel level = s.server.overworld();
        BlockPos water = new BlockPos(0, 66, 3);
        level.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
        // The stack holds two eggs so that the count afterwards shows exactly one was consumed: 2
        // becomes 1.
        ItemStack eggs = new ItemStack(FoxItems.NECROMANCER_SPAWN_EGG.get(), 2);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, eggs);
        try {
            s.input("look 0.5 66.5 3.5");
            // A right-click aimed at no block, as the connection hands it to the held item.
            s.player.gameMode.useItem(s.player, level, eggs, InteractionHand.MAIN_HAND);
            // The search box is the water block grown by one on each side, so a mob that spawns in
            // the water or just beside it is counted.
            var mobs = level.getEntitiesOfClass(CustomMobEntity.class, new AABB(water).inflate(1));
            assertEquals(1, mobs.size());
            assertEquals(CustomMobType.NECROMANCER, mobs.get(0).getMobType());
            assertEquals(1, eggs.getCount());
        } finally {
            // Cleanup uses a box grown by two, wider than the one the assertion uses, so a mob
            // that drifted a little is still discarded.
            level.getEntitiesOfClass(CustomMobEntity.class, new AABB(water).inflate(2)).forEach(CustomMobEntity::discard);
            level.setBlock(water, Blocks.AIR.defaultBlockState(), 3);
            s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
