package com.dornetor.mod.bridge;

import java.util.UUID;

/** Activation du sort assigné sur le slot {@code slot} (touches Z X C V B). */
public interface SpellSlotCastListener {
    /**
     * Only the slot is sent; the spell is whatever is assigned to it.
     */
    void onCast(UUID player, int slot);
}
