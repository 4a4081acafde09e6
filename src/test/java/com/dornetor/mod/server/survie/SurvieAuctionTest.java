/*
 * Drives the auction house end to end on the booted game. Client payloads and commands go to the
 * server, and the results come back three ways: action-bar lines, the client listing cache, and
 * the Survie web API's /auction list read over HTTP. send watches the shared seen log from the
 * index it held before sending. list gives each test its own listing at a price no other test
 * uses, so lookups by price find it. The other tests cover commands, refusals, permissions and a
 * seller who leaves during a withdrawal.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.client.auction.AuctionListingCache;
import com.dornetor.mod.client.screen.AuctionScreen;
import com.dornetor.mod.entity.AuctionNpcEntity;
import com.dornetor.mod.network.AuctionBuyPacket;
import com.dornetor.mod.network.AuctionCancelPacket;
import com.dornetor.mod.network.AuctionSellPacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import host.Booted;
import host.Start;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class SurvieAuctionTest {
    /** The client sends the payload (as the screen's buttons do); ticks until the player is told something matching. */
    static List<String> send(Start s, CustomPacketPayload payload, Predicate<String> until) throws InterruptedException {
        // Only lines logged after this index answer this request, since seen holds everything the
        // session has shown.
        int from = s.seen.size();
        PacketDistributor.sendToServer(payload);
        List<String> told = new ArrayList<>();
        // At most 200 rounds of one tick and 10 ms. If nothing matches, whatever was collected is
        // returned and the caller's assertion reports it. A predicate of l -> true stops at the
        // first action-bar line.
        for (int i = 0; i < 200 && told.stream().noneMatch(until); i++) {
            s.tick(1);
            Thread.sleep(10);
            // The sublist is read and copied to a fresh list inside seen's lock, so the stream
            // runs over a stable copy.
            synchronized (s.seen) {
                told = s.seen.subList(from, s.seen.size()).stream().filter(l -> l.startsWith("[action bar] ")).toList();
            }
        }
        return told;
    }

    /** The open listings the Survie web API holds. */
    static List<JsonElement> apiListings(Start s) throws Exception {
        // The API listens on loopback at the port the host chose and wants the plugin key header.
        // Its body is a JSON array of listing objects.
        HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s.api.port() + "/auction"))
                .header("X-Plugin-Key", s.api.key()).build();
        String body = HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body).getAsJsonArray().asList();
    }

    static int diamondSlot(Start s) {
        var items = s.player.getInventory().items;
        // Answers the first main-inventory slot holding diamonds, or -1 when there are none.
        for (int i = 0; i < items.size(); i++) if (items.get(i).is(Items.DIAMOND)) return i;
        return -1;
    }

    static int diamonds(Start s) {
        // Sums every diamond stack, so diamonds split over several slots still count in full.
        return s.player.getInventory().items.stream().filter(i -> i.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    /** Buys 3 diamonds with /vendre and lists 2 of them at this price; answers the listing's id. */
    static int list(Start s, long price) throws Exception {
        // Ten coins pay for the 3 diamonds /vendre gives. The sell payload then lists 2 of them,
        // leaving one diamond more than before.
        s.input("/eco give Dev 10");
        s.input("/vendre Dev minecraft:diamond 3 10");
        String posted = "[action bar] Mis en vente : 2 × item.minecraft.diamond pour " + price + " pièces.";
        assertTrue(send(s, new AuctionSellPacket(diamondSlot(s), 2, price), posted::equals).contains(posted));
        // The id is found in the client cache by price, which is why each caller passes a price of
        // its own (31, 32, 33, 35).
        return AuctionListingCache.getAll().stream().filter(e -> e.price() == price).findFirst().orElseThrow().id();
    }

    @Test
    void hdvOpensTheAuctionScreen() {
        Start s = Booted.get();
        s.client.setScreen(null);
        // /hdv answers with a payload that the client turns into the screen. The first rendered
        // line carries the title.
        assertTrue(s.input("/hdv").contains("[payload] foxdeathmod:open_auction_screen"));
        assertInstanceOf(AuctionScreen.class, s.client.screen);
        assertEquals("[screen] AuctionScreen Hôtel des ventes", s.screen().get(0));
        s.client.setScreen(null);
    }

    @Test
    void listingIsPostedToTheApiAndReadBack() throws Exception {
        Start s = Booted.get();
        int held = diamonds(s);
        int id = list(s, 31);
        // Three diamonds bought, two listed: one more than before.
        assertEquals(held + 1, diamonds(s));
        var onApi = apiListings(s).stream().map(JsonElement::getAsJsonObject)
                .filter(o -> o.get("id").getAsInt() == id).findFirst().orElseThrow();
        assertEquals("Dev", onApi.get("sellerName").getAsString());
        assertEquals("minecraft:diamond", onApi.get("itemId").getAsString());
        assertEquals(2, onApi.get("amount").getAsInt());
        assertEquals(31, onApi.get("price").getAsLong());
        var cached = AuctionListingCache.getAll().stream().filter(e -> e.id() == id).findFirst().orElseThrow();
        assertEquals(2, cached.stack().getCount());
    }

    @Test
    void withdrawnListingGivesTheStackBackAndClosesOnTheApi() throws Exception {
        Start s = Booted.get();
        int id = list(s, 32);
        int held = diamonds(s);
        String back = "[action bar] Retiré de la vente : item.minecraft.diamond.";
        // The withdrawal must return both listed diamonds and drop the id from the API and the
        // client cache alike.
        assertTrue(send(s, new AuctionCancelPacket(id), back::equals).contains(back));
        assertEquals(held + 2, diamonds(s));
        assertFalse(apiListings(s).stream().anyMatch(l -> l.getAsJsonObject().get("id").getAsInt() == id));
        assertFalse(AuctionListingCache.getAll().stream().anyMatch(e -> e.id() == id));
    }

    @Test
    void sellBuyAndCancelRequestsThatBreakTheRulesAreRefused() throws Exception {
        Start s = Booted.get();
        int own = list(s, 33);
        int slot = diamondSlot(s);
        // Each request waits with l -> true, so send returns at the first action-bar line and the
        // list must hold exactly that one refusal. Slot 35 and id 99_999 hold no sellable item and
        // no listing here.
        assertEquals(List.of("[action bar] Le prix doit être supérieur à 0."),
                send(s, new AuctionSellPacket(slot, 1, 0), l -> true));
        assertEquals(List.of("[action bar] Cet objet n'est plus disponible."),
                send(s, new AuctionSellPacket(35, 1, 5), l -> true));
        assertEquals(List.of("[action bar] C'est votre propre annonce."),
                send(s, new AuctionBuyPacket(own), l -> true));
        assertEquals(List.of("[action bar] Cette annonce n'existe plus."),
                send(s, new AuctionBuyPacket(99_999), l -> true));
        assertEquals(List.of("[action bar] Impossible de retirer cette annonce."),
                send(s, new AuctionCancelPacket(99_999), l -> true));
        // None of the refusals touched the player's own listing.
        assertTrue(AuctionListingCache.getAll().stream().anyMatch(e -> e.id() == own));
    }

    @Test
    void auctioneerIsPlacedAndRemovedByCommand() {
        Start s = Booted.get();
        // chat keeps only the chat lines of the command's output.
        assertEquals(List.of("[chat] Marchand « essai » posé."), chat(s, "/hdv placenpc essai"));
        assertEquals(1, auctioneers(s));
        assertEquals(List.of("[chat] Marchand « essai » retiré."), chat(s, "/hdv removenpc essai"));
        assertEquals(0, auctioneers(s));
        // Removing the same name a second time answers that there is none, rather than failing.
        assertEquals(List.of("[chat] Aucun marchand « essai »."), chat(s, "/hdv removenpc essai"));
    }

    static List<String> chat(Start s, String line) {
        return s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList();
    }

    static long auctioneers(Start s) {
        // Counts auctioneers within 2 blocks of the player's box, so an NPC placed farther away
        // would not be counted.
        return s.player.serverLevel().getEntitiesOfClass(AuctionNpcEntity.class, s.player.getBoundingBox().inflate(2)).size();
    }

    @Test
    void hdvIsRefusedToANonOp() {
        Start s = Booted.get();
        int from = s.seen.size();
        // The command is queued on the server thread with permission level 0. The single tick lets
        // it run before seen is read.
        s.server.execute(() -> s.server.getCommands().performPrefixedCommand(
                s.player.createCommandSourceStack().withPermission(0), "/hdv"));
        s.tick(1);
        List<String> seen;
        synchronized (s.seen) {
            // Copied under the lock so the assertions below read a list that cannot change.
            seen = List.copyOf(s.seen.subList(from, s.seen.size()));
        }
        assertTrue(seen.contains("[chat] Unknown command at position 0: <--[HERE]"), seen.toString());
        assertFalse(seen.contains("[payload] foxdeathmod:open_auction_screen"), seen.toString());
    }

    /** A seller who leaves before the web API confirms a withdrawal gets the stack at the next login. */
    @Test
    void aStackWithdrawnByASellerWhoLeftIsGivenBackAtTheNextLogin() throws Exception {
        Start s = Booted.get();
        // The join input brings a second player, Vendeuse, onto the server as the seller.
        s.input("join Vendeuse");
        ServerPlayer seller = s.server.getPlayerList().getPlayerByName("Vendeuse");
        seller.getInventory().clearContent();
        // The inventory is cleared first, so slot 0 holds exactly the 2 emeralds listed below.
        seller.getInventory().add(new ItemStack(Items.EMERALD, 2));
        // The bridge is called directly with the seller's UUID, because a client payload would
        // come from Dev.
        ServerBridge.forwardAuctionSell(seller.getUUID(), 0, 2, 35);
        // Polls up to 200 rounds until the client cache shows the listing priced 35.
        for (int i = 0; i < 200 && AuctionListingCache.getAll().stream().noneMatch(e -> e.price() == 35); i++) {
            s.tick(1);
            Thread.sleep(10);
        }
        int id = AuctionListingCache.getAll().stream().filter(e -> e.price() == 35).findFirst().orElseThrow().id();
        ServerBridge.forwardAuctionCancel(seller.getUUID(), id);
        // The disconnect is queued on the server thread right after the cancel is forwarded,
        // before any answer can be handled in a tick.
        s.server.execute(() -> seller.connection.disconnect(Component.literal("Parti")));
        // Ticks until the web API has closed the listing, then a little longer for its answer.
        for (int i = 0; i < 200 && apiListings(s).stream().anyMatch(l -> l.getAsJsonObject().get("id").getAsInt() == id); i++) {
            s.tick(1);
            Thread.sleep(10);
        }
        for (int i = 0; i < 20; i++) {
            s.tick(1);
            Thread.sleep(10);
        }
        s.input("join Vendeuse");
        // After logging in again Vendeuse is a new ServerPlayer, so the emeralds are counted on
        // this object, not on seller.
        ServerPlayer back = s.server.getPlayerList().getPlayerByName("Vendeuse");
        try {
            assertEquals(2, back.getInventory().items.stream().filter(i -> i.is(Items.EMERALD)).mapToInt(ItemStack::getCount).sum());
        } finally {
            // Disconnecting in finally keeps Vendeuse from staying online for later tests, even
            // when the assertion fails.
            s.server.execute(() -> back.connection.disconnect(Component.literal("Parti")));
            s.tick(1);
        }
    }
}
