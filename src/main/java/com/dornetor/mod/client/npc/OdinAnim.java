/*
 * Computes each frame's pose for an NPC player model. The active gesture from NpcClientState picks
 * a pose function, which returns a float vector of length N addressed by the index constants.
 * apply blends that vector with the previous gesture's pose and may add a wave overlay. It then
 * derives the knee, hip, neck and shoulder positions from the SIT and LEAN entries and writes
 * them, with the arm and head rotations, onto the model. The head eases toward the local player's
 * eyes or the cinematic eye point, and two concurrent maps keyed by entity id hold the smoothed
 * head angles and the published State.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.client.cine.CinePlayer;
import com.dornetor.mod.entity.npc.FoxNpcEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Odin's pose: every gesture is a pose vector expressed with the index
 * constants below, blended between gestures, then the torso/arms are
 * re-based onto the hips, whose position follows the SIT amount.
 *
 * Pure client.
 */
public final class OdinAnim {

    public static final float STRIKE = 1.6f;
    public static final float GRIP = 13f;

    // --- pose vector ---------------------------------------------------
    static final int SIT = 0;
    static final int LEAN = 1;
    static final int HX = 2, HY = 3, TRACK = 4;
    static final int RAX = 5, RAY = 6, RAZ = 7;
    static final int LAX = 8, LAY = 9, LAZ = 10;
    static final int HELD = 11;
    /**
     * Every pose array has exactly N slots, so a new index constant must stay below N or N must
     * grow with it.
     */
    static final int N = 12;

    private static final float BLEND = 0.7f;
    private static final float SIT_BLEND = 2.2f;

    // Odin's legs are fixed (no walk animation).

    /** Per-entity values published for other renderers. */
    public static final class State {
        /**
         * sit and held are clamped to 0..1 when published, and gestureT is the seconds elapsed
         * since the current gesture began.
         */
        public float sit;
        public float held;
        public float gestureT;
        /** Neck joint, Odin-local frame. */
        public float neckY;
        public float neckZ;
        /** Hip joint. */
        public float hipY = 12f;
        /**
         * The starting hipY of 12 matches the standing chain: with sit 0 the knee lands at 24 - 6
         * = 18 and the hip at 18 - 6 = 12, so readers see a standing hip before the first apply.
         */
        public float hipZ;
        public String gesture = "";
        /** A cinematic is active. */
        public boolean cine;
    }
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
    /**
     * Returns null until apply has run at least once for that entity id.
     */
    public static State state(int entityId) { return STATES.get(entityId); }

