/*
 * Lays farmland and places a trellis on it, then plants grape seeds in creative mode. The /culture
 * stade command forces the crop to stage 3, and a hoe use harvests it. The code checks that a
 * grape item dropped and that the crop's AGE fell back to GRAPE's regrowAge. Destroying the crop
 * must leave the trellis block in place. The game mode, the hand and nearby items are reset
 * afterwards.
 */
package com.dornetor.mod.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class TrellisBlockTest {
    @Test
    void vineGrowsOnATrellisIsPickedAndLeavesTheTrellisWhenBroken() {
        Start s = Booted.get();
        var level = s.server.overworld();
        BlockPos at = new BlockPos(-10, 64, 12);
        // Flag 3 both updates neighbours and sends the change to clients; the farmland is what the
        // trellis stands on at `at`.
        level.setBlock(at.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.TRELLIS.get()));
        // Using y 63 places the trellis one block up, at `at`.
        s.input("use -10 63 12");
        assertTrue(level.getBlockState(at).is(FoxBlocks.TRELLIS.get()));
        s.player.setGameMode(GameType.CREATIVE);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.GRAPE_SEEDS.get()));
        s.input("use -10 64 12");
        // The seeds turn the trellis block itself into GRAPE_CROP, so the trellis only shows again
        // once the crop is broken.
        assertTrue(level.getBlockState(at).is(FoxBlocks.GRAPE_CROP.get()));
        s.input("/culture stade -10 64 12 3");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_HOE));
        s.input("use -10 64 12");
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1)).stream()
                .anyMatch(e -> e.getItem().is(FoxItems.GRAPE.get())));
        // The harvest keeps the crop in place and only drops its AGE to regrowAge, rather than
        // clearing the block.
        assertEquals(CropKind.GRAPE.regrowAge, level.getBlockState(at).getValue(ElvaniaCropBlock.AGE));
        s.server.execute(() -> s.player.gameMode.destroyBlock(at));
        s.input("tick");
        // After the crop is destroyed and a tick has run, the block at `at` is a trellis again.
        assertTrue(level.getBlockState(at).is(FoxBlocks.TRELLIS.get()));
        s.player.setGameMode(GameType.SURVIVAL);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Removes the dropped grapes and any other loose items near the spot.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2)).forEach(ItemEntity::discard);
    }
}
