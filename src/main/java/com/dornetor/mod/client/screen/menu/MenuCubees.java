package com.dornetor.mod.client.screen.menu;

import com.dornetor.mod.client.cubees.CubeeCatalog;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Quaternionf;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * La foule vivante du menu principal : des cubees du catalogue (modèles GeckoLib) qui
 * traversent l'écran à leur pas, jouent leur animation de marche, et disparaissent une fois
 * sortis de l'écran. Décor pur : aucune entité monde, aucune IA.
 */
public final class MenuCubees {

    private static final class Walker {
        final MenuCubee cubee;
        final float baseScale;
        final float vx, vy;        // px / s
        final float bobSpeed, bobHeight;
        float x, y;

        Walker(MenuCubee cubee, float baseScale, float vx, float vy,
               float x, float y, float bobSpeed, float bobHeight) {
            this.cubee = cubee;
            this.baseScale = baseScale;
            this.vx = vx;
            this.vy = vy;
            this.x = x;
            this.y = y;
            this.bobSpeed = bobSpeed;
            this.bobHeight = bobHeight;
        }

        /** Face au sens du vrai déplacement (les modèles vues de face → yaw 180°). */
        float yaw() {
            // atan2(vx, vy) measures the heading from the +Y screen axis. The extra 180° turns
            // models authored facing the viewer toward their direction of travel.
            return 180f + (float) Math.toDegrees(Math.atan2(vx, vy));
        }
    }

    private static final Random RANDOM = new Random();
    private static final List<Walker> WALKERS = new ArrayList<>();
    private static final int TARGET_COUNT = 5;
    private static final float MIN_DELAY = 2.5f, MAX_DELAY = 7f;
    private static final float MARGIN = 80f;

    /**
     * The first cubee appears about 1.2 s after a reset. Later cubees come at random intervals of
     * 2.5 to 7 s.
     */
    private static float nextSpawn = 1.2f;
    private static float phase;        // temps de marche partagé (secondes)
    private static long lastNanos = -1L;

    private static final Map<String, GeoObjectRenderer<MenuCubee>> RENDERERS = new HashMap<>();

    private MenuCubees() {
    }

    /**
     * Fait avancer et dessiner la foule. Appelé à chaque image.
     */
    public static void render(GuiGraphics g, int width, int height) {
        float dt = deltaSeconds();
        phase += dt;
        nextSpawn -= dt;

        if (nextSpawn <= 0f) {
            // The timer is rearmed even when the crowd is full, so the next try waits a full
            // random delay.
            if (WALKERS.size() < TARGET_COUNT) {
                spawn(width, height);
            }
            nextSpawn = MIN_DELAY + RANDOM.nextFloat() * (MAX_DELAY - MIN_DELAY);
        }

        // Profond d'abord : les plus bas sur l'écran passent devant, comme au monde.
        List<Walker> ordered = new ArrayList<>(WALKERS);
        // Sorting by ascending y draws the lower (nearer) walkers last, so they cover the farther
        // ones. The sort runs on a copy so WALKERS keeps its spawn order.
        ordered.sort((a, b) -> Float.compare(a.y, b.y));
        for (Walker w : ordered) {
            step(w, dt);
            draw(g, w, height);
        }
        // A walker is removed only once it is MARGIN (80 px) past an edge. Since spawns start at
        // MARGIN/2 outside, a new walker is never removed right away.
        WALKERS.removeIf(w -> w.x < -MARGIN || w.x > width + MARGIN
                || w.y < -MARGIN || w.y > height + MARGIN);
    }

    private static void step(Walker w, float dt) {
        w.x += w.vx * dt;
        w.y += w.vy * dt;
    }

