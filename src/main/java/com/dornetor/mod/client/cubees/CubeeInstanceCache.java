/*
 * Holds, in one static field, the most recent list of owned cubee instance entries received by the
 * client. set replaces the list reference and getOwned returns that same reference.
 */
package com.dornetor.mod.client.cubees;

import com.dornetor.mod.network.CubeeInstancesSyncPacket;

import java.util.List;

/**
 * Dernière liste d'instances de cubees possédées reçue côté client.
 */
public final class CubeeInstanceCache {
    private CubeeInstanceCache() {}

    /**
     * Starts as an immutable empty list, so reads before the first set get no entries rather than
     * null.
     */
    private static List<CubeeInstancesSyncPacket.Entry> owned = List.of();

    public static void set(List<CubeeInstancesSyncPacket.Entry> instances) {
        owned = instances;
    }

    public static List<CubeeInstancesSyncPacket.Entry> getOwned() {
        return owned;
    }
}
