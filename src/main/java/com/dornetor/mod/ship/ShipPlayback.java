/*
 * Buffers timestamped position snapshots of a ship steered by someone else and turns them into one
 * smoothed position per game tick. add keeps the snapshots in stamp order. It resets on a new
 * sender or a large backwards jump in stamps, and it keeps an estimated offset between sender
 * stamps and local ticks. step advances a playback clock that trails that estimate by DELAY ticks,
 * interpolating between the snapshots around it and extrapolating briefly when none lies ahead.
 * Both take the same local tick counter.
 */
package com.dornetor.mod.ship;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.util.Mth;

/**
 * Joue un bateau qu'un autre joueur pilote, à partir des photos reçues.
 *
 * On lisse sur une ligne de temps : ce qui s'affiche est toujours un peu
 * DANS LE PASSÉ (4 ticks = 200 ms), entre deux photos du réseau. Une photo
 * plus ancienne que la dernière reçue est ignorée.
 */
final class ShipPlayback {

    static final double DELAY = 4;

    /** Les photos du navire, en cours d'écoulement : tick, x, y, z, cap. */
    private final ArrayDeque<double[]> snaps = new ArrayDeque<>();
    /** À qui appartiennent les photos : un autre émetteur repart à zéro. */
    private int source = Integer.MIN_VALUE;
    /** La position de lecture, en temps-réseau. */
    private double play = Double.NaN;
    /** L'écart estimé entre l'horloge de l'émetteur et celle du jeu. */
    private double offset = Double.NaN;
    /** La dernière photo reçue (pour savoir si le navire navigue encore). */
    private int lastAt = Integer.MIN_VALUE;

    /** Une photo reçue. */
    void add(int src, int stamp, double x, double y, double z, float facing, int now) {
        // A different sender invalidates the buffer, the clock and the offset estimate.
        if (src != source) { snaps.clear(); source = src; play = Double.NaN; offset = Double.NaN; }
        double[] last = snaps.peekLast();
        if (last != null && stamp <= last[0]) {
            // Dans le passé, on jette — sauf si l'écart est énorme : l'horloge
            // de l'émetteur a été relancée.
            if (last[0] - stamp > 200) { snaps.clear(); play = Double.NaN; offset = Double.NaN; last = null; }
            else return;
        }
        // The heading is unwrapped against the previous snapshot so interpolation takes the short
        // way round; e.g. a previous 350 and a new 10 store 370.
        double angle = last == null ? facing : last[4] + Mth.wrapDegrees(facing - (float) last[4]);
        snaps.add(new double[]{stamp, x, y, z, angle});
        while (snaps.size() > 60) snaps.poll();
        // L'écart des horloges bouge doucement.
        lastAt = now;
        // The sample is the sender stamp minus the local tick. A gap over 40 resets the estimate.
        // Otherwise the estimate moves up by a quarter of the gap but down by only 0.004 of it, so
        // late packets barely drag it back.
        double sample = stamp - now;
        if (Double.isNaN(offset) || Math.abs(sample - offset) > 40) offset = sample;
        else offset += (sample - offset) * (sample > offset ? 0.25 : 0.004);
    }

    /** Le navire a-t-il navigué pour nous ces derniers temps ? */
    boolean active(int now) { return !snaps.isEmpty() && now - lastAt < 40; }

    /** On repart à zéro. */
    void reset() { snaps.clear(); play = Double.NaN; offset = Double.NaN; source = Integer.MIN_VALUE; }

    /**
     * La position à afficher CE TICK-CI : {x, y, z, cap}, ou null.
     */
    double[] step(int now) {
        // Nothing can be shown until at least one snapshot has set the offset.
        if (snaps.isEmpty() || Double.isNaN(offset)) return null;
        double target = now + offset - DELAY;
        // A clock more than 15 ticks from target jumps to it. Otherwise it steps by one tick plus
        // a correction capped at 0.04, e.g. a target 0.5 ahead gives a step of 1.04.
        if (Double.isNaN(play) || Math.abs(play - target) > 15) { play = target; }
        else {
            // Avance d'un tick, à peine corrigée pour suivre l'horloge.
            play += 1 + Mth.clamp(target - (play + 1), -0.04, 0.04);
        }
        // On jette ce qu'on a déjà dépassé de plus d'une photo.
        while (snaps.size() > 3) {
            // The oldest snapshot is dropped only while the second one is more than a tick behind
            // play. This keeps at least three snapshots and one at or before play.
            Iterator<double[]> it = snaps.iterator();
            it.next();
            if (it.next()[0] < play - 1) snaps.poll(); else break;
        }
        double[] a = null, b = null;
        // a becomes the last snapshot at or before play, and b the first one after it.
        for (double[] s : snaps) {
            if (s[0] <= play) a = s; else { b = s; break; }
        }
        // When play precedes every snapshot, a and b are the same, so f is 1 and the earliest
        // snapshot is shown as it is.
        if (a == null) a = b;
        if (b == null) {
            // Plus de photo devant : dernière photo prolongée, au plus de 4 ticks.
            double[] last = null, prev = null;
            for (double[] s : snaps) { prev = last; last = s; }
            // Extrapolates at most 4 ticks past the newest snapshot from its last two, holding y.
            // E.g. prev at stamp 10 with x 0, last at stamp 12 with x 2, and play 13 give extra 1,
            // f 0.5 and x 3.
            double extra = Math.min(play - a[0], 4);
            if (prev == null || a[0] <= prev[0] || extra <= 0) return new double[]{a[1], a[2], a[3], a[4]};
            double f = extra / (a[0] - prev[0]);
            return new double[]{a[1] + (a[1] - prev[1]) * f, a[2], a[3] + (a[3] - prev[3]) * f, a[4] + (a[4] - prev[4]) * f};
        }
        // Equal stamps would divide by zero, so f is forced to 1.
        double f = b[0] == a[0] ? 1 : Mth.clamp((play - a[0]) / (b[0] - a[0]), 0, 1);
        return new double[]{Mth.lerp(f, a[1], b[1]), Mth.lerp(f, a[2], b[2]), Mth.lerp(f, a[3], b[3]), Mth.lerp(f, a[4], b[4])};
    }
}
