/*
 * Places spruce vertical slabs in two ways and checks their FACING value. On the floor, the slab
 * follows the direction the player is looking. Against a wall face, it points back toward the
 * wall.
 */
package com.dornetor.mod.building;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class VerticalSlabsTest {
    @Test
    void aVerticalSlabStandsAgainstTheWallClickedOrAwayFromThePlayerOnTheFloor() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "spruce_vertical_slab"));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
        // On the floor, looking east: the slab fills the east half.
        s.player.moveTo(320.5, 64, 330.5, -90, 0);
        s.input("use 321 63 330");
        assertEquals(Direction.EAST, level.getBlockState(new BlockPos(321, 64, 330)).getValue(VerticalSlabs.Slab.FACING));
        // Against the south face of a wall: the slab fills the north half, against it.
        BlockPos wall = new BlockPos(320, 64, 334);
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // Clicking the south face of the stone at 320 64 334 places the slab at 320 64 335. Its
        // FACING must be NORTH, toward the stone.
        s.input("use 320 64 334 south");
        assertEquals(Direction.NORTH, level.getBlockState(wall.south()).getValue(VerticalSlabs.Slab.FACING));
    }
}
