package com.dornetor.mod.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.farming.CookingMenuScreen;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CookingTableBlockTest {
    @Test
    void placedTableOpensItsMenuFromEitherHalfAndBreaksWhole() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        BlockPos main = new BlockPos(-8, 64, -8);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.COOKING_TABLE.get()));
        s.input("use -8 63 -8");
        BlockPos pot = main.relative(CookingTableBlock.potSide(level.getBlockState(main)));
        assertTrue(level.getBlockState(pot).getValue(CookingTableBlock.POT));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Clic sur l'âtre : le menu est celui du plan de travail.
        assertEquals(List.of("[packet] open screen Table de cuisine"),
                s.input("use " + pot.getX() + " 64 " + pot.getZ()));
        assertEquals(main, assertInstanceOf(CookingMenu.class, s.client.player.containerMenu).pos);
        assertInstanceOf(CookingMenuScreen.class, s.client.screen);
        s.client.setScreen(null);
        s.server.execute(s.player::closeContainer);
        // Casser l'âtre emporte la table entière et rend un seul poste.
        s.server.execute(() -> s.player.gameMode.destroyBlock(pot));
        s.input("tick");
        assertTrue(level.getBlockState(main).isAir());
        assertTrue(level.getBlockState(pot).isAir());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(main).inflate(2));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(FoxItems.COOKING_TABLE.get()));
        drops.get(0).discard();
    }
}
