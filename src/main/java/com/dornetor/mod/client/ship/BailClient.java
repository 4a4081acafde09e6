/*
 * Animates the held bailing bucket in first person over a fixed duration after local() is called.
 * local records a start time and whether the bucket is full; the registered hand transform then
 * calls progress() every frame to get a 0–1 fraction, or -1 when idle. A full bucket plays a
 * wind-up followed by an overhand fling, and an empty one plays a single dip; offsets and angles
 * are read by key through t, with the shown defaults as fallback.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.claude.ClaudeTune;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * First-person held-item animation for the bailing buckets: a scoop dip, or a
 * wind-up and throw when the bucket is full (timings tunable via ClaudeTune).
 */
public final class BailClient {
    private BailClient() {}

    /**
     * -1 marks no animation running; start and throwing are the only state shared between local()
     * and the render callback.
     */
    private static long start = -1;
    private static boolean throwing;

    /**
     * Calling again while an animation is playing restarts it from zero.
     */
    public static void local(boolean full) { start = System.nanoTime(); throwing = full; }

    private static float progress() {
        if (start < 0) return -1;
        // Elapsed seconds divided by the tuned duration; with the default 0.7 s, 0.35 s elapsed
        // gives 0.5.
        float t = (System.nanoTime() - start) / 1_000_000_000f / t("bail.dur", 0.7f);
        // Once finished, start is reset so later frames return -1 without reading the clock.
        if (t >= 1f) { start = -1; return -1; }
        return t;
    }

    // first-person transform for both bailing buckets
    public static void onClientExtensions(RegisterClientExtensionsEvent e) {
        IClientItemExtensions ext = new IClientItemExtensions() {
            @Override public boolean applyForgeHandTransform(PoseStack pose,
                    LocalPlayer player, HumanoidArm arm,
                    ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
                // Mirrors the horizontal offsets and the Z roll for the left arm.
                float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
                float p = progress();
                // rest pose, lowered while equipping
                pose.translate(side * 0.56f, -0.52f + (p < 0 ? equipProcess * -0.6f : 0), -0.72f);
                // When idle, only the rest pose is applied, including the equip lowering.
                if (p < 0) return true;
                if (throwing) {
                    // wind back low, then a full overhand swing to throw position
                    float wind = smooth(p / 0.30f) * (1f - smooth((p - 0.30f) / 0.15f));
                    // fling rises over 0.30–0.52 and decays over 0.66–1.0; at p=0.5, wind is 0 and
                    // fling is about 0.98.
                    float fling = smooth((p - 0.30f) / 0.22f) * (1f - smooth((p - 0.66f) / 0.34f));
                    pose.translate(-side * t("bail.fp.fling.x", 0.18f) * fling,
                            -t("bail.fp.wind.y", 0.20f) * wind + t("bail.fp.fling.y", 0.34f) * fling,
                            t("bail.fp.wind.z", 0.14f) * wind - t("bail.fp.fling.z", 0.30f) * fling);
                    pose.mulPose(Axis.XP.rotationDegrees(
                            t("bail.fp.wind.rx", 28f) * wind - t("bail.fp.fling.rx", 115f) * fling));
                    pose.mulPose(Axis.ZP.rotationDegrees(
                            -t("bail.fp.wind.rz", 14f) * side * wind));
                } else {
                    // one smooth scoop dip, composed onto the rest pose
                    float dip = (float) Math.sin(Math.PI * Mth.clamp(p / 0.85f, 0f, 1f));
                    // dip is a half sine that peaks at p≈0.425 and stays 0 from p=0.85 until the
                    // end.
                    pose.translate(-side * t("bail.fp.dip.x", 0.10f) * dip,
                            -t("bail.fp.dip.y", 0.42f) * dip, -t("bail.fp.dip.z", 0.18f) * dip);
                    pose.mulPose(Axis.XP.rotationDegrees(-t("bail.fp.dip.rx", 55f) * dip));
                }
                return true;
            }
        };
        // One extension instance serves both the empty and the full bucket, so the animation
        // continues across the item swap.
        e.registerItem(ext, new Item[]{FoxItems.BAILING_BUCKET.get(), FoxItems.BAILING_BUCKET_FULL.get()});
    }

    private static float t(String key, float def) { return ClaudeTune.get(key, def); }

    /**
     * Smoothstep clamped to [0,1]: 0 below the range, 1 above it, and 0.5 at 0.5.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}
