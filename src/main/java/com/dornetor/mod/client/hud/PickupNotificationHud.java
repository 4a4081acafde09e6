/*
 * Keeps the pickup notification lines in one insertion-ordered map keyed by item id, plus one
 * reserved key for coin-balance changes. push and pushMoney merge into an existing line by
 * removing and reinserting it, which moves it to the newest position and restarts its timer, then
 * drop the oldest lines beyond six. snapshot removes expired lines and returns an immutable copy
 * for the renderer. All three methods synchronize on the class, so pickups and rendering never
 * touch the map at the same time.
 */
package com.dornetor.mod.client.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * File des notifications d'objets ramassés : chaque type d'objet occupe UNE ligne qui se cumule,
 * expire après 3 s, et au plus six lignes sont gardées (les plus anciennes sont retirées).
 */
public final class PickupNotificationHud {

    /**
     * purse is -1 for item lines; money lines carry the balance after the change.
     */
    public record Entry(ResourceLocation itemId, int count, long expiresAtMs, int rarityColor, long purse) {
        public Entry(ResourceLocation itemId, int count, long expiresAtMs, int rarityColor) { this(itemId, count, expiresAtMs, rarityColor, -1L); }
        public boolean money() { return purse >= 0; } // entrée pièces : variation du solde de la bourse

    }

    /** Objet dont l'icône représente les pièces. */
    private static final ResourceLocation MONEY = ResourceLocation.fromNamespaceAndPath("minecraft", "gold_nugget");
    /** Clé réservée à la ligne des pièces. */
    private static final ResourceLocation MONEY_KEY = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "_bourse");
    private static final long DISPLAY_MS = 3000L;
    private static final int MAX_VISIBLE = 6;

    /** Cumule une variation de solde sur la ligne réservée aux pièces. */
    public static synchronized void pushMoney(long delta, long purse) {
        // A zero change adds no line and leaves any existing money line's timer as it is.
        if (delta == 0) return;
        long now = System.currentTimeMillis();
        Entry existing = active.remove(MONEY_KEY);
        // Adding in long avoids overflow, and the sum is then clamped to the int range when
        // stored.
        long total = (existing != null ? existing.count() : 0) + delta;
        // reste affichée 1,5 s de plus que les objets ; le solde affiché reste l'absolu.
        active.put(MONEY_KEY, new Entry(MONEY, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, total)), now + DISPLAY_MS + 1500L, 0xFFF5BF7A, purse));
        // Evicts the first key, which is the oldest line; the money line was just reinserted at
        // the end, so it survives.
        while (active.size() > MAX_VISIBLE) { var it = active.keySet().iterator(); it.next(); it.remove(); }
    }

    /**
     * Insertion order doubles as age order, because every update removes the key and puts it back
     * last.
     */
    private static final Map<ResourceLocation, Entry> active = new LinkedHashMap<>();

    private PickupNotificationHud() {}

    /** Incrémente la ligne pour cet objet (et la replace en dernière position), cumule les ramassages. */
    public static synchronized void push(ResourceLocation itemId, int count, int rarityColor) {
        long now = System.currentTimeMillis();
        Entry existing = active.remove(itemId);
        int total = (existing != null ? existing.count() : 0) + count;
        // A non-zero colour from the new pickup wins; otherwise the line keeps its earlier colour.
        int color = rarityColor != 0 ? rarityColor : (existing != null ? existing.rarityColor() : 0);
        // Example: pushing 2 and then 3 of one item within 3 s gives one line "x5" that expires 3
        // s after the second push.
        active.put(itemId, new Entry(itemId, total, now + DISPLAY_MS, color));
        while (active.size() > MAX_VISIBLE) { var it = active.keySet().iterator(); it.next(); it.remove(); }
    }

    /** Instantané des entrées encore visibles, la plus récente en dernier. */
    public static synchronized List<Entry> snapshot() {
        long now = System.currentTimeMillis();
        // Lines are removed once now reaches their expiry time, so the renderer never receives an
        // expired entry.
        active.entrySet().removeIf(e -> e.getValue().expiresAtMs() <= now);
        return List.copyOf(active.values());
    }
}
