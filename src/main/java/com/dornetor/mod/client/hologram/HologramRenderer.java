/*
 * Draws the client's holograms into the world once per frame, at the after-particles stage. render
 * picks the stage and either hands the work to HoloLate or runs renderAt directly. renderAt
 * filters holograms by distance from the player, calls draw for each one, then ends the batches in
 * a fixed order so background panels are drawn first. draw places one hologram relative to the
 * camera, turns and scales it, and stacks its lines from top to bottom. totalHeight and maxWidth
 * must size each line exactly as draw does, and renderAt walks the shared cache of image render
 * types when flushing.
 */
package com.dornetor.mod.client.hologram;

import com.dornetor.mod.client.render.HoloLate;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws every {@link HologramState.Hologram} in the world: its text and image
 * lines stacked around the hologram's position, turned according to its
 * billboard mode, with an optional translucent background panel.
 *
 * <p>Holograms beyond their view range from the player are skipped.
 * {@code &} codes are translated to {@code §} before drawing.
 */
public final class HologramRenderer {
    private HologramRenderer() {}

    /**
     * World units per hologram pixel, hologram pixels per block of image
     * width, and the gap between stacked lines (in hologram pixels).
     */
    private static final float SCALE = 0.025f;
    private static final float UNITS_PER_BLOCK = 40f;
    private static final float LINE_GAP = 2f;

    /** Cached per-texture image pass (equal textures share one type). */
    private static final Map<ResourceLocation, RenderType> IMAGE_TYPES = new HashMap<>();

    /**
     * Returns the one render type for this texture, building it on first use; nothing in this
     * class removes entries, so the map keeps one type per distinct texture seen. These types
     * write color but not depth, so translucent holograms never hide one another through the depth
     * buffer, while the less-or-equal depth test still hides them behind terrain. Culling is off
     * because the negative Y scale in draw reverses the quad winding.
     */
    private static RenderType imageType(ResourceLocation texture) {
        return IMAGE_TYPES.computeIfAbsent(texture, loc -> RenderType.create(
                "foxdeathmod_hologram_image", DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(loc, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false)));
    }

