/*
 * Tests the player shop sign from three sides. The seller's client packets sell items, turn the
 * seller into a sign and fold it. ServerBridge places a sign directly with a given owner. An owner
 * whose stock sold out while away logs back in. Each test checks the block at fixed positions, the
 * block entity's owner and showcase, the switch between spectator and survival, and the action bar
 * text. The send helper posts a payload from the client and ticks until the expected line appears.
 */
package com.dornetor.mod.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.client.auction.AuctionListingCache;
import com.dornetor.mod.network.AuctionBuyPacket;
import com.dornetor.mod.network.AuctionSellPacket;
import com.dornetor.mod.network.BecomeShopPacket;
import com.dornetor.mod.network.LeaveShopPacket;

import host.Booted;
import host.Start;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class PlayerShopBlockTest {
    /** The client sends the payload; ticks until the action bar shows {@code until}. */
    static List<String> send(Start s, CustomPacketPayload payload, String until) throws InterruptedException {
        // Only lines logged after this index count, so action bar text left by earlier tests
        // cannot end the wait.
        int from = s.seen.size();
        PacketDistributor.sendToServer(payload);
        List<String> told = new ArrayList<>();
        // At most 200 rounds of one tick plus 10 ms. On timeout the lines seen so far are
        // returned, and the caller's assertion fails on them.
        for (int i = 0; i < 200 && !told.contains(until); i++) {
            s.tick(1);
            Thread.sleep(10);
            // The slice is copied with toList while holding the list's monitor, because a subList
            // view must not be read once the block is left.
            synchronized (s.seen) {
                told = s.seen.subList(from, s.seen.size()).stream().filter(l -> l.startsWith("[action bar] ")).toList();
            }
        }
        return told;
    }

    @Test
    void sellerBecomesASignThatKeepsOwnerAndShowcaseThenFoldsUp() throws Exception {
        Start s = Booted.get();
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 4));
        // Four emeralds from the selected slot go on sale at 50 coins. The showcase checked later
        // must hold these same 4.
        assertTrue(send(s, new AuctionSellPacket(s.player.getInventory().selected, 4, 50),
                "[action bar] Mis en vente : 4 × item.minecraft.emerald pour 50 pièces.").size() > 0);
        BlockPos at = new BlockPos(20, 64, 20);
        // A clear spot on solid ground, whatever the tests before left there.
        s.server.overworld().setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        // Stone at y 63 and air from 64 to 66 give the sign solid ground and room, whatever
        // earlier tests built there.
        for (int y = 0; y < 3; y++) s.server.overworld().setBlock(at.above(y), Blocks.AIR.defaultBlockState(), 3);
        s.player.teleportTo(20.5, 64, 20.5);
        s.player.setOnGround(true);
        assertTrue(send(s, new BecomeShopPacket(), "[action bar] Ta boutique est ouverte : elle vend même après ton départ.")
                .contains("[action bar] Ta boutique est ouverte : elle vend même après ton départ."));
        var shop = assertInstanceOf(PlayerShopBlockEntity.class, s.server.overworld().getBlockEntity(at));
        assertEquals(s.player.getUUID(), shop.getOwnerId());
        assertEquals("Dev", shop.getOwnerName());
        assertTrue(shop.showcase().stream().anyMatch(i -> i.is(Items.EMERALD) && i.getCount() == 4));
        // Becoming a shop puts the seller in spectator mode. Folding the shop must give back
        // survival, as checked below.
        assertEquals(GameType.SPECTATOR, s.player.gameMode.getGameModeForPlayer());
        // Le vendeur clique sa propre pancarte.
        assertEquals(List.of("[action bar] C'est ta boutique."), s.input("use 20 64 20").stream().filter(l -> l.startsWith("[action bar]")).toList());
        assertTrue(send(s, new LeaveShopPacket(), "[action bar] Ta boutique est repliée.").contains("[action bar] Ta boutique est repliée."));
        assertTrue(s.server.overworld().getBlockState(at).isAir());
        assertEquals(GameType.SURVIVAL, s.player.gameMode.getGameModeForPlayer());
        // The player is moved away and taken off the ground so later tests do not start on this
        // spot.
        s.player.teleportTo(0, 65, 0);
        s.player.setOnGround(false);
    }

    @Test
    void signPlacedThroughTheBridgeKeepsItsOwnerResistsBreakingAndClearsWithoutAShop() {
        Start s = Booted.get();
        String owner = UUID.randomUUID().toString();
        // The sign is placed with yaw 90f for a random owner named Autre. The test expects it to
        // face EAST.
        assertTrue(ServerBridge.placePlayerShop("overworld", 22, 64, -22, 90f, owner, "Autre"));
        assertEquals(owner, ServerBridge.playerShopOwner("overworld", 22, 64, -22));
        assertEquals(Direction.EAST, s.server.overworld().getBlockState(new BlockPos(22, 64, -22)).getValue(PlayerShopBlock.FACING));
        // destroyBlock runs on the server thread. The next tick must show the refusal, and the
        // sign must still be there for the click that follows.
        s.server.execute(() -> s.player.gameMode.destroyBlock(new BlockPos(22, 64, -22)));
        assertTrue(s.input("tick").contains("[action bar] Cette boutique n'est pas à vous."));
        // Aucune boutique enregistrée derrière cette pancarte : le clic la retire.
        assertEquals(List.of("[action bar] Cette boutique n'existe plus."),
                s.input("use 22 64 -22").stream().filter(l -> l.startsWith("[action bar]")).toList());
        assertTrue(s.server.overworld().getBlockState(new BlockPos(22, 64, -22)).isAir());
    }

    /** Tout se vend pendant que le vendeur est parti : à son retour, la pancarte se replie et il retrouve son mode. */
    @Test
    void anOwnerWhoseShopSoldOutWhileAwayGetsItsModeBackOnReturn() throws Exception {
        Start s = Booted.get();
        // A second player, Vendeur, joins. The finally block logs it out and deletes its player
        // data file, so no saved state is carried over.
        s.input("join Vendeur");
        ServerPlayer seller = s.server.getPlayerList().getPlayerByName("Vendeur");
        BlockPos at = new BlockPos(24, 64, 20);
        s.server.overworld().setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        for (int y = 0; y < 3; y++) s.server.overworld().setBlock(at.above(y), Blocks.AIR.defaultBlockState(), 3);
        try {
            // Le vendeur met 2 émeraudes en vente et se met en pancarte, comme ses paquets le demandent.
            seller.getInventory().setItem(0, new ItemStack(Items.EMERALD, 2));
            // Two emeralds from slot 0 go on sale at 7 coins. The loop ticks until the listing
            // shows up in the client-side AuctionListingCache, because its id is needed for the
            // purchase.
            ServerBridge.forwardAuctionSell(seller.getUUID(), 0, 2, 7);
            for (int i = 0; i < 200 && AuctionListingCache.getAll().stream().noneMatch(e -> e.sellerName().equals("Vendeur")); i++) {
                s.tick(1);
                Thread.sleep(10);
            }
            seller.teleportTo(24.5, 64, 20.5);
            seller.setOnGround(true);
            ServerBridge.forwardBecomeShop(seller.getUUID());
            s.tick(1);
            assertEquals(GameType.SPECTATOR, seller.gameMode.getGameModeForPlayer());
            // Removing the seller from the player list takes it offline while its sign stays in
            // the world.
            s.server.getPlayerList().remove(seller);
            // Dev achète tout pendant son absence.
            s.input("/eco give Dev 7");
            int id = AuctionListingCache.getAll().stream().filter(e -> e.sellerName().equals("Vendeur")).findFirst().orElseThrow().id();
            assertTrue(send(s, new AuctionBuyPacket(id), "[action bar] Acheté : 2 × item.minecraft.emerald pour 7 pièces.")
                    .contains("[action bar] Acheté : 2 × item.minecraft.emerald pour 7 pièces."));
            // On rejoining, the sold-out sign must be gone and the seller must be back in
            // survival.
            s.input("join Vendeur");
            assertEquals(GameType.SURVIVAL, s.server.getPlayerList().getPlayerByName("Vendeur").gameMode.getGameModeForPlayer());
            assertTrue(s.server.overworld().getBlockState(at).isAir());
        } finally {
            ServerPlayer back = s.server.getPlayerList().getPlayerByName("Vendeur");
            if (back != null) s.server.getPlayerList().remove(back);
            Files.deleteIfExists(s.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(seller.getStringUUID() + ".dat"));
        }
    }
}
