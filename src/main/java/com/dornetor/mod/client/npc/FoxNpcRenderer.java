/*
 * Draws an NPC by handing the body to one of three pre-built renderers, chosen on every call from
 * the entity's appearance JSON. Unless a cinematic is playing, it then draws a camera-facing
 * overhead stack. Working in a flipped text space, the stack grows upward by lowering y: the title
 * and name lines come first, then a bobbing quest glyph, then a speech or thought bubble. Marker
 * and bubble data come from NpcClientState, keyed by NPC id and entity id respectively. Bubble
 * shapes are built from flat quads pushed into the textBackground buffer by quad, roundRect and
 * tri.
 */
package com.dornetor.mod.client.npc;

import com.dornetor.mod.client.cine.CinePlayer;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Dispatcher: picks the player/model renderer from the entity's synced appearance, forwards the
 * render, and paints the overhead layer — bottom to top: title/name lines, quest marker, speech
 * bubble.
 */
public class FoxNpcRenderer extends EntityRenderer<FoxNpcEntity> {

    /**
     * These are packed ARGB colours as passed to Font. The PAPER/INK group below carries no alpha;
     * the bubble code ORs in the fade alpha when it draws.
     */
    private static final int COL_NAME = -1;
    private static final int COL_TITLE = -671878;
    private static final int COL_GOLD = -14275;
    private static final int COL_MAIN = -429290;
    private static final int COL_REPEAT = -11549705;
    private static final int COL_GREY = -6248264;
    private static final int COL_OUTLINE = -15068664;

    /**
     * The three renderers are built once and reused. pick chooses among them on every call, so a
     * change of appearance takes effect on the next frame.
     */
    private final NpcPlayerRenderer wide;
    private final NpcPlayerRenderer slim;
    private final NpcGeoRenderer geo;

    private static final int PAPER = 16052195;
    private static final int PAPER_THOUGHT = 15199475;
    private static final int INK = 1708552;
    private static final int TEXT_INK = 2760984;

