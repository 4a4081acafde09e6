package com.dornetor.mod.client.screen;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side gate for the seamless world transition: armed by the threshold
 * fade, active until cleared or until {@link #TIMEOUT_MS} has elapsed.
 */
public final class SeamlessTransitionClientState {

    /** How long an arm stays active. */
    private static final long TIMEOUT_MS = 8_000L;

    /**
     * volatile so a read sees the latest write even from another thread; 0 means disarmed.
     */
    private static volatile long armedUntil;

    private SeamlessTransitionClientState() {}

    /** Arms on the threshold fade. */
    public static void arm() {
        armedUntil = System.currentTimeMillis() + TIMEOUT_MS;
    }

    /** Disarms immediately. */
    public static void clear() {
        armedUntil = 0L;
    }

    /** True while the transition is armed. */
    public static boolean isActive() {
        // Expiry is implicit: nothing clears the value; the comparison just turns false once the
        // clock passes it.
        return System.currentTimeMillis() < armedUntil;
    }

    /** Login hook; does nothing. */
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
    }

}
