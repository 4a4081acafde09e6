/*
 * Checks the mod's loot chest in two modes: a per-player lot that remembers what that player took,
 * and a shared lot that two viewers see at the same time. Each test places the chest facing east,
 * arms it with setup, opens it through use commands and inspects the open ChestMenu. The two
 * helpers count diamonds in the chest's 27 slots and in the player's main inventory, so a take
 * shows up as a change on both sides.
 */
package com.dornetor.mod.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

import org.junit.jupiter.api.Test;

class LootChestBlockTest {
    /**
     * Sums the diamond counts over the chest's 27 container slots, and returns 0 when none are
     * present.
     */
    static int diamondsIn(ChestMenu menu) {
        int n = 0;
        for (int i = 0; i < 27; i++) if (menu.getContainer().getItem(i).is(Items.DIAMOND)) n += menu.getContainer().getItem(i).getCount();
        return n;
    }

    /**
     * Totals the diamonds in the player's main inventory list only. Empty stacks are not diamonds,
     * so they add nothing.
     */
    static int held(Start s) {
        return s.player.getInventory().items.stream().filter(i -> i.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void armedChestOpensThePlayersLotWhichKeepsWhatIsTaken() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        BlockPos at = new BlockPos(8, 64, -10);
        // Posé et armé comme le font les donjons et les trésors.
        s.server.overworld().setBlock(at, FoxBlocks.LOOT_CHEST.get().defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST), 3);
        var chest = assertInstanceOf(LootChestBlockEntity.class, s.server.overworld().getBlockEntity(at));
        // The chest gets a table, seed 42 and five diamonds as extra stacks. The count below
        // expects all five in the lot.
        chest.setup(Butin.DONJON_PROVISIONS, 42L, List.of(new ItemStack(Items.DIAMOND, 5)));
        // The use reply must include the open-screen packet naming this chest's container title,
        // and the client must then show the mod's chest screen.
        assertTrue(s.input("use 8 64 -10").contains("[packet] open screen container.foxdeathmod.loot.default"));
        assertInstanceOf(com.dornetor.mod.client.screen.LootChestScreen.class, s.client.screen);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, s.player.containerMenu);
        assertEquals(5, diamondsIn(menu));
        // openedBy must now record this player as having opened the chest.
        assertTrue(chest.openedBy(s.player.getUUID()));
        int slot = 0;
        while (!menu.getContainer().getItem(slot).is(Items.DIAMOND)) slot++;
        // This is the inventory's diamond count before the take, so the check below can expect
        // exactly 5 more.
        int held = held(s);
        // Le joueur prend les diamants (clic majuscule), referme, rouvre : son lot s'en souvient.
        s.client.gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.QUICK_MOVE, s.client.player);
        s.client.player.closeContainer();
        s.input("tick");
        assertEquals(held + 5, held(s));
        s.input("use 8 64 -10");
        // Reopening shows the same player's lot with no diamonds, so what was taken is not put
        // back.
        assertEquals(0, diamondsIn(assertInstanceOf(ChestMenu.class, s.player.containerMenu)));
        s.client.player.closeContainer();
        s.client.setScreen(null);
        s.input("tick");
    }

    @Test
    void aSharedChestKeepsWhatOneViewerPutsInWhenAnotherTakes() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        BlockPos at = new BlockPos(10, 64, -10);
        s.server.overworld().setBlock(at, FoxBlocks.LOOT_CHEST.get().defaultBlockState().setValue(ChestBlock.FACING, Direction.EAST), 3);
        var chest = assertInstanceOf(LootChestBlockEntity.class, s.server.overworld().getBlockEntity(at));
        // Shared mode with no table and seed 0, so the lot holds only the five diamonds.
        chest.setShared(true);
        chest.setup(null, 0L, List.of(new ItemStack(Items.DIAMOND, 5)));
        s.input("join Alex");
        ServerPlayer alex = s.server.getPlayerList().getPlayerByName("Alex");
        try {
            // Dev et Alex regardent le même lot ; Dev y pose une émeraude, puis Alex prend les diamants.
            s.input("use 10 64 -10");
            s.input("as Alex use 10 64 -10");
            ChestMenu dev = assertInstanceOf(ChestMenu.class, s.player.containerMenu);
            dev.setCarried(new ItemStack(Items.EMERALD));
            // Clicking slot 5 with PICKUP while carrying an emerald drops the emerald into that
            // slot of the shared lot.
            dev.clicked(5, 0, ClickType.PICKUP, s.player);
            // Alex shift-clicks slot 0. The assertion that follows expects the diamonds to have
            // been there.
            assertInstanceOf(ChestMenu.class, alex.containerMenu).clicked(0, 0, ClickType.QUICK_MOVE, alex);
            // Both views change together: the emerald Dev placed stays in the chest, and Dev's
            // menu shows no diamonds after Alex's take.
            assertTrue(chest.stillHolds(i -> i.is(Items.EMERALD)));
            assertEquals(0, diamondsIn(dev));
        } finally {
            s.client.player.closeContainer();
            s.client.setScreen(null);
            // Alex's inventory is cleared, Alex is removed from the player list and the chest is
            // replaced by air, whether or not the assertions passed.
            alex.getInventory().clearContent();
            s.server.getPlayerList().remove(alex);
            s.server.overworld().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            s.input("tick");
        }
    }
}