    /** Smooth cubic in/out. */
    static float smooth(float x) {
        // Clamping first makes inputs outside the window hold at 0 or 1; for example x = 0.25
        // gives 0.0625 * 2.5 = 0.15625 and x = 0.5 gives 0.5.
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    private static float[] lerp(float[] a, float[] b, float s) {
        // Always allocates a fresh array and leaves both inputs untouched; s is not clamped, so
        // callers pass an already bounded weight.
        float[] r = new float[N];
        for (int i = 0; i < N; i++) r[i] = Mth.lerp(s, a[i], b[i]);
        return r;
    }

    // ------------------------------------------------------------------
    //  Standing poses — each starts from the idle shape.
    // ------------------------------------------------------------------

    /** Neutral standing pose with a slight breathing motion. */
    private static float[] base(float age) {
        // b swings between -1 and 1, so the left arm's zRot below ranges from -0.07 to -0.12.
        float b = Mth.sin(age * 0.06f);
        float[] p = new float[N];
        p[HX] = 0.02f * b;
        p[TRACK] = 1f;
        p[RAX] = -0.42f + 0.02f * b; p[RAZ] = 0.05f;
        p[LAX] = 0.06f + 0.03f * Mth.sin(age * 0.045f); p[LAZ] = -0.07f - 0.025f * (b + 1f);
        return p;
    }

    /** Talking: left hand forward and active, head nods. */
    private static float[] parle(float t, float age) {
        // Starts from base so the breathing and full tracking carry over; only the arm and head
        // entries are replaced or offset.
        float[] p = base(age);
        p[LAX] = -0.95f + 0.2f * Mth.sin(t * 1.9f) + 0.07f * Mth.sin(t * 3.3f + 1f);
        p[LAY] = 0.28f + 0.12f * Mth.sin(t * 1.1f); p[LAZ] = -0.12f + 0.05f * Mth.sin(t * 2.3f);
        p[HX] += 0.045f * Mth.sin(t * 3.9f) + 0.025f * Mth.sin(t * 6.3f);
        return p;
    }

    /** Grave/serious: head down, reduced tracking, right arm forward. */
    private static float[] grave(float t, float age) {
        float[] p = base(age);
        p[HX] += 0.2f;
        p[TRACK] = 0.5f; p[RAX] = -0.5f;
        p[LAX] = -0.25f + 0.03f * Mth.sin(t * 1.2f);
        p[LAZ] = -0.05f;
        return p;
    }

    /** Welcoming: left hand extended, then eases into talking. */
    private static float[] accueil(float t, float age) {
        float[] p = base(age);
        p[LAX] = -0.6f; p[LAY] = -0.15f; p[LAZ] = -0.95f + 0.04f * Mth.sin(t * 2.0f);
        p[HX] -= 0.05f;
        // Before t = 2.6 the weight is 0 and the pure welcome holds; at t = 3.05 it is half
        // talking, and from t = 3.5 on it is fully parle.
        return lerp(p, parle(t, age), smooth((t - 2.6f) / 0.9f));
    }

    /** Showing: the left arm extended flat (presentation). */
    private static float[] montre(float t, float age) {
        float[] p = base(age);
        p[LAX] = -1.5f + 0.03f * Mth.sin(t * 1.5f); p[LAY] = -0.6f; p[LAZ] = -0.1f;
        p[HY] = -0.5f;   // head turned toward the shown direction
        p[HX] = 0.1f;
        // With tracking at 0, apply adds no eye-following, so the fixed HY turn holds steady.
        p[TRACK] = 0f;
        return p;
    }

    /** Sending: left arm raised forward. */
    private static float[] envoie(float t, float age) {
        float[] p = base(age);
        p[LAX] = -1.35f; p[LAY] = 0.1f; p[LAZ] = -0.12f + 0.03f * Mth.sin(t * 1.7f);
        p[HX] += 0.03f * Mth.sin(t * 3.1f);
        return p;
    }

    /**
     * Knee and hip bend angles in radians at full sit; apply scales both by the SIT amount.
     */
    static final float THIGH = 1.52f;
    static final float SHIN = 0.15f;

    /**
     * Lance: raise (aiming hold) → forward throw → hold → back to rest.
     */
    private static float[] lance(float t, float age) {
        float[] rest = base(age);
        // Raised hold: weapon up, both arms lifted, head straight (no tracking).
        float[] up = base(age);
        up[RAX] = -0.95f; up[RAZ] = 0.1f;
        up[LAX] = -2.75f; up[LAY] = 0.2f; up[LAZ] = -0.35f;
        up[HX] = -0.3f; up[TRACK] = 0f;
        up[HELD] = 1f;
        // Throw: arms swept forward and down.
        float[] low = base(age);
        low[RAX] = -0.45f; low[LAX] = -0.9f; low[LAZ] = -0.2f;
        low[HX] = 0.3f; low[TRACK] = 0.3f;
        low[HELD] = 1f;
        // 0 → 1.1 : rest → hold up ; 1.35 → 1.6 : throw ; 3.2 → 4.2 : rest.
        if (t < 1.1f) return lerp(rest, up, smooth(t / 1.1f));
        if (t < 1.35f) return up;
        // Squaring s makes the throw accelerate into the low pose with no ease-out, over the 0.25
        // s window.
        if (t < 1.6f) { float s = (t - 1.35f) / .25f; return lerp(up, low, s * s); }
        if (t < 3.2f) return low;
        // Past t = 4.2 the weight clamps to 1, so the rest pose holds indefinitely.
        return lerp(low, rest, smooth((t - 3.2f) / 1.0f));
    }

    // ------------------------------------------------------------------
    //  Seated poses on the throne. "trone_songe" = daydreaming look.
    // ------------------------------------------------------------------

    /** Seated on the throne, slight lean and breathing. */
    private static float[] trone(float age) {
        float b = Mth.sin(age * 0.05f);
        float[] p = new float[N];
        // SIT = 1 is what apply uses to fold the leg chain, hide the legs and pick the longer
        // seat-change blend.
        p[SIT] = 1f; p[LEAN] = 0.12f + 0.012f * b; p[HX] = 0.03f * b;
        p[TRACK] = 1f;
        p[RAX] = -0.55f; p[RAZ] = 0.08f;       // right arm resting
        p[LAX] = -0.3f + 0.02f * Mth.sin(age * 0.04f); p[LAZ] = 0.04f;
        return p;
    }

    private static float[] troneSonge(float age) {
        float[] p = trone(age);
        // Head well down, no tracking and little lean; apply gives leaving this pose a 1.4 s
        // blend.
        p[HX] = 0.48f + 0.015f * Mth.sin(age * 0.05f); p[LEAN] = 0.06f; p[TRACK] = 0f;
        return p;
    }

    /** Seated talking: left hand moving. */
    private static float[] troneParle(float t, float age) {
        float[] p = trone(age);
        p[LAX] = -0.78f + 0.16f * Mth.sin(t * 1.9f) + 0.05f * Mth.sin(t * 3.3f + 1f);
        p[LAY] = 0.22f + 0.1f * Mth.sin(t * 1.1f); p[LAZ] = -0.06f;
        p[HX] += 0.04f * Mth.sin(t * 3.9f) + 0.02f * Mth.sin(t * 6.3f);
        return p;
    }

    /** Seated serious/grave: head down, reduced tracking. */
    private static float[] troneGrave(float t, float age) {
        float[] p = trone(age);
        p[HX] += 0.22f; p[LEAN] = 0.03f;
        p[LAX] = -0.42f + 0.03f * Mth.sin(t * 1.2f); p[TRACK] = 0.5f;
        return p;
    }

    // ------------------------------------------------------------------
    //  leve: rising from the throne (SIT 1→0) with a forward lean during
    //  the rise, then blending into the "montre" pose.
    // ------------------------------------------------------------------
    private static float[] leve(float t, float age) {
        float[] sitP = trone(age);
        float[] standP = base(age);
        // The rise runs from t = 0.3 to t = 2.1 s.
        float s = smooth((t - 0.30f) / 1.80f);
        float[] p = lerp(sitP, standP, s);
        p[SIT] = 1f - s;
        // Extra forward lean peaking mid-rise.
        p[LEAN] = Mth.lerp(s, sitP[LEAN], 0f) - 0.50f * Mth.sin(Mth.PI * s);
        p[LAX] += -0.35f * Mth.sin(Mth.PI * s);  // the hand "forward" on the rise
        p[HX] += 0.18f * Mth.sin(Mth.PI * s);
        // Head tracking fades out mid-rise.
        p[TRACK] *= 1f - Mth.sin(Mth.PI * s);
        // The blend into montre starts at 1.75 s, before the rise ends at 2.1 s, and is complete
        // at 2.75 s.
        return lerp(p, montre(t, age), smooth((t - 1.75f) / 1.0f));
    }

    // ------------------------------------------------------------------

    /** Pose targeted by a gesture (no blending here). t = seconds since its start. */
    private static float[] pose(String g, float t, float age) {
        switch (g) {
            case "trone_songe":  return troneSonge(age);
            case "trone_parle":  return troneParle(t, age);
            case "trone_grave":  return troneGrave(t, age);
            case "leve":      return leve(t, age);
            case "parle":     return parle(t, age);
            case "grave":     return grave(t, age);
            case "accueil":   return accueil(t, age);
            case "montre":    return montre(t, age);
            case "envoie":    return envoie(t, age);
            case "lance":     return lance(t, age);
            // An empty name is treated as the seated idle, so an NPC with no gesture sits.
            case "trone": case "": return trone(age);
            default:          return base(age);   // unknown gesture → neutral standing pose
        }
    }

    /** Transient wave on top of a pose. */
    private static float[] salut(float[] p) {
        // Cloning keeps SIT, LEAN and the right arm, so the wave works seated; only the left arm
        // and head pitch change.
        float[] r = p.clone();
        r[LAX] = -2.4f; r[LAY] = -0.25f; r[LAZ] = -0.3f;
        r[HX] = -0.05f;
        return r;
    }

    /**
     * Applies the current gesture pose to the model: blends from the previous
     * gesture, overlays the wave when seated idle, places torso, arms and head,
     * and publishes the joint anchors in {@link State}.
     */
    public static void apply(PlayerModel<FoxNpcEntity> m, FoxNpcEntity e, float age) {
        long now = System.currentTimeMillis();
        NpcClientState.Gesture g = NpcClientState.gesture(e.getNpcId());
        String name = g == null ? "" : g.name();
        // Elapsed time comes from the wall clock rather than the entity's age, so it keeps running
        // between frames independently of ticks.
        float t = g == null ? 0f : (now - g.start()) / 1000f;
        float[] p = pose(name, t, age);

        // Blend from the previous gesture's pose. Changes of seat (sitting ↔
        // standing, except "leve" which animates it itself) take longer;
        // leaving "trone_songe" takes 1.4 s; other transitions 0.7 s.
        if (g != null) {
            // The previous gesture is evaluated at its own elapsed time, so an animated
            // predecessor keeps moving while being blended out.
            float[] prev = pose(g.prev(), (now - g.prevStart()) / 1000f, age);
            // For example trone (SIT 1) to parle (SIT 0) differs by 1 and takes 2.2 s; leve is
            // excluded because it animates SIT itself.
            boolean seatChange = Math.abs(prev[SIT] - p[SIT]) > 0.5f && !"leve".equals(name);
            float blend = seatChange ? SIT_BLEND : ("trone_songe".equals(g.prev()) ? 1.4f : BLEND);
            // Once t reaches the blend time, the new pose is used unmixed.
            if (t < blend) {
                p = lerp(prev, p, smooth(t / blend));
            }
        }

        // Seated default: a single wave lasting 3 s.
        if (name.isEmpty() || "trone".equals(name)) {
            float w = NpcClientState.waveTime(e.getId());
            // Only wave times in [0, 3) seconds have an effect.
            if (w >= 0f && w < 3f) {
                // The weight ramps up over the first 0.5 s and down over the last 0.6 s; at w =
                // 0.25 and at w = 2.7 the inner value is 0.5.
                float amp = smooth(Math.min(w / 0.5f, (3f - w) / 0.6f));
                p = lerp(p, salut(p), amp);
            }
        }

        // Clamping keeps the leg chain within the seated range even if a blend strays.
        float sit = Mth.clamp(p[SIT], 0f, 1f);

        // --- Positions propagées sur la chaîne (frame Odin, corps=0) -----
        // Tibia puis fémur depuis le sol jusqu'à la hanche.
        float th = -THIGH * sit, sh = -SHIN * sit;
        // Built upward from the foot at Y 24. At full sit the knee is about (18.07, 0.90) and the
        // hip about (17.76, 6.88), so the seated hip sits lower and forward.
        float kneeY = 24f - 6f * Mth.cos(sh), kneeZ = -6f * Mth.sin(sh);
        float hipY = kneeY - 6f * Mth.cos(th), hipZ = kneeZ - 6f * Mth.sin(th);
        // Buste pivotant autour de la hanche (LEAN).
        float lean = p[LEAN];
        // The neck lies 12 units above the hip along the torso; standing with no lean, it is at Y
        // 0.
        float neckY = hipY - 12f * Mth.cos(lean), neckZ = hipZ + 12f * Mth.sin(lean);

        m.body.y = neckY;  m.body.z = neckZ;   m.body.xRot = -lean;
        m.head.y = neckY;  m.head.z = neckZ;
        // Shoulders are 2 units down the torso from the neck, following the lean.
        float shY = neckY + 2f * Mth.cos(lean), shZ = neckZ - 2f * Mth.sin(lean);
        m.rightArm.y = shY; m.rightArm.z = shZ;
        m.leftArm.y  = shY; m.leftArm.z  = shZ;
        // Subtracting lean makes the pose's arm angles relative to the tilted torso.
        m.rightArm.xRot = p[RAX] - lean;  m.rightArm.yRot = p[RAY];  m.rightArm.zRot = p[RAZ];
        m.leftArm.xRot  = p[LAX] - lean;  m.leftArm.yRot  = p[LAY];  m.leftArm.zRot  = p[LAZ];

        // --- Legs : hidden while sitting, visible standing up.
        boolean bent = sit > 0.01f;
        // Legs vanish for any sit above 0.01, and the lines below reset them to a fixed standing
        // placement every frame.
        m.rightLeg.visible = !bent; m.leftLeg.visible = !bent;
        m.rightPants.visible = !bent; m.leftPants.visible = !bent;
        m.rightLeg.y = 12f; m.leftLeg.y = 12f;   m.rightLeg.z = 0f; m.leftLeg.z = 0f;
        m.rightLeg.xRot = 0f; m.rightLeg.yRot = 0f; m.rightLeg.zRot = 0f;
        m.leftLeg.xRot  = 0f; m.leftLeg.yRot  = 0f; m.leftLeg.zRot  = 0f;

        // --- head: tracks the local player's eyes (or the cinematic's eye point),
        // measured from the shifted neck position, scaled by TRACK and smoothed.
        Minecraft mc = Minecraft.getInstance();
        // An active cinematic takes priority over the local player's eyes as the look target.
        boolean cine = com.dornetor.mod.client.cine.CinePlayer.active();
        net.minecraft.world.phys.Vec3 target = cine
                ? com.dornetor.mod.client.cine.CinePlayer.doubleEye()
                : (mc.player != null ? mc.player.getEyePosition() : null);
        float wantYaw = 0f, wantPitch = 0f;
        if (target != null) {
            // Converts model units to blocks using the entity's scale and 16 units per block.
            double scale = e.getScale() * 0.9375 / 16.0;
            float rs = e.yBodyRot * Mth.DEG_TO_RAD;
            // The neck offset is rotated by body yaw and added to the eye position, so aiming
            // starts from the shifted neck, for example when seated.
            double wxA = neckZ * scale, wyA = (neckY - 0f) * scale;
            net.minecraft.world.phys.Vec3 eye = e.getEyePosition().add(
                    Mth.sin(rs) * wxA, -wyA, -Mth.cos(rs) * wxA);
            double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
            double h = Math.sqrt(dx * dx + dz * dz);
            // Yaw is relative to the body and wrapped to -180..180 degrees.
            float yaw = net.minecraft.util.Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - e.yBodyRot);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, h));
            // Only track targets that are close enough and in front.
            if (h < 40.0 && Math.abs(yaw) < 80.0f) {
                wantYaw = Mth.clamp(yaw, -60f, 60f) * p[TRACK];
                wantPitch = Mth.clamp(pitch, -30f, 45f) * p[TRACK];
            }
        }
        Head hs = HEAD.computeIfAbsent(e.getId(), k -> new Head());
        // dt is capped at 0.1 s; on the first frame it is 1 s, giving a = 1 - e^-3 ≈ 0.95, so the
        // head nearly snaps to its target.
        float dt = hs.last == 0 ? 1f : Math.min(0.1f, (now - hs.last) / 1000f);
        // Frame-rate independent easing: at dt = 0.05 s, a ≈ 0.139 of the remaining gap is closed.
        float a = 1f - (float) Math.exp(-dt * 3.0);
        hs.yaw += (wantYaw - hs.yaw) * a;
        hs.pitch += (wantPitch - hs.pitch) * a;
        hs.last = now;
        // The pose's HY and HX offsets are added after smoothing, so gesture head moves apply at
        // once while tracking stays eased.
        m.head.yRot = hs.yaw * Mth.DEG_TO_RAD + p[HY];
        m.head.xRot = hs.pitch * Mth.DEG_TO_RAD + p[HX];
        m.head.zRot = 0f;

        // --- Publish the anchors. Odin-local frame.
        State st = STATES.computeIfAbsent(e.getId(), k -> new State());
        st.sit = sit;
        st.neckY = neckY;  st.neckZ = neckZ;
        st.hipY = hipY;    st.hipZ = hipZ;
        st.held = Mth.clamp(p[HELD], 0f, 1f);
        st.gesture = name; st.gestureT = t;
        st.cine = cine;
    }

    private OdinAnim() {}

    /**
     * last = 0 marks an entry that has never been updated.
     */
    private static final class Head { float yaw, pitch; long last; }
    private static final Map<Integer, Head> HEAD = new ConcurrentHashMap<>();
}
