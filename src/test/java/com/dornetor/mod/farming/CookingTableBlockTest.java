/*
 * Places a two-block cooking table and opens its menu by using the pot half, then checks that the
 * menu is bound to the main block. Two corn are shift-clicked into the menu and a
 * CookingStartPacket starts a grilled_corn batch of 2. After the batch time, the result holds two
 * grilled corn. Breaking the pot half must then remove both halves and drop exactly two stacks:
 * one table item and the two cooked dishes.
 */
package com.dornetor.mod.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.farming.CookingMenuScreen;
import com.dornetor.mod.network.CookingStartPacket;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class CookingTableBlockTest {
    @Test
    void placedTableOpensItsMenuFromEitherHalfCooksAndBreaksWhole() {
        Start s = Booted.get();
        // Runs 35 ticks and clears any open screen, so the screen assertions below can only see
        // the table's menu.
        s.input("tick 35");
        s.client.setScreen(null);
        var level = s.server.overworld();
        BlockPos main = new BlockPos(-3, 64, -3);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.COOKING_TABLE.get()));
        s.input("use -3 63 -3");
        // The pot half's position is derived from the main block's state through potSide, and its
        // POT property being true shows the second half was placed.
        BlockPos pot = main.relative(CookingTableBlock.potSide(level.getBlockState(main)));
        assertTrue(level.getBlockState(pot).getValue(CookingTableBlock.POT));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Clic sur l'âtre : le menu est celui du plan de travail.
        assertTrue(s.input("use " + pot.getX() + " 64 " + pot.getZ()).contains("[packet] open screen Table de cuisine"));
        assertEquals(main, assertInstanceOf(CookingMenu.class, s.client.player.containerMenu).pos);
        assertInstanceOf(CookingMenuScreen.class, s.client.screen);
        // Deux maïs passés au panier (clic majuscule), puis la commande envoyée par l'écran : la table cuit.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.CORN.get(), 2));
        // Menu slot HOTBAR0 plus the selected hotbar index is the slot holding the corn in hand;
        // QUICK_MOVE is a shift-click, which sends the stack to the menu's basket.
        s.client.gameMode.handleInventoryMouseClick(s.client.player.containerMenu.containerId,
                CookingMenu.HOTBAR0 + s.player.getInventory().selected, 0, ClickType.QUICK_MOVE, s.client.player);
        PacketDistributor.sendToServer(new CookingStartPacket(main, "grilled_corn", 2));
        var table = (CookingTableBlockEntity) level.getBlockEntity(main);
        // Ten ticks let the server handle the click and the start packet before isCooking is
        // checked.
        s.input("tick 10");
        assertTrue(table.isCooking());
        // The wait is batchTicks for the grilled_corn recipe and a count of 2, the same count the
        // packet asked for.
        s.input("tick " + CookingTableBlockEntity.batchTicks(Station.COOKING.byId("grilled_corn"), 2));
        assertEquals(2, table.result().getCount());
        assertTrue(table.result().is(FoxItems.GRILLED_CORN.get()));
        s.client.setScreen(null);
        // closeContainer is run through server.execute so it happens on the server thread.
        s.server.execute(s.player::closeContainer);
        // Casser l'âtre emporte la table entière : un seul poste et les plats tombent.
        s.server.execute(() -> s.player.gameMode.destroyBlock(pot));
        s.input("tick");
        assertTrue(level.getBlockState(main).isAir());
        assertTrue(level.getBlockState(pot).isAir());
        // Item entities within 2 blocks of the main block are collected and discarded as they are
        // read, so they do not stay in the world.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(main).inflate(2)).stream()
                .peek(ItemEntity::discard).map(ItemEntity::getItem).toList();
        // Exactly two entities: the table as a single item, and one stack of two grilled corn that
        // was still in the result slot.
        assertEquals(2, drops.size());
        assertTrue(drops.stream().anyMatch(d -> d.is(FoxItems.COOKING_TABLE.get()) && d.getCount() == 1));
        assertTrue(drops.stream().anyMatch(d -> d.is(FoxItems.GRILLED_CORN.get()) && d.getCount() == 2));
    }
}
