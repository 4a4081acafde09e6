/*
 * Keeps, per ship, the anchored flag last seen and the spin in progress; angle detects a change of
 * that flag and starts a new spin from the angle shown at that moment. Ships are weak keys, so
 * entries go once the entity is no longer referenced.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipEntity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Anchor-windlass animation: on every up/down transition (server
 * `anchored`), a 2-turn spin — lowering takes 2 s with a quick start,
 * hoisting takes 3 s with a smooth start. Client-side state per ship;
 * at rest, the angle stays where the last spin ended.
 */
public final class CapstanSpin {
    private CapstanSpin() {}

    private static final class State {
        boolean down;
        float base;       // angle locked at the time of the transition
        long start = Long.MIN_VALUE;
        int dir;          // +1 lowering, -1 hoisting
    }

    private static final Map<ShipEntity, State> STATES = new WeakHashMap<>();
    private static final float TURNS = 2f;

    /** Current rotation in degrees. */
    public static float angle(final ShipEntity ship, final float pt) {
        // A first sighting records the current flag, so an already anchored ship does not spin on
        // first render.
        final State s = STATES.computeIfAbsent(ship, x -> { final State n = new State(); n.down = x.anchored(); return n; });
        final float t = ship.tickCount + pt;
        final boolean down = ship.anchored();
        if (down != s.down) {
            // Taking the base from the current angle lets a reversal mid-spin continue from where
            // the part is.
            s.base = current(s, t);
            s.start = ship.tickCount;
            s.dir = down ? 1 : -1;
            s.down = down;
        }
        return current(s, t);
    }

    private static float current(final State s, final float t) {
        if (s.start == Long.MIN_VALUE) return s.base;
        final float dur = s.dir > 0 ? 40f : 60f; // 2 s down, 3 s up at 20 tps
        // Lowering at 20 ticks gives k 0.5, ease 0.75, base + 540°; hoisting at 30 ticks gives
        // ease 0.5, base - 360°.
        final float k = Math.min(1f, (t - s.start) / dur);
        final float ease = s.dir > 0
                ? 1f - (1f - k) * (1f - k)                 // quick start, ease-out
                : (k * k * (3f - 2f * k));                 // smoothstep for the startup
        return s.base + s.dir * ease * TURNS * 360f;
    }
}
