/*
 * Single-method callback that receives a player UUID, a slot, a quantity and a long total price.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface AuctionSellListener {
    void onSell(UUID player, int slot, int quantity, long totalPrice);
}
