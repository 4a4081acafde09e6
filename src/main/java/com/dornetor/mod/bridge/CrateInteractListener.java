/*
 * Single-method callback that receives a player UUID, integer x, y, z coordinates and a sneaking
 * flag.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface CrateInteractListener {
    void onInteract(UUID player, int x, int y, int z, boolean sneaking);
}
