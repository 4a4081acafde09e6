package com.dornetor.mod.bridge;

import java.util.UUID;

/**
 * Assignation d'un sort ({@code spell}) sur un slot de sort du joueur.
 */
public interface SpellSlotAssignListener {
    /**
     * The slot is an int and the spell is passed by its string name.
     */
    void onAssign(UUID player, int slot, String spell);
}
