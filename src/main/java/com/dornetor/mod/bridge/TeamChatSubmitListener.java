/*
 * Single-method callback that receives a player UUID and the submitted message text.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface TeamChatSubmitListener {
    void onSubmit(UUID player, String message);
}
