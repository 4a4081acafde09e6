package com.dornetor.mod.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Découpe/réassemble les messages de récit trop gros pour un seul payload.
 * Le sens S2C utilise de grands morceaux ; le sens C2S des morceaux bien plus petits.
 * Le réassemblage est une simple concaténation des morceaux dans l'ordre.
 */
public final class StoryChunker {

    public static final int S2C_CHUNK = 250_000;
    public static final int C2S_CHUNK = 9_000;

    private StoryChunker() {}

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Découpe une chaîne en morceaux de taille max (au moins 1 morceau). */
    public static List<String> split(String data, int chunk) {
        List<String> out = new ArrayList<>();
        if (data.isEmpty()) {
            out.add("");
            return out;
        }
        for (int i = 0; i < data.length(); i += chunk) {
            out.add(data.substring(i, Math.min(data.length(), i + chunk)));
        }
        return out;
    }

    /** Réassemble des morceaux reçus, identifiés par une clé de source. */
    public static final class Assembler {
        private record Pending(String[] parts, long startedAt) {}

        private final Map<String, Pending> pending = new ConcurrentHashMap<>();

        /**
         * Enregistre un morceau ; renvoie la chaîne complète quand tous sont reçus,
         * sinon null.
         */
        public String accept(String senderKey, int msgId, int part, int parts, String data) {
            if (parts <= 1) return data;
            if (parts > 512 || part < 0 || part >= parts) return null;
            String key = senderKey + "#" + msgId;
            long now = System.currentTimeMillis();
            // Purge des messages incomplets de plus de 30 s
            pending.values().removeIf(p -> now - p.startedAt > 30_000);
            Pending p = pending.computeIfAbsent(key, k -> new Pending(new String[parts], now));
            if (p.parts.length != parts) return null;
            p.parts[part] = data;
            for (String s : p.parts) if (s == null) return null;
            pending.remove(key);
            return String.join("", p.parts);
        }
    }
}
