/*
 * Keeps one shared, static list of auction entries that set replaces and getAll returns, starting
 * empty.
 */
package com.dornetor.mod.client.auction;

import com.dornetor.mod.network.AuctionSyncPacket;

import java.util.List;

/**
 * Client-side store for the list of active auction listings.
 */
public final class AuctionListingCache {

    /**
     * Starts as an empty immutable list, so getAll returns an empty list before any set call.
     */
    private static List<AuctionSyncPacket.Entry> listings = List.of();

    private AuctionListingCache() {}

    public static void set(List<AuctionSyncPacket.Entry> newListings) {
        listings = newListings;
    }

    public static List<AuctionSyncPacket.Entry> getAll() {
        return listings;
    }
}
