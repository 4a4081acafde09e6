/*
 * Sends /hdv and checks that the open_auction_screen payload arrives, that the client then shows
 * AuctionScreen, and that its dump opens with the title line and holds the main labels. The
 * welcome screen is let through and closed first, so it cannot stand in for the auction one.
 */
package com.dornetor.mod.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /hdv: the auction house opens on the client. */
class AuctionScreenTest {
    @Test
    void auctionCommandOpensTheAuctionHouse() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        List<String> shown = s.input("/hdv");
        assertTrue(shown.contains("[payload] foxdeathmod:open_auction_screen"), shown.toString());
        assertTrue(s.client.screen instanceof AuctionScreen, String.valueOf(s.client.screen));
        String text = String.join("\n", s.input("screen"));
        assertTrue(text.startsWith("[screen] AuctionScreen Hôtel des ventes"), text);
        assertTrue(text.contains("  HÔTEL DES VENTES") && text.contains("  Vendre un objet"), text);
        s.client.setScreen(null);
    }
}
