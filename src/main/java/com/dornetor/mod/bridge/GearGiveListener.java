/*
 * Single-method callback that receives a player UUID and a JSON string that is not yet parsed.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface GearGiveListener {
    void onMessage(UUID player, String rawJson);
}
