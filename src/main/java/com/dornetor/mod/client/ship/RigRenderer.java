/*
 * Draws a ship's moving rigging each frame from its block map and a State. render finds the masts
 * through ShipRigging and draws every mast's sails and gold cap, plus the hoist gear on the flag
 * mast. It then runs a rope from each pulley block to the lower corner of its nearest mast's main
 * sail. Large masts split one deploy value between a main sail and a top sail above it, and the
 * pulley ropes follow only the main sail. Small parts are scaled-down unit block models, and ropes
 * are crossed strips drawn twice so they show from both sides.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.mining.HoloRenderType;
import com.dornetor.mod.ship.ShipMastBlock;
import com.dornetor.mod.ship.ShipRigging;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/** Draws the moving rigging over a ship's blocks: the sails, the flag with
 *  its spool and sheave, and the pulley ropes. Everything is derived from
 *  the block map at render time. */
public final class RigRenderer {
    // part of the deploy pose spent on the main sail of a large mast
    private static final float MAIN_SHARE = 0.65F;
    /**
     * The height of the top sail band on large masts, and the gap below it. Together they put the
     * main yard 3.9 below the mast's yard.
     */
    private static final float TOP_H = 2.5F;
    private static final float TOP_GAP = 1.4F;

    private RigRenderer() {}

    /** {@code deploy} 0 (furled) to 1 (set), {@code flag} 0 (lowered) to 1
     *  (hoisted). {@code masts} holds per-mast deploy values keyed by mast
     *  foot; masts not in it use {@code deploy}. */
    public record State(float deploy, float flag, float wind,
            String sail, String flagDesign, float time, Map<BlockPos, Float> masts) {
        /**
         * Masts missing from the map fall back to the ship-wide deploy. masts must not be null,
         * since get is called on it.
         */
        public float deployOf(BlockPos foot) {
            Float d = masts.get(foot);
            return d == null ? deploy : d;
        }
    }

