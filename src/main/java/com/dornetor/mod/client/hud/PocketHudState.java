/*
 * Holds the client's copy of the purse balance; every change after the first known value is passed
 * to the pickup notifications as a money line, and reset makes the next value count as a starting
 * balance again.
 */
package com.dornetor.mod.client.hud;

/** État client du solde de la bourse. Consultable depuis n'importe où. */
public final class PocketHudState {

    private PocketHudState() {}

    private static long amount = 0L;
    private static boolean known = false;

    public static long getAmount() {
        return amount;
    }

    public static void set(long value) {
        // Chaque variation de solde passe par les notifications d'objets, sauf au tout premier
        // échantillon (le solde initial n'est pas un gain).
        if (known && value != amount) {
            PickupNotificationHud.pushMoney(value - amount, value);
        }
        // This is set only after the comparison, so the very first value produces no notification.
        known = true;
        amount = value;
    }

    /** Remise à zéro. */
    public static void reset() {
        known = false;
        amount = 0L;
    }
}
