/*
 * Computes a tornado axis that wanders inside its zone along seeded sine waves, so the same seed
 * and age always give the same point.
 */
package com.dornetor.mod.catastrophe;

/**
 * Tornade — calcul de la trajectoire de son axe.
 */
public final class Tornade {
    private Tornade() {}

    /**
     * Axe au sol de la tornade à l'âge {@code age} : sinus décalés selon le seed,
     * amplitude 55 % du rayon autour du centre.
     */
    public static double[] axis(long seed, double cx, double cz, float radius, float age) {
        // The two phase offsets come from separate bit ranges of the seed.
        double p1 = (seed & 0x3FF) / 163.0;
        double p2 = ((seed >> 10) & 0x3FF) / 163.0;
        double ampl = radius * 0.55;
        double t = age * 0.0035;
        return new double[] {
            cx + ampl * Math.sin(t + p1) * Math.cos(t * 0.6 + p2),
            cz + ampl * Math.sin(t * 1.3 + p2),
        };
    }
}
