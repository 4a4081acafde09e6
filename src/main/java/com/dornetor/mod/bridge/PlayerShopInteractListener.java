/*
 * Single-method callback that receives a player UUID and integer x, y, z coordinates, with no
 * sneaking flag.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface PlayerShopInteractListener {
    void onInteract(UUID player, int x, int y, int z);
}
