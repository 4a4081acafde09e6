/*
 * Keeps a set of reason strings per player. A player is muted while the set is non-empty, so
 * separate sources can mute and unmute without overriding each other.
 */
package com.dornetor.mod.voice;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serverseitige Sprachsperre je Spieler. Pro Spieler werden Gründe gesammelt; der Spieler bleibt
 * gemutet, solange mindestens ein Grund gesetzt ist. Die Mikrofonpakete gemuteter Spieler
 * verwirft {@link ModVoiceGroupManager}.
 */
public final class VoiceMute {
    private VoiceMute() {}

    private static final ConcurrentHashMap<UUID, Set<String>> MUTED = new ConcurrentHashMap<>();

    public static void add(UUID u, String reason) {
        // A concurrent key set keeps reasons added from several threads. Adding the same reason
        // twice has no extra effect.
        MUTED.compute(u, (k, s) -> { if (s == null) s = ConcurrentHashMap.newKeySet(); s.add(reason); return s; });
    }

    public static void remove(UUID u, String reason) {
        // atomar; leeres Set ⇒ Eintrag entfernen.
        MUTED.computeIfPresent(u, (k, s) -> { s.remove(reason); return s.isEmpty() ? null : s; });
    }

    public static void clear(UUID u) { MUTED.remove(u); }

    /**
     * A null UUID always counts as not muted.
     */
    public static boolean muted(UUID u) { return u != null && MUTED.containsKey(u); }
}
