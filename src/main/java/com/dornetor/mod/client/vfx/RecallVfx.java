/*
 * Client-side visuals for a recall effect. Packets passed to handle add timed entries to one
 * shared static list. tick expires those entries and spawns particles for charges. render draws
 * ground discs, rotating runes and a camera-facing vertical beam in separate additive batches.
 * renderHud tints the screen. Each entry stores its phase, duration in ticks and starting game
 * time, which progress turns into a clamped 0–1 fraction. A charge (phase 0) follows its entity,
 * while every other phase stays at the received point.
 */
package com.dornetor.mod.client.vfx;

import com.dornetor.mod.client.rarity.GroundItemGlow;
import com.dornetor.mod.network.RecallVfxPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * VFX client du rappel ({@link RecallVfxPacket}) :
 *
 * <ul>
 *   <li><b>0 CHARGE</b> — pilier cyan qui descend du ciel vers le joueur et
 *       s'épaissit + anneaux qui montent + runes tournoyantes au sol.</li>
 *   <li><b>1 DÉPART</b> — anneau d'onde + flash central + burst de particules
 *       montantes + flash d'écran pour le lanceur.</li>
 *   <li><b>2 ARRIVÉE</b> — pilier qui chute du ciel sur le point d'atterrissage
 *       puis s'affine + anneau d'onde + burst.</li>
 *   <li><b>3 ANNULATION</b> — retire la charge en cours.</li>
 *   <li><b>4 AURA</b> — anneau qui s'étend + runes au sol.</li>
 * </ul>
 *
 * <p>Tout en additif ({@link GroundItemGlow#glowType}).
 */
public final class RecallVfx {

    private static final ResourceLocation BEAM = tex("recall_beam");
    private static final ResourceLocation RING = tex("recall_ring");
    private static final ResourceLocation RUNES = tex("recall_runes");
    /**
     * Colours are plain 0xRRGGBB with no alpha byte; opacity is passed separately to disc and
     * quad, or shifted into the top byte in renderHud.
     */
    private static final int CYAN = 0x7FE8FF;
    private static final int WHITE = 0xE8FBFF;
    /**
     * The beam's bottom starts at most 30 blocks up (phase 2) or 26 (phase 0), always below this
     * top, so the ribbon never turns upside down.
     */
    private static final float SKY = 48f; // hauteur du sommet du pilier au-dessus du sol

    /** Effet actif côté client. En charge (phase 0), {@code pos} suit l'entité ;
     *  sinon il reste figé à la position reçue. */
    private static final class Fx {
        /**
         * entityId is used both to follow the charging entity and to find the charge to drop on
         * departure or cancellation; ticks is always at least 1 because handle clamps it, so
         * progress never divides by zero.
         */
        final int entityId;
        final int phase;
        final int ticks;
        Vec3 pos;
        final long start;
        Fx(int entityId, Vec3 pos, int phase, int ticks, long start) {
            this.entityId = entityId; this.pos = pos;
            this.phase = phase; this.ticks = ticks; this.start = start;
        }
    }
    /**
     * Shared by handle, tick, render and renderHud with no locking; entries are removed only in
     * handle and tick, while render and renderHud just iterate.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();

    private RecallVfx() {}

    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/misc/" + n + ".png");
    }

    public static void handle(RecallVfxPacket p) {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no client world loaded the packet is dropped entirely.
        if (mc.level == null) return;
        // Annulation (3) ou départ (1) → on retire la charge associée.
        if (p.phase() == 3)
            ACTIVE.removeIf(f -> f.phase == 0 && f.entityId == p.entityId());
        // A departure also drops the same entity's pending charge, so the charging pillar is
        // replaced by the departure effect; earlier departure or arrival entries for that entity
        // are left to expire on their own.
        if (p.phase() == 1)
            ACTIVE.removeIf(f -> f.phase == 0 && f.entityId == p.entityId());
        // Cancellation only removes the charge and adds nothing to the list.
        if (p.phase() == 3) return;
        // A packet duration of 0 or less becomes 1, so such an effect reaches full progress after
        // a single tick.
        ACTIVE.add(new Fx(p.entityId(), new Vec3(p.x(), p.y(), p.z()),
                p.phase(), Math.max(1, p.ticks()), mc.level.getGameTime()));
        // Departure and arrival spawn their particle burst once, when the packet arrives, not
        // every tick.
        if (p.phase() == 1 || p.phase() == 2) burst(mc, new Vec3(p.x(), p.y(), p.z()), p.phase());
    }

    /** Progression 0→1 (avec partielle, bornée). */
    private static float progress(Fx f, long now, float pt) {
        // The sum is a float because pt is a float. Example: start 100, ticks 20, now 110, pt 0.5
        // gives 10.5 / 20 = 0.525.
        return Mth.clamp((now - f.start + pt) / f.ticks, 0f, 1f);
    }

    public static void tick(ClientTickEvent.Post event) {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Leaving the world clears every effect, so none carry over into the next world.
        if (mc.level == null) { ACTIVE.clear(); return; }
        final long now = mc.level.getGameTime();
        final net.minecraft.util.RandomSource rnd = mc.level.random;
        final java.util.Iterator<Fx> it = ACTIVE.iterator();
        while (it.hasNext()) {
            final Fx f = it.next();
            // An entry lives two ticks past full progress. Example: start 100, ticks 20 is removed
            // at now 123, since 23 > 22. Phases 1, 2 and 4 already have zero alpha by then.
            if (now - f.start > f.ticks + 2) { it.remove(); continue; }
            // Only charges spawn particles every tick.
            if (f.phase != 0) continue;
            // Phase 0 : on suit l'entité qui charge.
            final Entity e = mc.level.getEntity(f.entityId);
            // If the entity is not loaded, the last known position is kept.
            if (e != null) f.pos = e.position();
            final float p = progress(f, now, 0f);
            // Traînée d'étincelles qui tourne autour du joueur et se resserre en fin de charge.
            final int n = 2 + Math.round(p * 3);
            for (int k = 0; k < n; k++) {
                // The angle advances 0.35 rad per game tick, sparks sit 120° apart with up to 0.4
                // rad of jitter, and beyond three they reuse the same offsets. The velocity (-sin,
                // cos) is tangent to the circle, which gives the swirl.
                final double a = now * (0.35 + 0.0) + k * (Math.PI * 2 / 3) + rnd.nextDouble() * 0.4;
                // The swirl radius shrinks from 0.9 to 0.5 blocks as the charge completes.
                final double r = 0.9 - 0.4 * p;
                mc.level.addParticle(ParticleTypes.END_ROD,
                        f.pos.x + Math.cos(a) * r, f.pos.y + rnd.nextDouble() * 0.3, f.pos.z + Math.sin(a) * r,
                        -Math.sin(a) * 0.04, 0.06 + 0.08 * p, Math.cos(a) * 0.04);
            }
            // The chance of an extra electric spark grows from 30% to 80% per tick.
            if (rnd.nextFloat() < 0.3f + 0.5f * p)
                mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        f.pos.x + (rnd.nextDouble() - 0.5) * 1.2, f.pos.y + rnd.nextDouble() * 2.0,
                        f.pos.z + (rnd.nextDouble() - 0.5) * 1.2, 0, 0.05, 0);
        }
    }

    /** Burst de particules au départ (1) ou à l'arrivée (2). */
    private static void burst(net.minecraft.client.Minecraft mc, Vec3 at, int phase) {
        final net.minecraft.util.RandomSource rnd = mc.level.random;
        // 36 particles spaced 10° apart form a flat ring moving outward at 0.18–0.26 per tick.
        final int n = 36;
        for (int i = 0; i < n; i++) {
            final double a = i * (Math.PI * 2) / n, sp = 0.18 + rnd.nextDouble() * 0.08;
            mc.level.addParticle(ParticleTypes.END_ROD, at.x, at.y + 0.1, at.z,
                    Math.cos(a) * sp, 0.01, Math.sin(a) * sp);
        }
        for (int i = 0; i < 24; i++) {
            // Departure particles shoot upward at 0.3–0.8; arrival ones drift between -0.05 and
            // 0.15.
            final double vy = phase == 1 ? 0.3 + rnd.nextDouble() * 0.5 : -0.05 + rnd.nextDouble() * 0.2;
            mc.level.addParticle(ParticleTypes.END_ROD,
                    at.x + (rnd.nextDouble() - 0.5) * 0.6, at.y + rnd.nextDouble() * 2.2,
                    at.z + (rnd.nextDouble() - 0.5) * 0.6, (rnd.nextDouble() - 0.5) * 0.05, vy, (rnd.nextDouble() - 0.5) * 0.05);
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, at the after-particles stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) return;
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        final PoseStack.Pose base = event.getPoseStack().last();
        // Toute erreur de rendu est journalisée au lieu de remonter.
        try {
        final Vec3 cam = event.getCamera().getPosition();
        final float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final long now = mc.level.getGameTime();
        // Wrapping at 24000 keeps the float small enough to hold the partial tick, at the cost of
        // a jump in ring and rune animation once per wrap.
        final float time = (now % 24000L) + pt;

        final PoseStack pose = event.getPoseStack();
        final net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();

        // ── 1) halos et anneaux au sol ──
        for (Fx f : ACTIVE) {
            final float p = progress(f, now, pt);
            final Vec3 at = position(mc, f, pt);
            pose.pushPose();
            // Offsets are camera-relative, raised 0.03 so the disc sits just above the ground
            // surface instead of in its plane.
            pose.translate(at.x - cam.x, at.y - cam.y + 0.03, at.z - cam.z);
            final Matrix4f m = pose.last().pose();
            final VertexConsumer glow = buffers.getBuffer(GroundItemGlow.glowType(GroundItemGlow.GLOW_TEX));

            switch (f.phase) {
                case 0: { // halo qui grandit + anneaux qui montent du sol.
                    GroundItemGlow.disc(glow, m, 0.70f + 0.7f * p, CYAN, 0.35f + 0.50f * p);
                    for (int k = 0; k < 3; k++) { // anneaux ascendants, décalés de phase
                        // u cycles 0→1 about every 28.6 ticks (1 / 0.035); the three rings are a
                        // third of a cycle apart, rise 2.3 blocks, shrink from 0.75 to 0.6 and
                        // fade out as they climb.
                        float u = ((time * 0.035f) + k / 3f) % 1f;
                        pose.pushPose(); pose.translate(0, u * 2.3f, 0);
                        GroundItemGlow.disc(buffers.getBuffer(GroundItemGlow.glowType(RING)), pose.last().pose(), 0.75f - 0.15f * u, CYAN,
                                (1f - u) * (0.25f + 0.60f * p));
                        pose.popPose();
                    }
                    break;
                }
                case 1: case 2: { // anneau d'onde + flash central
                    // Quadratic ease-out: p = 0.5 gives e = 0.75 and a radius of 0.5 + 3.2 × 0.75
                    // = 2.9.
                    float e = 1f - (float) Math.pow(1f - p, 2);
                    GroundItemGlow.disc(buffers.getBuffer(GroundItemGlow.glowType(RING)), m, 0.5f + 3.2f * e, WHITE, 1f - p);
                    GroundItemGlow.disc(buffers.getBuffer(GroundItemGlow.glowType(GroundItemGlow.GLOW_TEX)), m, 1.4f, CYAN, (1f - p) * 0.9f);
                    break;
                }
                case 4: { // aura : anneau qui s'étend et s'estompe
                    // Cubic ease-out, so the aura ring grows fastest at first and reaches 1.6 at p
                    // = 1.
                    float e = 1f - (float) Math.pow(1f - p, 3);
                    GroundItemGlow.disc(buffers.getBuffer(GroundItemGlow.glowType(RING)), m, 0.4f + 1.2f * e, CYAN, 1f - p);
                    break;
                }
                default: break;
            }
            pose.popPose();
        }
        // Both disc batches are flushed before the runes get a buffer.
        buffers.endBatch(GroundItemGlow.glowType(GroundItemGlow.GLOW_TEX));
        buffers.endBatch(GroundItemGlow.glowType(RING));

        // ── 1b) Runes tournoyantes au sol (charge 0 + aura 4). ──
        {
            // One buffer serves the whole loop because every rune uses the same render type.
            final VertexConsumer runes = buffers.getBuffer(GroundItemGlow.glowType(RUNES));
            for (Fx f : ACTIVE) {
                if (f.phase != 0 && f.phase != 4) continue;
                final float p = progress(f, now, pt);
                final Vec3 at = position(mc, f, pt);
                pose.pushPose();
                pose.translate(at.x - cam.x, at.y - cam.y + 0.05, at.z - cam.z); // au sol
                // Spin speed in degrees per tick: a charge speeds up from 2.5 to 8.5, an aura
                // stays at 4.
                pose.mulPose(Axis.YP.rotationDegrees(f.phase == 0 ? (now - f.start + pt) * (2.5f + 3f * p) : time * 4f));
                float r = f.phase == 0 ? 1.10f + 0.25f * p : 1.30f;
                // A charge's runes fade in over the first third (p = 0.2 gives 0.6); an aura's
                // fade out linearly.
                float a = f.phase == 0 ? Math.min(1f, p * 3f) : (1f - p);
                GroundItemGlow.disc(runes, pose.last().pose(), r, CYAN, a);
                pose.popPose();
            }
            buffers.endBatch(GroundItemGlow.glowType(RUNES));
        }

        // ── 2) pilier vertical (charge 0, départ 1, arrivée 2) ──
        // Charge : le pilier descend du ciel vers le sol en s'épaississant. Départ : il
        // s'amincit et s'estompe. Arrivée : il chute du ciel puis s'affine et se dissout.
        final VertexConsumer beam = buffers.getBuffer(GroundItemGlow.glowType(BEAM));
        for (Fx f : ACTIVE) {
            final float p = progress(f, now, pt);
            final Vec3 at = position(mc, f, pt);
            float bottom, outer, core, alpha;
            switch (f.phase) {
                // The bottom is (1 − p²) × 26, so it descends slowly at first and then faster: p =
                // 0.5 gives 19.5, p = 1 reaches the ground.
                case 0: bottom = (1f - p * p) * 26f; outer = 0.35f + 0.55f * p; core = 0.08f + 0.16f * p; alpha = 0.35f + 0.6f * p; break;
                // The outer width narrows from 1.5 to 0.1 and the core from 0.45 to 0, while alpha
                // falls as 1 − p².
                case 1: bottom = 0f; outer = 1.4f * (1f - p) + 0.10f; core = 0.45f * (1f - p); alpha = 1f - p * p; break;
                case 2: { // arrivée : le faisceau chute du ciel sur le premier quart,
                    // puis s'affine et se dissout.
                    final float drop = Mth.clamp(p / 0.25f, 0f, 1f); // 0→1 sur le premier quart
                    bottom = (1f - drop) * 30f; // le bas du pilier descend jusqu'au sol
                    // fade stays 1 during the first quarter, then falls linearly to 0. Example: p
                    // = 0.625 gives 1 − 0.375 / 0.75 = 0.5.
                    final float fade = p < 0.25f ? 1f : 1f - (p - 0.25f) / 0.75f;
                    outer = 0.40f + 0.90f * fade; core = 0.12f + 0.30f * fade; alpha = fade;
                    break;
                }
                // Aura and any unknown phase get no beam.
                default: continue;
            }
            // The horizontal direction to the camera, turned 90°, gives the ribbon's width axis,
            // so it always faces the viewer around the vertical axis. The 1e-4 floor avoids
            // dividing by zero when the camera is straight overhead.
            final double dx = cam.x - at.x, dz = cam.z - at.z;
            final double len = Math.max(1e-4, Math.sqrt(dx * dx + dz * dz));
            final float px = (float) (-dz / len), pz = (float) (dx / len);
            final float bx = (float) (at.x - cam.x), by = (float) (at.y - cam.y), bz = (float) (at.z - cam.z);
            // The pose is not translated here; the beam's position is passed as camera-relative
            // coordinates instead.
            final Matrix4f m = pose.last().pose();
            // A wide cyan ribbon at 80% of the alpha is drawn first, then a narrower white core at
            // full alpha.
            quad(beam, m, bx, by + bottom, by + SKY, bz, px, pz, outer, CYAN, alpha * 0.8f);
            quad(beam, m, bx, by + bottom, by + SKY, bz, px, pz, core, WHITE, alpha);
        }
        buffers.endBatch(GroundItemGlow.glowType(BEAM));
        } catch (Throwable t) {
            // Any Throwable is caught and printed, so a rendering error never propagates out of
            // the event handler; the poses pushed before it are popped, back to the entry depth.
            while (event.getPoseStack().last() != base) event.getPoseStack().popPose();
            System.out.println("[DorneTorMod/RecallVfx] render() a levé une exception :");
            t.printStackTrace();
        }
    }

    /** Position du VFX : on suit l'entité en charge si elle est chargée, sinon figé. */
    private static Vec3 position(net.minecraft.client.Minecraft mc, Fx f, float pt) {
        // Only a charge follows its entity, at the interpolated position; if the entity is not
        // loaded the stored position is used.
        if (f.phase == 0) {
            final Entity e = mc.level.getEntity(f.entityId);
            if (e != null) return e.getPosition(pt);
        }
        return f.pos;
    }

    /** Ruban vertical face caméra, coloré. */
    private static void quad(VertexConsumer buf, Matrix4f m, float x, float y0, float y1,
                             float z, float px, float pz, float w, int color, float alpha) {
        final int cr = (color >> 16) & 0xFF, cg = (color >> 8) & 0xFF, cb = color & 0xFF;
        // Alpha is clamped and scaled to a byte. Example: 0.5 gives 128.
        final int ca = Math.round(255 * Mth.clamp(alpha, 0f, 1f));
        // Vertices run bottom-left, top-left, top-right, bottom-right; v is 1 at the bottom and 0
        // at the top, and the total width is 2w.
        buf.addVertex(m, x - px * w, y0, z - pz * w).setUv(0f, 1f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, x - px * w, y1, z - pz * w).setUv(0f, 0f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, x + px * w, y1, z + pz * w).setUv(1f, 0f).setColor(cr, cg, cb, ca);
        buf.addVertex(m, x + px * w, y0, z + pz * w).setUv(1f, 1f).setColor(cr, cg, cb, ca);
    }

    /** Effets d'écran : voile cyan sur les bords pendant la charge du joueur, flash blanc
     *  à son départ, et flash blanc à une arrivée proche de lui. */
    public static void renderHud(RenderGuiEvent.Post event) {
        final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null || ACTIVE.isEmpty()) return;
        final float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final long now = mc.level.getGameTime();

        final net.minecraft.client.gui.GuiGraphics g = event.getGuiGraphics();
        final int w = g.guiWidth(), h = g.guiHeight();
        for (Fx f : ACTIVE) {
            float p = progress(f, now, pt);
            // Only the local player's own charge tints the edges, with alpha growing from 0 to
            // 110.
            if (f.phase == 0 && f.entityId == mc.player.getId()) { // voile cyan au bord de l'écran
                int a = Math.round(110f * p);
                // clear has a zero alpha byte, so each gradient fades from the tinted edge to
                // transparent.
                int edge = (a << 24) | CYAN, clear = CYAN;
                // The band is 18% of the shorter GUI side, at least 20. Example: 480 × 270 gives
                // round(48.6) = 49.
                int band = Math.max(20, Math.round(Math.min(w, h) * 0.18f));
                g.fillGradient(0, 0, w, band, edge, clear);                 // haut
                g.fillGradient(0, h - band, w, h, clear, edge);             // bas
                horizontal(g, 0, band, h, edge, clear);                     // gauche
                horizontal(g, w - band, band, h, clear, edge);              // droite
            } else if (f.phase == 1 && f.entityId == mc.player.getId()) {
                // Full-screen white flash whose alpha drops from 235 to 0 over the departure.
                g.fill(0, 0, w, h, (Math.round(235f * (1f - p)) << 24) | WHITE);
            } else if (f.phase == 2 && mc.player.position().distanceToSqr(f.pos) < 4) {
                // flash sur les premiers 60 % de l'arrivée, à moins de 2 blocs.
                if (p < 0.60f) g.fill(0, 0, w, h, (Math.round(200f * (1f - p / 0.60f)) << 24) | WHITE);
            }
        }
    }

    /** Voile latéral : fondu horizontal de `left` vers `right` par bandes discrètes. */
    private static void horizontal(net.minecraft.client.gui.GuiGraphics g, int x, int width, int h, int left, int right) {
        // The unsigned shift extracts each colour's alpha byte without sign extension.
        final int la = left >>> 24, ra = right >>> 24;
        // Columns are 2 pixels wide, each with one alpha step.
        for (int i = 0; i < width; i += 2) {
            float t = (float) i / width;
            // Linear interpolation. Example: la = 110, ra = 0, width 50, i = 25 gives 55.
            int a = Math.round(la + (ra - la) * t);
            g.fill(x + i, 0, x + i + 2, h, (a << 24) | CYAN);
        }
    }
}
