/*
 * Shows floating damage numbers above living entities on the client. The tick handler compares
 * each rendered living entity's health with the value stored for its id on the previous tick. A
 * drop that leaves the entity alive queues a Number at the hit position, and numbers past their
 * lifetime are removed. The render handler draws every queued Number as "-amount" once per frame
 * at the after-particles stage. It turns the text toward the camera, raises it and fades it as its
 * age goes from 0 to 1 of the lifetime. The two handlers share only the active list and the
 * lastHealth map.
 */
package com.dornetor.mod.client.combat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Floating damage numbers: client-side detection of health drops on every
 * rendered living entity. Numbers float up and fade over ~0.9s above the
 * entity's head, rendered in the world (billboarded toward the camera) on
 * {@link RenderLevelStageEvent}.
 */
public final class DamageNumberOverlay {

    private DamageNumberOverlay() {}

    /**
     * Numbers older than this are dropped by the tick handler, and render already skips them in
     * the frames before that tick runs.
     */
    private static final long LIFETIME_MS = 900;
    /** Height gained over the lifetime, in blocks. */
    private static final float RISE_PER_SEC = 0.9f;
    private static final float TEXT_SCALE = 0.024f;

    /**
     * The position is captured once at hit time, so the number stays where the hit happened
     * instead of following the entity. driftSeed is drawn from [-0.2, 0.2) and is the sideways x
     * offset reached at the end of the lifetime.
     */
    private record Number(double x, double y, double z, int amount, long spawnMs, float driftSeed) {}

    /**
     * Last observed health per entity id, which is the baseline for detecting a drop on the next
     * tick.
     */
    private static final Map<Integer, Float> lastHealth = new HashMap<>();
    /**
     * A CopyOnWriteArrayList, so the for-each in render walks a snapshot while removeIf and add
     * replace the backing array.
     */
    private static final List<Number> active = new CopyOnWriteArrayList<>();

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing on a missing level means entities in the next level start as first sightings
        // rather than being compared with stale ids.
        if (mc.level == null) { lastHealth.clear(); return; }

        Set<Integer> seen = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity living)) continue;
            seen.add(living.getId());
            float hp = living.getHealth();
            // The new health is stored before the comparison, so the next tick measures against
            // this tick's value.
            Float prev = lastHealth.put(living.getId(), hp);
            if (prev == null) continue; // first sighting — no delta to report yet
            // hp > 0 leaves out the killing blow, and the 0.05 margin ignores tiny changes.
            // Example: prev 20 and hp 13.6 give a lost value of round(6.4) = 6.
            if (hp > 0 && hp < prev - 0.05f) {
                // Real hits only (not death-frame zeroing) -> spawn a number.
                int lost = Math.round(prev - hp);
                // Drops under 0.5 round to zero and are skipped. For example, 20 to 19.7 gives
                // round(0.3) = 0.
                if (lost <= 0) continue;
                active.add(new Number(
                        living.getX(), living.getY() + living.getBbHeight() + 0.3, living.getZ(),
                        lost, System.currentTimeMillis(),
                        (float) (Math.random() * 0.4 - 0.2)));
            }
        }
        // Forgets entities that are no longer rendered, so one that comes back is treated as a
        // first sighting with no delta.
        lastHealth.keySet().retainAll(seen);

        long now = System.currentTimeMillis();
        active.removeIf(n -> now - n.spawnMs() > LIFETIME_MS);
    }

    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage each frame, and only one stage draws, so each number is
        // drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Avoids switching the light layer on and off when there is nothing to draw.
        if (active.isEmpty()) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            Font font = mc.font;
            Vec3 camPos = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            long now = System.currentTimeMillis();

            // Lightmap enabled while the text is batched.
            mc.gameRenderer.lightTexture().turnOnLightLayer();
            for (Number n : active) {
                // Example: a number 450 ms old gives t = 0.5, a rise of 0.45 blocks and an alpha
                // of 127.
                float t = (now - n.spawnMs()) / (float) LIFETIME_MS; // 0..1
                if (t > 1f) continue;
                double rise = t * RISE_PER_SEC;
                // Linear fade out over the whole lifetime.
                int alpha = Math.max(0, (int) (255 * (1f - t)));
                // Alpha goes into the top byte over a fixed RGB value.
                int color = (alpha << 24) | 0xFFDD44;

                pose.pushPose();
                // The offset is relative to the camera position, and the x drift grows linearly
                // with t.
                pose.translate(
                        n.x() - camPos.x + n.driftSeed() * t,
                        n.y() - camPos.y + rise,
                        n.z() - camPos.z);
                pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
                // The negative y scale flips the glyphs, because font drawing treats y as
                // downward.
                pose.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
                String txt = "-" + n.amount();
                float w = font.width(txt);
                // Drawing at x = -w/2 centres the string on the anchor point, with a shadow.
                font.drawInBatch(txt, -w / 2f, 0, color, true,
                        pose.last().pose(), buffers, Font.DisplayMode.NORMAL,
                        0, 0xF000F0); // fullbright
                pose.popPose();
            }
            mc.gameRenderer.lightTexture().turnOffLightLayer();
            // Flushes the batched text so it is drawn this frame.
            buffers.endBatch();
        } catch (Throwable t) {
            System.out.println("[DorneTorMod/DamageNumberOverlay] render() a levé une exception :");
            t.printStackTrace();
        }
    }
}
