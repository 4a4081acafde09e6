/*
 * Single-method callback that receives a player UUID and a cubee type as a string.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface CubeeGiveListener {
    void onGive(UUID player, String cubeeType);
}