    /** Solid color quad behind the lines (no texture). */
    private static final RenderType BACKGROUND_TYPE = RenderType.create(
            "foxdeathmod_hologram_background", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));
    /** Padding around the text block, in hologram pixels. */
    private static final float BG_PAD_X = 4f;
    private static final float BG_PAD_Y = 3f;

    /**
     * Draws the holograms after particles, deferred through {@link HoloLate}
     * when it accepts the work, otherwise right away.
     */
    public static void render(RenderLevelStageEvent event) {
        // The event fires once for each stage of the frame; without this check every hologram
        // would be drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Camera cam = event.getCamera();
        Matrix4f proj = new Matrix4f(event.getProjectionMatrix());
        // When defer returns true the work is queued and must not also run now, or each hologram
        // would be drawn twice. The lambda ignores its buffer argument because renderAt fetches
        // the client's main buffer source itself.
        if (HoloLate.defer(event.getPoseStack(), (pose, buffers) -> renderAt(cam, proj, pose))) return;
        renderAt(cam, proj, event.getPoseStack());
    }

    private static void renderAt(Camera cam, Matrix4f proj, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        List<HologramState.Hologram> holograms = HologramState.all();
        if (holograms.isEmpty()) return;

        try {
            // Camera position from the camera captured with the event.
            Vec3 camPos = cam.getPosition();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            mc.gameRenderer.lightTexture().turnOnLightLayer();

            for (HologramState.Hologram h : holograms) {
                double dx = h.x() - mc.player.getX();
                double dy = h.y() - mc.player.getY();
                double dz = h.z() - mc.player.getZ();
                double range = h.viewRange();
                // Distance is measured from the player rather than the camera and compared squared
                // to avoid a square root: with a view range of 16, a hologram offset by 10 on each
                // axis gives 300 > 256 and is skipped.
                if (dx * dx + dy * dy + dz * dz > range * range) continue;

                draw(pose, buffers, mc, h, camPos);
            }
            // Flush the background and image passes explicitly, then the rest.
            mc.gameRenderer.lightTexture().turnOffLightLayer();
            // The background batch ends first, then every cached image batch, then all remaining
            // batches (the text), so panels are painted before images and text; since none of
            // these types write depth, this order alone decides what shows on top.
            buffers.endBatch(BACKGROUND_TYPE);
            for (RenderType type : IMAGE_TYPES.values()) {
                buffers.endBatch(type);
            }
            buffers.endBatch();
        } catch (Throwable t) {
            // Never let a render exception escape the frame.
            System.out.println("[DorneTorMod/Hologram] render() a levé une exception :");
            // The throwable is logged and swallowed, so a failure on one hologram also skips the
            // holograms after it for this frame; the next frame tries again.
            t.printStackTrace();
        }
    }

    private static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers,
                             Minecraft mc, HologramState.Hologram h, Vec3 camPos) {
        Font font = mc.font;
        // A zero or negative scale is raised to 0.05 so the hologram neither collapses nor
        // mirrors.
        float scale = Math.max(0.05f, h.scale());

        pose.pushPose();
        double hx = h.x() - camPos.x;
        double hy = h.y() - camPos.y;
        double hz = h.z() - camPos.z;
        // Pull the hologram slightly toward the camera (at most 0.04 blocks).
        double hl = Math.max(0.001, Math.sqrt(hx * hx + hy * hy + hz * hz));
        double push = Math.min(0.04, hl * 0.5);
        pose.translate(
                hx - (hx / hl) * push,
                hy - (hy / hl) * push,
                hz - (hz / hl) * push);

        // Billboard mode: "vertical" turns about the Y axis only to follow
        // the camera's yaw, "fixed" uses a constant 180° turn, anything else
        // faces the camera fully.
        switch (h.billboard()) {
            // The yaw is read from the client's main camera; any billboard value other than the
            // two named cases gets full camera facing.
            case "vertical" -> pose.mulPose(new Quaternionf()
                    .rotateY((float) Math.toRadians(180.0 - mc.gameRenderer.getMainCamera().getYRot())));
            case "fixed" -> pose.mulPose(new Quaternionf().rotateY((float) Math.toRadians(180.0)));
            default -> pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        }

        // At hologram scale 1 one pixel is 0.025 blocks, so 40 pixels make one block, matching
        // UNITS_PER_BLOCK. Y is negated because font and image coordinates grow downward, and this
        // turns them upright in the world.
        pose.scale(SCALE * scale, -SCALE * scale, SCALE * scale);

        // Lines stack around the origin at their own size/height, from the
        // top of the block to the bottom (y grows downward in the pose).
        float total = totalHeight(font, h);
        // Starting at minus half the total height centres the block vertically on the hologram
        // position.
        float y = -total / 2f;

        // Optional solid panel behind the block, sized to the widest line.
        if (h.background() > 0.01f && !h.lines().isEmpty()) {
            float half = maxWidth(font, h) / 2f + BG_PAD_X;
            drawBackground(pose, buffers, half, y - BG_PAD_Y, y + total + BG_PAD_Y, h.background());
        }

        for (HologramState.Line line : h.lines()) {
            if (line.image()) {
                // An image line's width is given in blocks: width 2 with aspect 2 gives 80 by 40
                // pixels, one block tall at scale 1. The aspect is clamped so zero never divides,
                // and y still advances when drawImage finds no texture.
                float w = line.width() * UNITS_PER_BLOCK;
                float imgHeight = w / Math.max(0.05f, line.aspect());
                drawImage(pose, buffers, line.url(), w, y, imgHeight);
                y += imgHeight + LINE_GAP;
                continue;
            }

            float size = Math.max(0.1f, line.size());
            // Turning & into § lets formatting codes written with & take effect, which also means
            // a literal & cannot be shown; the text is centred by half its unscaled width, and the
            // size scale applies to both.
            String text = line.text().replace('&', '§');
            pose.pushPose();
            pose.translate(0f, y, 0f);
            pose.scale(size, size, 1f);
            // The text is drawn white, without shadow and at full brightness, so world light never
            // dims it.
            font.drawInBatch(
                    text, -font.width(text) / 2f, 0f, 0xFFFFFFFF, false,
                    pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET,
                    0, LightTexture.FULL_BRIGHT);
            pose.popPose();
            // This advance must equal totalHeight's per-line height, or the lines drift off centre
            // and out of the panel.
            y += font.lineHeight * size + LINE_GAP;
        }
        pose.popPose();
    }

    /** Total pixel height of the stacked lines (text + images), including the gaps between them. */
    private static float totalHeight(Font font, HologramState.Hologram h) {
        float total = 0f;
        for (HologramState.Line line : h.lines()) {
            // These are draw's per-line heights with the same clamps. Example: two text lines of
            // size 1 with a 9-pixel line height give 9 + 2 + 9 + 2 - 2 = 20; the trailing gap is
            // removed, and an empty list returns 0 instead of -2.
            total += line.image()
                    ? line.width() * UNITS_PER_BLOCK / Math.max(0.05f, line.aspect())
                    : font.lineHeight * Math.max(0.1f, line.size());
            total += LINE_GAP;
        }
        return Math.max(0f, total - LINE_GAP);
    }

    /**
     * Uses the same widths and & translation as draw, so the panel fits the lines it surrounds.
     */
    private static float maxWidth(Font font, HologramState.Hologram h) {
        float max = 0f;
        for (HologramState.Line line : h.lines()) {
            float w = line.image()
                    ? line.width() * UNITS_PER_BLOCK
                    : font.width(line.text().replace('&', '§')) * Math.max(0.1f, line.size());
            max = Math.max(max, w);
        }
        return max;
    }

    /** Black panel with the given opacity. */
    private static void drawBackground(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                       float halfWidth, float y0, float y1, float opacity) {
        Matrix4f mat = pose.last().pose();
        VertexConsumer buf = buffers.getBuffer(BACKGROUND_TYPE);
        // Opacity 0.5 rounds to alpha 128; the corner order does not matter because culling is
        // off.
        int a = Math.round(opacity * 255f);
        buf.addVertex(mat, -halfWidth, y0, 0f).setColor(0, 0, 0, a);
        buf.addVertex(mat, -halfWidth, y1, 0f).setColor(0, 0, 0, a);
        buf.addVertex(mat, halfWidth, y1, 0f).setColor(0, 0, 0, a);
        buf.addVertex(mat, halfWidth, y0, 0f).setColor(0, 0, 0, a);
    }

    /** Quad textured with the line's image, alpha-blended. */
    private static void drawImage(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                  String url, float width, float y, float height) {
        ResourceLocation texture = HologramTextures.get(url);
        if (texture == null) return; // no texture available → nothing drawn

        Matrix4f mat = pose.last().pose();
        VertexConsumer buf = buffers.getBuffer(imageType(texture));
        float x0 = -width / 2f;
        float x1 = width / 2f;
        float y0 = y;
        float y1 = y + height;
        // The whole texture is mapped once, with v = 0 at the top edge y0, and a white vertex
        // color leaves the image's own colors unchanged.
        buf.addVertex(mat, x0, y0, 0f).setColor(255, 255, 255, 255).setUv(0f, 0f);
        buf.addVertex(mat, x0, y1, 0f).setColor(255, 255, 255, 255).setUv(0f, 1f);
        buf.addVertex(mat, x1, y1, 0f).setColor(255, 255, 255, 255).setUv(1f, 1f);
        buf.addVertex(mat, x1, y0, 0f).setColor(255, 255, 255, 255).setUv(1f, 0f);
    }
}
