/*
 * Holds the last equipment-stats snapshot the server sent (EquipmentStatsPacket, 23 derived combat
 * values). sync replaces it whole with one volatile write, so a reader never sees a half-updated
 * sheet.
 */
package com.dornetor.mod.client.stats;

import com.dornetor.mod.network.EquipmentStatsPacket;

/** Stats d'équipement du joueur local, reçues du serveur. */
public final class EquipmentStatsState {

    /** Null until the first packet arrives. */
    private static volatile EquipmentStatsPacket current;

    private EquipmentStatsState() {}

    /** Remplace l'état courant par le paquet reçu. */
    public static void sync(EquipmentStatsPacket packet) {
        current = packet;
    }
}
