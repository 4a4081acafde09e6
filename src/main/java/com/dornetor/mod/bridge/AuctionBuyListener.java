/*
 * Single-method callback that receives a player UUID and an integer listing id.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface AuctionBuyListener {
    void onBuy(UUID player, int listingId);
}
