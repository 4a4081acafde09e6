/*
 * Stores which spell id sits in each of the five slots, with the empty string marking an
 * unassigned slot.
 */
package com.dornetor.mod.client.spell;

import java.util.Arrays;

/**
 * Miroir client de l'assignation des sorts aux slots.
 */
public final class ClientSpellLoadout {
    public static final int SLOT_COUNT = 5;

    private static final String[] spellIds = new String[SLOT_COUNT];
    static { Arrays.fill(spellIds, ""); }

    private ClientSpellLoadout() {}

    public static String get(int slot) {
        return (slot >= 0 && slot < SLOT_COUNT && spellIds[slot] != null) ? spellIds[slot] : "";
    }

    public static void set(int slot, String spellId) {
        if (slot >= 0 && slot < SLOT_COUNT) spellIds[slot] = spellId == null ? "" : spellId;
    }

    public static void syncAll(String[] ids) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Slots past the array's length, or given null, are cleared to empty, and entries
            // beyond SLOT_COUNT are ignored.
            spellIds[i] = (i < ids.length && ids[i] != null) ? ids[i] : "";
        }
    }
}