    /** The flag goes on the tallest mast. */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Map<BlockPos, BlockState> blocks, State st) {
        // Passes null for flagHere, so only the tallest mast gets the flag.
        render(pose, buffers, light, blocks, st, null);
    }

    /** {@code flagHere}: when not null, whether every mast carries the flag;
     *  null puts it on the tallest mast only. */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Map<BlockPos, BlockState> blocks, State st, Boolean flagHere) {
        // With no masts, no sails, caps or flags are drawn, and pulleys get no ropes either.
        List<ShipRigging.Mast> masts = ShipRigging.masts(blocks);
        if (masts.isEmpty()) return;
        // Picks the tallest mast by top(); on a tie the earlier mast in the list stays.
        ShipRigging.Mast tall = masts.get(0);
        for (ShipRigging.Mast m : masts) if (m.top() > tall.top()) tall = m;
        for (ShipRigging.Mast m : masts)
            mast(pose, buffers, light, m, st, (flagHere != null ? flagHere : m == tall));
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (!e.getValue().is(FoxBlocks.SHIP_PULLEY.get())) continue;
            ShipRigging.Mast m = ShipRigging.nearest(masts, e.getKey());
            // pulley without a mast: no rope
            if (m == null) continue;
            BlockPos p = e.getKey(), f = m.foot();
            float w = m.size().sailW, h = m.size().sailH;
            // side is -1, 0 or 1 from the pulley's x against the foot. A pulley in line with the
            // mast ties to the sail's centre.
            float side = Math.signum(p.getX() - f.getX());
            // on large masts the rope follows the main sail's lower edge
            float d = m.size() == ShipMastBlock.Size.LARGE
                    ? mainPart(st.deployOf(f)) : st.deployOf(f);
            // The rope's end drops with the sail, from the yard minus 0.1 by (h - 0.2) times the
            // deploy. The deploy counts as at least 0.05, so a furled sail still leaves a short
            // drop. With yard 10, h 3 and d 0.5 this gives 10 - 0.1 - 1.4 = 8.5.
            float bottom = mainYard(m) - 0.10f - (h - 0.2f) * Math.max(0.05f, d);
            Vec3 a = new Vec3(p.getX() + 0.5, p.getY() + ShipParts.pulleyRopeY(),
                    p.getZ() + 0.5);
            // Ties in 0.15 inside the sail edge and just behind the sail plane.
            Vec3 b = new Vec3(f.getX() + 0.5 + side * (w / 2f - 0.15f), bottom - 0.05,
                    plane(m) - 0.05);
            rope(pose, buffers, light, a, b, 0.06);
        }
    }

    /** Yard of the main sail: on large masts it sits below the top sail band. */
    private static float mainYard(ShipRigging.Mast m) {
        // A yard at 20 gives a main yard at 16.1.
        return m.size() == ShipMastBlock.Size.LARGE
                ? m.yard() - TOP_H - TOP_GAP : m.yard();
    }

    /** The main sail's part of the deploy pose, 0-1: it sets over the first
     *  {@link #MAIN_SHARE} of the pose, the top sail over the rest. */
    private static float mainPart(float d) {
        // d 0.325 gives 0.5, and any d from 0.65 up gives 1.
        return Math.min(1f, d / MAIN_SHARE);
    }

    /** Z of the sail plane, just in front of the mast. */
    private static float plane(ShipRigging.Mast m) {
        BlockPos f = m.foot();
        // The sail plane is on the +z side: the foot centre plus half the mast thickness
        // (size.half is in sixteenths) plus 0.06 clearance. The flag gear sits on the -z side.
        return f.getZ() + 0.5f + m.size().half / 16f + 0.06f;
    }

    /**
     * Draws one mast's sails and cap, and the flag rig as well when flagged is true.
     */
    private static void mast(PoseStack pose, MultiBufferSource buffers, int light,
                             ShipRigging.Mast m, State st, boolean flagged) {
        BlockPos f = m.foot();
        float cx = f.getX() + 0.5f, cz = f.getZ() + 0.5f;
        float half = m.size().half / 16f;
        if (m.size() == ShipMastBlock.Size.LARGE) {
            float d = st.deployOf(f);
            // The top sail is 70% of the main sail's width, rounded, and sits 0.08 in front of the
            // main sail plane. Its deploy is (d - 0.65) / 0.35 with negatives clamped to 0, so d
            // 0.825 sets it halfway.
            float w = m.size().sailW, h = m.size().sailH;
            // top sail at the yard, set only after the main sail is fully set
            SailOverlay.mastSail(pose, buffers, light, cx, m.yard(), plane(m) + 0.08f,
                    Math.round(w * 0.7f), TOP_H, Math.max(0, (d - MAIN_SHARE) / (1f - MAIN_SHARE)),
                    st.sail(), st.wind(), st.time());
            // main sail below the top sail band
            SailOverlay.mastSail(pose, buffers, light, cx, mainYard(m),
                    plane(m), w, h, mainPart(d), st.sail(), st.wind(), st.time());
        } else {
            SailOverlay.mastSail(pose, buffers, light, cx, m.yard(),
                    plane(m), m.size().sailW, m.size().sailH,
                    st.deployOf(f), st.sail(), st.wind(), st.time());
        }
        Minecraft.getInstance().getBlockRenderer();
        // gold cap above the mast top
        cube(pose, buffers, light, Blocks.GOLD_BLOCK
                .defaultBlockState(), cx, m.top() + 1.09f, cz, 0.20f, 0.18f, 0.20f);
        // only the flag-carrying mast gets the flag rig
        if (!flagged) return;
        // the FLAG rides from just above the spool up to the cap as st.flag() goes from 0 to 1
        float wheelY = f.getY() + 1.5f;
        float high = m.top() + 1f;
        // flagTop runs linearly from wheelY + 0.40 at flag 0 to high - 0.45 at flag 1. With foot y
        // 64 and top 70, that is 65.9 to 70.55.
        float flagTop = wheelY + 0.40f + (high - 0.45f - wheelY - 0.40f) * st.flag();
        float base = m.top() + 1 + 0.7f;
        pose.pushPose();
        // The flag is drawn for the block above the mast top, and this translate moves its base
        // height, top + 1.7, to flagTop.
        pose.translate(0, flagTop - base, 0);
        SailOverlay.flag(pose, buffers, light,
                new BlockPos(f.getX(), m.top() + 1, f.getZ()), st.flagDesign(), st.wind(), st.time());
        pose.popPose();
        // the spool turns three times over a full hoist
        float bz = cz - half - 0.12f;
        // The spool turns 1080 degrees over a full hoist. Its last argument shrinks from 0.95 to
        // 0.35 as the flag rises.
        float turn = st.flag() * 360f * 3f;
        pose.pushPose();
        pose.translate(cx, wheelY, bz);
        ShipParts.spool(pose, buffers, light, turn, 0.18f, 0.14f, 0.35f + 0.6f * (1f - st.flag()));
        // crank handle, turning with the spool
        pose.pushPose();
        // The crank parts are placed in this frame, rotated about the spool centre and offset 0.12
        // toward -z.
        pose.mulPose(Axis.ZP.rotationDegrees(turn));
        pose.translate(0, 0, -0.12f);
        cube(pose, buffers, light, Blocks.STRIPPED_DARK_OAK_LOG
                .defaultBlockState(), 0.07f, 0, 0, 0.18f, 0.04f, 0.03f);
        cube(pose, buffers, light, Blocks.STRIPPED_SPRUCE_LOG
                .defaultBlockState(), 0.15f, 0, -0.05f, 0.035f, 0.035f, 0.10f);
        pose.popPose();
        pose.popPose();
        // iron bracket holding the spool to the mast
        cube(pose, buffers, light, Blocks.IRON_BLOCK
                .defaultBlockState(), cx, wheelY, cz - half - 0.02f, 0.06f, 0.20f, 0.05f);
        // sheave near the mast top
        float pulleyY = high - 0.25f;
        pose.pushPose();
        pose.translate(cx, pulleyY, bz);
        // The sheave turns 1.6 times as fast as the spool.
        ShipParts.sheave(pose, buffers, light, turn * 1.6f, 0.085f);
        pose.popPose();
        // and its bracket
        cube(pose, buffers, light, Blocks.IRON_BLOCK
                .defaultBlockState(), cx, pulleyY + 0.05f, cz - half - 0.02f, 0.05f, 0.16f, 0.05f);
        // Two straight ropes (sag 0) run from the spool, where they are spread 1.9 times wider, to
        // the sides of the sheave.
        for (float dx : new float[] {-0.07f, 0.07f}) rope(pose, buffers, light,
                new Vec3(cx + dx * 1.9f, wheelY + 0.08, bz),
                new Vec3(cx + dx, pulleyY, bz), 0);
        // A small iron block on the +x rope line at flagTop - 0.10, which moves with the flag.
        cube(pose, buffers, light, Blocks.IRON_BLOCK
                .defaultBlockState(), cx + 0.07f, flagTop - 0.10f, bz, 0.06f, 0.08f, 0.06f);
    }

    // ── little blocks/lines ───────────────────────────────────

    private static void cube(PoseStack pose, MultiBufferSource buffers, int light,
                             BlockState s, float x, float y, float z, float sx, float sy, float sz) {
        pose.pushPose();
        // Moves to the box's min corner and scales the unit block model, so a box of size sx, sy,
        // sz is centred on x, y, z in the current pose.
        pose.translate(x - sx / 2, y - sy / 2, z - sz / 2);
        pose.scale(sx, sy, sz);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(s, pose, buffers,
                light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        pose.popPose();
    }

    /** A rope from {@code a} to {@code b}: two crossed strips of double-sided
     *  quads, sagging by {@code sag} times its length at the middle. */
    private static void rope(PoseStack pose, MultiBufferSource buffers, int light,
                            Vec3 a, Vec3 b, double sag) {
        VertexConsumer vc = buffers.getBuffer(HoloRenderType.ROPE);
        Matrix4f m = pose.last().pose();
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Below 0.001 no direction can be formed, so nothing is drawn.
        if (len < 1e-3) return; // ends too close: no rope
        Vec3 dir = d.scale(1 / len);
        // side is horizontal and at right angles to the rope. For a nearly vertical rope the cross
        // product with up would be close to zero, so x is used instead, and up completes the
        // frame.
        Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0)
                : dir.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(dir).normalize();
        float r = 0.025f;
        int n = 12;
        // two strips at right angles so the line reads from any side,
        // tinted alternately per segment
        for (Vec3 off : new Vec3[] { side.scale(r), up.scale(r) }) {
            Vec3 prev = a;
            for (int i = 1; i <= n; i++) {
                double t = (double) i / n;
                // The dip 4t(1-t) peaks at 1 in the middle, so the midpoint drops by sag times
                // length; a length of 5 with sag 0.06 drops 0.3. The ends never drop.
                Vec3 p = a.add(d.scale(t)).subtract(0, sag * len * 4 * t * (1 - t), 0);
                int c = (i % 2 == 0) ? 0xFF9A7B4F : 0xFF85683F;
                Vec3[] q = { prev.add(off), prev.subtract(off), p.subtract(off), p.add(off) };
                // Each quad is sent forwards and then backwards, so it faces both ways.
                for (int k = 0; k < 4; k++) vertex(vc, m, q[k], c, light);
                for (int k = 3; k >= 0; k--) vertex(vc, m, q[k], c, light);
                prev = p;
            }
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int c, int light) {
        // Rope vertices carry only position, colour and light.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(c).setLight(light);
    }
}
