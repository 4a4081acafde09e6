package com.dornetor.mod.client.voice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache client : état de mute connu pour chaque joueur (par UUID).
 * Thread-safe, un joueur inconnu est considéré comme non muet.
 */
public final class MicMuteCache {

    private static final Map<UUID, Boolean> muted = new ConcurrentHashMap<>();

    private MicMuteCache() {}

    public static void set(UUID uuid, boolean isMuted) {
        muted.put(uuid, isMuted);
    }

    public static boolean isMuted(UUID uuid) {
        // Absent entries count as not muted.
        return muted.getOrDefault(uuid, false);
    }
}
