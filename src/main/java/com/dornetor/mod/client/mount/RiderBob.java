/*
 * Computes a vertical bob for a riding player from the mount's motion and applies it around each
 * player render. offset keeps per-mount phase, amplitude, rate, timestamp and smoothed speed in a
 * weak map. The Pre handler pushes the pose stack and translates it, and the Post handler pops it
 * only for players it pushed, so pushes and pops stay paired.
 */
package com.dornetor.mod.client.mount;

import com.dornetor.mod.client.claude.ClaudeTune;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Bobs a riding player up and down while rendering, with amplitude and rate depending
 * on whether the mount is idle, moving or flying. The offset is applied as a single
 * vertical translation of the player's pose stack.
 */
public final class RiderBob {

    public static final String BONE = "mount";

    // Bob amplitudes in blocks, rates in hertz.
    private static final double IDLE_AMP = 0.012, IDLE_HZ = 0.35;
    private static final double WALK_AMP = 0.035, RUN_AMP  = 0.065;
    /** Blocks/sec of mount speed per hertz of bob while moving. */
    private static final double STRIDE = 1.7;
    private static final double FLY_AMP = 0.055, FLY_HZ = 1.2;
    /** Time constant, in seconds, for easing between bob states. */
    private static final double BLEND_S = 0.35;

    private RiderBob() {}

    /**
     * Per-mount bob state: phase, current amplitude, current rate, last update time
     * (nanoseconds) and smoothed speed. Keyed by the mount entity.
     */
    private static final Map<Entity, double[]> STATE = new WeakHashMap<>();

    private static double tune(String k, double def) {
        // Looks up an override under the key "riderbob." plus the name, with the constant as the
        // default.
        return ClaudeTune.get("riderbob." + k, (float) def);
    }

    /** Does nothing. */
    public static void bone(Entity mount, GeoBone bone) {}

    /**
     * The vertical bob, in blocks. Amplitude and rate ease toward the targets for the
     * mount's current state, so switching states never snaps.
     */
    private static double offset(Entity mount) {
        long now = System.nanoTime();
        double[] s = STATE.get(mount);
        // A new mount starts with phase 0 and amplitude 0 at the idle rate, so the bob fades in
        // instead of popping.
        if (s == null) STATE.put(mount, s = new double[]{0, 0, IDLE_HZ, now, 0});
        // dt is clamped to 0 to 0.1 s, so a long gap between renders cannot jump the phase or the
        // blend.
        double dt = Math.min(0.1, Math.max(0, (now - (long) s[3]) / 1e9));
        s[3] = now;
        // Frame-rate-independent easing: at dt 0.05 s and a 0.35 s constant, k is about 0.13 of
        // the way to the target.
        double k = 1.0 - Math.exp(-dt / tune("blend", BLEND_S));

        // Horizontal movement per tick times 20 ticks per second gives blocks per second.
        double speed = Math.hypot(mount.getX() - mount.xo, mount.getZ() - mount.zo) * 20.0;
        s[4] += (speed - s[4]) * k;                    // smoothed blocks/sec

        // Flying: off the ground, out of water, and not falling fast.
        boolean flying = !mount.onGround() && !mount.isInWater()
                && mount.getDeltaMovement().y > -0.6;

        double amp, hz;
        // The flying amplitude is negated, which flips the bob's phase. Blending from a ground
        // state to flying therefore passes the amplitude through zero.
        if (flying) { amp = -tune("fly_amp", FLY_AMP); hz = tune("fly_hz", FLY_HZ); }
        else if (s[4] > 0.4) { // walking or running — the rate follows the speed
            // At 5 blocks/s, run is about 0.56, so amp is about 0.052 and hz is 5/1.7, about 2.94.
            // The rate is clamped to the range 0.9 to 3.2.
            double run = Math.min(1.0, s[4] / 9.0);
            amp = tune("walk_amp", WALK_AMP) + (tune("run_amp", RUN_AMP) - tune("walk_amp", WALK_AMP)) * run;
            hz = Math.max(0.9, Math.min(3.2, s[4] / tune("stride", STRIDE)));
        } else { amp = tune("idle_amp", IDLE_AMP); hz = tune("idle_hz", IDLE_HZ); }
        s[1] += (amp - s[1]) * k; s[2] += (hz - s[2]) * k;

        s[0] = (s[0] + Math.PI * 2 * s[2] * dt) % (Math.PI * 2); // integrate so rate changes stay smooth
        return s[1] * Math.sin(s[0]);
    }

    /**
     * Players whose pose stack was pushed at Pre and must be popped at Post.
     */
    private static final Set<Integer> PUSHED = new HashSet<>();

    /**
     * Moves a riding player by the mount's bob offset before rendering.
     */
    public static void onRenderPre(RenderPlayerEvent.Pre e) {
        Player p = e.getEntity();
        Entity mount = p.getVehicle();
        if (mount == null) return;
        double dy = offset(mount);
        // Offsets under a thousandth of a block skip the push, and they are then also missing from
        // PUSHED.
        if (Math.abs(dy) < 0.001) return;
        e.getPoseStack().pushPose();
        e.getPoseStack().translate(0, dy, 0);
        PUSHED.add(p.getId());
    }

    public static void onRenderPost(RenderPlayerEvent.Post e) {
        // remove returns true only for ids added at Pre, so a pop always matches a push.
        if (PUSHED.remove(e.getEntity().getId())) e.getPoseStack().popPose();
    }
}
