/*
 * Keeps the latest social snapshot: set replaces it whole, and get returns the last one stored.
 */
package com.dornetor.mod.client.social;

import com.dornetor.mod.network.SocialSyncPacket;

import java.util.List;

/** Dernier snapshot social reçu. Pur stockage. */
public final class SocialState {
    /**
     * Volatile so that readers on any thread see the newest snapshot; it starts as an empty
     * snapshot rather than null.
     */
    private static volatile SocialSyncPacket current = empty();

    private SocialState() {
    }

    public static SocialSyncPacket get() {
        return current;
    }

    public static void set(SocialSyncPacket packet) {
        current = packet;
    }

    public static SocialSyncPacket empty() {
        return new SocialSyncPacket(List.of(), List.of(), 0, "", List.of(), "", List.of());
    }
}
