/*
 * Gives struck node entities a short wobble and swell while they are drawn. hit() records the
 * time, a random horizontal axis and a strength factor under the entity id, and apply() turns that
 * record into a rotation and a scale on the pose stack. The records sit in a plain static HashMap,
 * and apply() drops an entry the first time it finds it older than 0.7 s.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.client.claude.ClaudeTune;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

/**
 * Feedback des nœuds frappes : une oscillation amortie autour d'un axe
 * horizontal aleatoire + un bref gonflement de taille, pendant 0.7 s.
 */
public final class NodeHitFx {

    /**
     * `at` is wall-clock milliseconds, `axis` an angle in radians in [0, 2π), and `k` an amplitude
     * factor in [0.8, 1.2).
     */
    private record Hit(long at, float axis, float k) {}
    private static final Map<Integer, Hit> HITS = new HashMap<>();

    private NodeHitFx() {}

    public static void hit(int entityId) {
        // A new hit on the same id replaces the old record and restarts the effect.
        HITS.put(entityId, new Hit(System.currentTimeMillis(),
                (float) (Math.random() * Math.PI * 2), 0.8f + (float) Math.random() * 0.4f));
    }

    /** Applique l'effet dans le pose. */
    public static void apply(PoseStack pose, int entityId) {
        var h = HITS.get(entityId);
        if (h == null) return;
        float t = (System.currentTimeMillis() - h.at) / 1000f;
        if (t > 0.7f) { HITS.remove(entityId); return; }
        // A damped sine in degrees. With the defaults at t = 0.1 s the angle is
        // 15·k·e^-0.6·sin(3), which is about 1.16·k degrees.
        float ang = tune("node.wobble", 15f) * h.k * (float) Math.exp(-tune("node.damp", 6f) * t)
                * (float) Math.sin(t * tune("node.freq", 30f));
        // The swell ramps in over the first 0.05 s, so s reaches 1.16 at t = 0.05 and then follows
        // a decaying cosine back toward 1.
        float grow = Math.min(1f, t / 0.05f);
        float u = Math.max(0f, t - 0.05f);
        float s = 1f + tune("node.pop", 0.16f) * grow * (float) Math.exp(-8f * u) * (float) Math.cos(u * 20f);
        // The axis (cos a, 0, sin a) is unit length and lies in the horizontal plane.
        pose.mulPose(new Quaternionf().rotationAxis(
                (float) Math.toRadians(ang), (float) Math.cos(h.axis), 0f, (float) Math.sin(h.axis)));
        pose.scale(s, s, s);
    }

    /**
     * Reads a named tuning value, falling back to the given default.
     */
    private static float tune(String key, float def) {
        return ClaudeTune.get(key, def);
    }
}