    public FoxNpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new NpcPlayerRenderer(ctx, false);
        this.slim = new NpcPlayerRenderer(ctx, true);
        this.geo = new NpcGeoRenderer(ctx);
        this.shadowRadius = 0.5f;
    }

    private EntityRenderer<FoxNpcEntity> pick(FoxNpcEntity e) {
        JsonObject app = e.clientAppearance();
        // A missing type key counts as "player".
        String type = app.has("type") ? app.get("type").getAsString() : "player";
        // A model appearance the geo renderer can't draw falls back to the player model.
        if ("model".equals(type) && NpcGeoRenderer.canRender(e)) {
            return geo;
        }
        // Otherwise the slim flag from NpcSkins.resolve, given this appearance and UUID, chooses
        // between the slim- and wide-armed player renderers.
        return NpcSkins.resolve(app, e.getUUID()).slim() ? slim : wide;
    }

    @Override
    public void render(FoxNpcEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pick(e).render(e, yaw, partialTick, pose, buffers, light);
        if (!CinePlayer.active()) {
            renderOverhead(e, partialTick, pose, buffers);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(FoxNpcEntity e) {
        // This uses the same pick as render, so the texture always matches the body renderer in
        // use.
        return pick(e).getTextureLocation(e);
    }

    private void renderOverhead(FoxNpcEntity e, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        double distSq = entityRenderDispatcher.distanceToSqr(e);
        // Squared distances avoid a square root (48² = 2304). Beyond 48 blocks nothing is drawn.
        // Labels and the bubble need the entity within 24 blocks, while the marker shows out to
        // 48.
        if (distSq > 48.0 * 48.0) {
            return;
        }
        JsonObject label = e.clientLabel();
        // A missing visible key means the label is shown.
        boolean visible = !label.has("visible") || label.get("visible").getAsBoolean();
        String name = label.has("name") ? label.get("name").getAsString() : "";
        String title = label.has("title") ? label.get("title").getAsString() : "";
        NpcClientState.Marker marker = NpcClientState.marker(e.getNpcId());
        NpcClientState.Bubble bubble = NpcClientState.bubble(e.getId());
        boolean near = distSq < 24.0 * 24.0;

        Font font = getFont();
        pose.pushPose();
        // The anchor sits 0.35 above the bounding box, faces the camera and uses a Y-flipped 0.025
        // scale, so text reads upright and a more negative y is higher on screen.
        pose.translate(0.0, e.getBbHeight() + 0.35, 0.0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(0.025f, -0.025f, 0.025f);
        Matrix4f m = pose.last().pose();
        // The backdrop opacity (default 0.25) is turned into an alpha byte: 0.25 × 255 = 63, then
        // shifted into bits 24–31.
        int bg = (int) (Minecraft.getInstance().options.getBackgroundOpacity(0.25f) * 255f) << 24;
        float y = 0f;

        if (visible && near) {
            if (!title.isBlank()) {
                pose.pushPose();
                // The title is drawn at 0.8 scale in its own push, at y=0. The name then lands at
                // y=-10 when a title exists, or at 0 when it does not.
                pose.scale(0.8f, 0.8f, 0.8f);
                Component t = Component.literal("« " + title + " »");
                drawLabel(font, t, -font.width(t) / 2f, 0f, COL_TITLE, pose.last().pose(), buffers, bg);
                pose.popPose();
                y -= 10f;
            }
            if (!name.isBlank()) {
                Component n = Component.literal(name);
                drawLabel(font, n, -font.width(n) / 2f, y, COL_NAME, m, buffers, bg);
                y -= 10f;
            }
        }

        // The marker does not depend on the label's visible flag or on near.
        if (marker != NpcClientState.Marker.NONE) {
            // The bob swings ±1.5 units, with a period of about 52 ticks (2π / 0.12).
            float bob = Mth.sin((e.tickCount + partialTick) * 0.12f) * 1.5f; // gentle vertical bob
            String glyph;
            int color;
            switch (marker) {
                case MAIN -> { glyph = "!"; color = COL_MAIN; }
                case REPEATABLE -> { glyph = "!"; color = COL_REPEAT; }
                case PROGRESS -> { glyph = "?"; color = COL_GREY; }
                case TURN_IN -> { glyph = "?"; color = COL_GOLD; }
                default -> { glyph = "!"; color = COL_GOLD; }
            }
            pose.pushPose();
            // After this the glyph is scaled 2.6×, and the next 30 units are reserved so the
            // bubble sits above it.
            pose.translate(0f, y - 6f + bob, 0f);
            pose.scale(2.6f, 2.6f, 2.6f);
            FormattedCharSequence seq = FormattedCharSequence.forward(glyph, Style.EMPTY);
            font.drawInBatch8xOutline(seq, -font.width(seq) / 2f, -8f, color, COL_OUTLINE,
                    pose.last().pose(), buffers, 0xF000F0);
            pose.popPose();
            y -= 30f;
        }

        // A null bubble means nothing is being said.
        if (bubble != null && near) {
            renderBubble(font, bubble, y, pose, buffers);
        }
        pose.popPose();
    }

    /**
     * Speech or thought bubble above the label block: pop-in scale, fade in/out, text wrapped at
     * 140 px; thoughts are italic with trailing dots instead of a tail.
     */
    private void renderBubble(Font font, NpcClientState.Bubble b, float baseY,
                              PoseStack pose, MultiBufferSource buffers) {
        // The timing uses the wall clock, so the bubble's start and until must be millisecond
        // timestamps on that same clock.
        long now = System.currentTimeMillis();
        float in = Mth.clamp((now - b.start()) / 180f, 0f, 1f);        // pop-in
        float out = Mth.clamp((b.until() - now) / 350f, 0f, 1f);       // fade-out
        // in=0 gives 0.6. in=0.5 gives 0.6 + 0.3 + 0.08 = 0.98. in=0.7 gives about 1.03, a slight
        // overshoot. From in=1 onward the value is exactly 1.
        float pop = in < 1f ? (0.6f + 0.4f * (1f - (1f - in) * (1f - in)) + Mth.sin(in * Mth.PI) * 0.08f) : 1f;
        // Alpha is full once in reaches 2/3, about 120 ms in, and then follows the fade-out. Below
        // 8 the bubble is skipped entirely.
        int alpha = Math.round(255f * Math.min(in * 1.5f, 1f) * out);
        if (alpha < 8) {
            return;
        }

        Component txt = b.thought()
                ? Component.literal(b.text()).withStyle(s -> s.withItalic(true))
                : Component.literal(b.text());
        List<FormattedCharSequence> lines = font.split(txt, 140);
        int tw = 0;
        for (FormattedCharSequence l : lines) {
            tw = Math.max(tw, font.width(l));
        }
        float padX = 6f, padY = 4f;
        float w = tw + padX * 2f;
        // Lines are spaced 10 apart, minus a trailing pixel, plus padding on both sides: one line
        // gives 17.
        float h = lines.size() * 10 - 1 + padY * 2f;

        float tail = b.thought() ? 12f : 7f;
        pose.pushPose();
        // y2=0 is the bubble's bottom edge. The tail or dots hang into the tail-sized gap between
        // the bubble and the stack below.
        pose.translate(0f, baseY - 4f - tail, 0f);
        pose.scale(pop, pop, pop); // grows from the bottom edge, not the middle
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        // Fill and outline share the fade alpha, so the frame fades together with the text.
        int paper = (alpha << 24) | (b.thought() ? PAPER_THOUGHT : PAPER);
        int ink = (alpha << 24) | INK;
        float x1 = -w / 2f, x2 = w / 2f, y1 = -h, y2 = 0f;

        if (b.thought()) {
            // Rounded bubble with three thought dots below it.
            roundRect(vc, m, x1 - 1f, y1 - 1f, x2 + 1f, y2 + 1f, 5f, -1.0f, ink);
            roundRect(vc, m, x1, y1, x2, y2, 4f, -0.5f, paper);
            // Each entry is {centre x, centre y, radius}. The dots step lower, leftward and
            // smaller below the bubble's bottom edge.
            float[][] dots = {{3f, 4.5f, 2.6f}, {-1f, 8.5f, 1.8f}, {-4f, 11.5f, 1.2f}};
            for (float[] d : dots) {
                roundRect(vc, m, d[0] - d[2] - 1f, d[1] - d[2] - 1f, d[0] + d[2] + 1f, d[1] + d[2] + 1f,
                        d[2] + 1f, -1.0f, ink);
                roundRect(vc, m, d[0] - d[2], d[1] - d[2], d[0] + d[2], d[1] + d[2], d[2], -0.5f, paper);
            }
        } else {
            roundRect(vc, m, x1 - 1f, y1 - 1f, x2 + 1f, y2 + 1f, 3f, -1.0f, ink);
            roundRect(vc, m, x1, y1, x2, y2, 2f, -0.5f, paper);
            // The tail, left of centre.
            float tx = -w * 0.18f;
            tri(vc, m, tx - 5.5f, -0.5f, tx + 3.5f, -0.5f, tx - 3f, tail + 1.5f, -1.0f, ink);
            // The paper triangle starts at -1.5, inside the bubble fill, so no outline line shows
            // where the tail joins the body.
            tri(vc, m, tx - 4f, -1.5f, tx + 2f, -1.5f, tx - 2.6f, tail - 0.5f, -0.5f, paper);
        }

        // Each wrapped line is centred on its own width, starting padY below the top and 10 units
        // apart.
        float ty = y1 + padY;
        for (FormattedCharSequence l : lines) {
            font.drawInBatch(l, -font.width(l) / 2f, ty, (alpha << 24) | TEXT_INK,
                    false, m, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            ty += 10f;
        }
        pose.popPose();
    }

    // --- flat shapes through the textBackground vertex consumer (QUADS) ---

    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2, float z, int argb) {
        // Empty or inverted rectangles are dropped. roundRect relies on this when a radius of 0
        // gives zero-height slices.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(0xF000F0);
        vc.addVertex(m, x1, y2, z).setColor(argb).setLight(0xF000F0);
        vc.addVertex(m, x2, y2, z).setColor(argb).setLight(0xF000F0);
        vc.addVertex(m, x2, y1, z).setColor(argb).setLight(0xF000F0);
    }

    private static void roundRect(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                                  float r, float z, int argb) {
        // The radius is clamped to half the shorter side, so opposite corners never overlap.
        r = Math.min(r, Math.min((x2 - x1) / 2f, (y2 - y1) / 2f));
        int steps = Math.max(1, Math.round(r));
        float slice = r / steps;
        for (int i = 0; i < steps; i++) {
            // Each slice samples the circle at its midline. For r=4 (4 slices of 1), i=0 gives
            // yy=3.5 and an inset of about 2.06; i=3 gives yy=0.5 and an inset of about 0.03.
            float yy = r - (i + 0.5f) * slice;
            float inset = r - (float) Math.sqrt(Math.max(0f, r * r - yy * yy));
            quad(vc, m, x1 + inset, y1 + i * slice, x2 - inset, y1 + (i + 1) * slice, z, argb);
            quad(vc, m, x1 + inset, y2 - (i + 1) * slice, x2 - inset, y2 - i * slice, z, argb);
        }
        // The full-width middle band fills the space between the top and bottom rounded bands.
        // When r is 0 it covers the whole rectangle.
        quad(vc, m, x1, y1 + r, x2, y2 - r, z, argb);
    }

    /** A triangle drawn as a quad with its third corner doubled. */
    private static void tri(VertexConsumer vc, Matrix4f m, float ax, float ay, float bx, float by,
                            float cx, float cy, float z, int argb) {
        // The buffer takes four vertices per quad. Emitting a, c, c, b collapses one edge, so a
        // single triangle fills.
        vc.addVertex(m, ax, ay, z).setColor(argb).setLight(0xF000F0);
        vc.addVertex(m, cx, cy, z).setColor(argb).setLight(0xF000F0);
        vc.addVertex(m, cx, cy, z).setColor(argb).setLight(0xF000F0);
        vc.addVertex(m, bx, by, z).setColor(argb).setLight(0xF000F0);
    }

    /** Name-line draw: through-wall pass first, then the depth pass, backdrop packed by the caller. */
    private static void drawLabel(Font font, Component text, float x, float y, int color,
                                  Matrix4f m, MultiBufferSource buffers, int bg) {
        // The first pass ignores depth and carries the backdrop bg, so the name shows through
        // walls. The second, depth-tested pass in the real colour draws over it wherever nothing
        // blocks the view.
        font.drawInBatch(text, x, y, 0x20FFFFFF, false, m, buffers, Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
        font.drawInBatch(text, x, y, color, false, m, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
}