    private static void draw(GuiGraphics g, Walker w, int height) {
        GeoObjectRenderer<MenuCubee> renderer =
                RENDERERS.computeIfAbsent(w.cubee.modelId(),
                        id -> new GeoObjectRenderer<>(new MenuCubee.Model()));

        // Petit rebond de foulée + perspective (plus près du bas → un peu plus grand).
        float bob = (float) Math.abs(Math.sin(phase * w.bobSpeed)) * w.bobHeight;
        // y is divided by height, floored at 1 to avoid dividing by zero, and clamped to [0,1].
        // The scale factor then runs from 0.75 at the top to 1.25 at the bottom.
        float depth = Math.max(0f, Math.min(1f, w.y / Math.max(1f, height)));
        float s = w.baseScale * (0.75f + depth * 0.5f);

        PoseStack pose = g.pose();
        pose.pushPose();
        // Z 100 : au-dessus du fond dessiné avant.
        pose.translate(w.x, w.y - bob, 100);
        // The negated Y scale flips model space, which is Y-up, into GUI space, which is Y-down.
        pose.scale(s, -s, s);
        pose.mulPose(new Quaternionf().rotateY((float) Math.toRadians(w.yaw())));

        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        RenderType renderType = renderer.getGeoModel()
                .getRenderType(w.cubee, renderer.getGeoModel().getTextureResource(w.cubee));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // 0xF000F0 is full packed light, so the models ignore world lighting.
        renderer.render(pose, w.cubee, buffers, renderType, buffers.getBuffer(renderType),
                0xF000F0, Minecraft.getInstance().getFrameTimeNs() / 1_000_000f);
        // The batch is flushed inside the pushed pose and blend state, so this walker is drawn
        // before those are undone.
        buffers.endBatch();
        RenderSystem.disableBlend();
        pose.popPose();
    }

    private static void spawn(int width, int height) {
        ArrayList<CubeeCatalog.Entry> entries = new ArrayList<>(CubeeCatalog.ALL);
        Collections.shuffle(entries, RANDOM);
        // Préférer un cubee pas déjà sur le terrain, si le roster le permet.
        List<String> present = WALKERS.stream().map(w -> w.cubee.modelId()).toList();
        // The pick prefers an id not already walking. If every id is present, it falls back to the
        // first entry of the shuffled list. An empty CubeeCatalog.ALL would throw here.
        CubeeCatalog.Entry pick = entries.stream()
                .filter(e -> !present.contains(e.id()))
                .findFirst()
                .orElse(entries.get(0));

        // Un angle d'horizontalité dominante : ils traversent surtout de côté.
        float angle;
        // Angles where |cos| < 0.25 are rejected, so every walker has horizontal motion. That
        // makes vx non-zero, so the starting side and the heading are always defined.
        do {
            angle = RANDOM.nextFloat() * (float) (Math.PI * 2);
        } while (Math.abs(Math.cos(angle)) < 0.25f);
        float speed = 18f + RANDOM.nextFloat() * 22f;
        float vx = (float) Math.cos(angle) * speed;
        // Vertical speed is scaled by 0.45. With speed 40 at 45°, that gives vx ≈ 28 and vy ≈ 13
        // px/s.
        float vy = (float) Math.sin(angle) * speed * 0.45f;   // surtout latéral

        float scale = 12f + RANDOM.nextFloat() * 10f;
        // Walkers start just off the edge they move away from: the left edge when moving right,
        // the right edge when moving left.
        float x = vx > 0 ? -MARGIN / 2f : width + MARGIN / 2f;
        // The start y falls between 25% and 97% of the screen height.
        float y = height * (0.25f + RANDOM.nextFloat() * 0.72f);
        WALKERS.add(new Walker(new MenuCubee(pick.id()), scale, vx, vy, x, y,
                5f + RANDOM.nextFloat() * 3f, 1.5f + RANDOM.nextFloat() * 2f));
    }

    private static float deltaSeconds() {
        long now = System.nanoTime();
        if (lastNanos < 0) {
            lastNanos = now;
            return 0f;
        }
        float dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        return Math.min(dt, 0.1f);
    }

    /** Repart à zéro : vide la foule et relance les minuteries. */
    public static void reset() {
        // phase is not reset, and the RENDERERS cache is kept across resets.
        WALKERS.clear();
        nextSpawn = 1.2f;
        lastNanos = -1L;
    }
}
