/*
 * Tracks per-slot spell cooldowns as wall-clock end times. Tick counts are converted to
 * milliseconds at start, and remaining seconds or fractions are derived on each read.
 */
package com.dornetor.mod.client.spell;

public final class ClientSpellCooldowns {
    private static final long[] endMillis = new long[ClientSpellLoadout.SLOT_COUNT];

    private ClientSpellCooldowns() {}

    public static void start(int slot, int cooldownTicks) {
        if (slot < 0 || slot >= ClientSpellLoadout.SLOT_COUNT) return;
        // Ticks count as 50 ms each, so a 40-tick cooldown ends 2000 ms from now.
        endMillis[slot] = System.currentTimeMillis() + cooldownTicks * 50L;
    }

    public static float remainingSeconds(int slot) {
        if (slot < 0 || slot >= ClientSpellLoadout.SLOT_COUNT) return 0.0F;
        long ms = endMillis[slot] - System.currentTimeMillis();
        return ms <= 0 ? 0.0F : ms / 1000.0F;
    }

    public static float remainingFraction(int slot, int cooldownTicks) {
        if (cooldownTicks <= 0) return 0.0F;
        float remaining = remainingSeconds(slot);
        float total = cooldownTicks / 20.0F;
        // Example: a 40-tick cooldown with 1 s left gives 1 / 2 = 0.5, and the result is capped at
        // 1.
        return total <= 0 ? 0.0F : Math.min(1.0F, remaining / total);
    }

    public static boolean isOnCooldown(int slot) {
        return remainingSeconds(slot) > 0.0F;
    }
}
