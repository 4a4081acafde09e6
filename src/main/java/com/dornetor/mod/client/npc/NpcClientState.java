/*
 * Keeps the client-side NPC display state that the NPC renderer polls every frame. It stores quest
 * markers and forced gestures by npc id, and speech or thought bubbles and wave start times by
 * entity id, all in static concurrent maps. Writers stamp entries with System.currentTimeMillis.
 * Readers measure elapsed time against the same clock and drop bubbles and waves once they have
 * expired. Gestures keep the previous gesture so the renderer can fade between them, and clear()
 * empties every map at once.
 */
package com.dornetor.mod.client.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * État client des PNJ (marqueurs de quête, bulles, saluts, gestes), lu par le rendu des PNJ.
 */
public final class NpcClientState {

    /** Marqueur de quête au-dessus du PNJ (NONE si aucun). */
    public enum Marker { NONE, AVAILABLE, MAIN, REPEATABLE, TURN_IN, PROGRESS }

    /**
     * start and until are epoch milliseconds, and until is start plus the display duration passed
     * to bubble(int, String, int, boolean).
     */
    public record Bubble(String text, long start, long until, boolean thought) {}

    /** npcId -> marqueur de quête. */
    private static final Map<String, Marker> MARKERS = new ConcurrentHashMap<>();
    /** entityId -> bulle de dialogue active. */
    private static final Map<Integer, Bubble> BUBBLES = new ConcurrentHashMap<>();
    /** entityId -> temps du déclenchement de wave (ms). */
    private static final Map<Integer, Long> WAVES = new ConcurrentHashMap<>();

    private NpcClientState() {}

    /** Remplace tous les marqueurs (clé = npcId ; valeur = état en texte). */
    public static void setMarkers(com.google.gson.JsonObject o) {
        // Clearing first makes each call a full snapshot rather than a merge, so npc ids missing
        // from the new object lose their marker.
        MARKERS.clear();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            Marker m;
            switch (e.getValue().getAsString()) {
                case "available" -> m = Marker.AVAILABLE;
                case "main" -> m = Marker.MAIN;
                case "repeatable" -> m = Marker.REPEATABLE;
                case "turnin" -> m = Marker.TURN_IN;
                case "progress" -> m = Marker.PROGRESS;
                default -> m = Marker.NONE;
            }
            // Unknown strings map to NONE and are never stored, so marker() still reports NONE for
            // them through its default.
            if (m != Marker.NONE) MARKERS.put(e.getKey(), m);
        }
    }

    public static Marker marker(String npcId) { return MARKERS.getOrDefault(npcId, Marker.NONE); }

    public static void bubble(int entityId, String text, int ms, boolean thought) {
        long now = System.currentTimeMillis();
        // A new bubble for the same entity replaces the old one and restarts its timer; for
        // example ms=3000 at now=1000 gives until=4000.
        BUBBLES.put(entityId, new Bubble(text, now, now + ms, thought));
    }

    public static void clearBubble(int entityId) { BUBBLES.remove(entityId); }

    /** Bulle active pour cette entité, ou null si aucune/expirée (nettoie au passage). */
    public static Bubble bubble(int entityId) {
        Bubble b = BUBBLES.get(entityId);
        if (b == null) return null;
        // The comparison is strict, so the bubble is still returned when now equals until; expired
        // entries leave the map only here, in clearBubble or in clear.
        if (System.currentTimeMillis() > b.until()) {
            BUBBLES.remove(entityId);
            return null;
        }
        return b;
    }

    /** Déclenche l'animation de salut pour l'entité. */
    public static void wave(int entityId) { WAVES.put(entityId, System.currentTimeMillis()); }

    /** Secondes écoulées depuis le début du wave, ou -1 si aucun/terminé. */
    public static float waveTime(int entityId) {
        Long t = WAVES.get(entityId);
        if (t == null) return -1f;
        float s = (System.currentTimeMillis() - t) / 1000f;
        // A wave started 1500 ms ago yields 1.5; the entry is dropped after 5 s, although
        // NpcPlayerModel only animates the first 2.2 s.
        if (s > 5f) { WAVES.remove(entityId); return -1f; }
        return s;
    }

    /** Geste forcé par npcId (début en ms + geste précédent pour le fondu). */
    public record Gesture(String name, long start, String prev, long prevStart) {}
    private static final Map<String, Gesture> GESTURES = new ConcurrentHashMap<>();

    public static void gesture(String npcId, String name) {
        long now = System.currentTimeMillis();
        Gesture g = GESTURES.get(npcId);
        // Asking again for the current gesture does nothing, so its start time and fade do not
        // restart.
        if (g != null && g.name().equals(name)) return;
        // The outgoing gesture's name and start are kept for the fade; "sit" at 100 followed by
        // "bow" at 400 stores Gesture("bow", 400, "sit", 100), and with no earlier gesture prev is
        // "" and prevStart is now.
        GESTURES.put(npcId, new Gesture(name, now, g == null ? "" : g.name(), g == null ? now : g.start()));
    }

    public static Gesture gesture(String npcId) { return GESTURES.get(npcId); }

    /** Dissipe tous les gestes (nom vide) → les PNJ reprennent leur comportement. */
    public static void resetGestures() {
        // Each entry is overwritten with an empty name instead of being removed, so the fade-out
        // still knows the previous gesture; ids already at "" are skipped by the equality check in
        // gesture().
        for (String id : GESTURES.keySet()) gesture(id, "");
    }

    public static void clear() { MARKERS.clear(); BUBBLES.clear(); WAVES.clear(); GESTURES.clear(); }
}
