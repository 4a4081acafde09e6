/*
 * Single-method callback that receives a player UUID, a client id string and a JSON payload
 * string.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface StoryMessageListener {
    void onMessage(UUID player, String clientId, String payloadJson);
}
