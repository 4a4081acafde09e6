/*
 * Callback contract for receiving a player's dialogue choice, identified by node id and choice id.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface DialogueChoiceListener {
    void onChoice(UUID player, String nodeId, String choiceId);
}
