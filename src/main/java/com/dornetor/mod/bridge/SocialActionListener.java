/*
 * Single-method callback that receives an actor UUID, an action string, a target UUID and the
 * target's name.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface SocialActionListener {
    void onSocialAction(UUID player, String action, UUID target, String targetName);
}
