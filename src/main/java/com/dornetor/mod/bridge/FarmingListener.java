/*
 * Single-method callback that receives a player UUID, a crop hint string and a count.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface FarmingListener {
    void onFarming(UUID player, String cropHint, int count);
}
