/*
 * Single-method callback whose only argument is the UUID of the player concerned.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface BecomeShopListener {
    void onBecomeShop(UUID player);
}
