/*
 * Shows a short-lived ring gauge for ship repair below the crosshair, fed by JSON packets from the
 * server. apply() stores the phase in state, along with timestamps, the duration, the remaining
 * count and the ship id, all in static fields. onRender reads these fields every frame to work out
 * progress, tint, fade and scale. It draws in a fixed order: a dark disc, the empty ring texture,
 * a tinted filled sector, the hammer, then one plank per remaining unit. onRender also clears
 * state to "" when its timers run out. While the phase is run or pause, onTick sends a hold
 * message to the server as long as the use key is down.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;

/**
 * HUD du kit de réparation (état éphémère). Jauge circulaire texturée + animation marteau,
 * avec une planche par unité restante sous la jauge.
 * <ul>
 *   <li>run   : la jauge se remplit, le marteau frappe
 *   <li>pause : progression gelée, la jauge pulse ; disparaît après 8 s
 *   <li>stop  : progression gelée en rouge, s'estompe
 *   <li>done  : jauge pleine, petit rebond et passage du doré clair à l'or, s'estompe
 * </ul>
 * La touche Utiliser est signalée au serveur via {@code ship.repair.hold} tant qu'elle est maintenue.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipRepairHud {
    private ShipRepairHud() {}

    private static final int OR = 0xE88A1E;
    private static final int ROUGE = 0xD04A3A;

    private static final ResourceLocation HAMMER =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/ship/marteau.png");
    private static final ResourceLocation PLANK =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/ship/planches.png");
    private static final ResourceLocation HAMMER_HIT =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/ship/marteau_frappe.png");
    private static final ResourceLocation RING_EMPTY =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/ship/anneau_vide.png");
    private static final ResourceLocation RING_FULL =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/kit/ship/anneau_plein.png");

    private static final int RING = 17;             // demi-côté du quad (diamètre 34 px) autour du centre

    /** run, pause, stop, done, "" (inactif). */
    private static String state = "";
    /**
     * start is the wall-clock time in ms at which the run began, moved back by any progress the
     * server reports. end is the time the pause, done or stop packet arrived, and the fade and
     * timeout are measured from it.
     */
    private static long start, end;
    /**
     * dur is the repair length in game ticks and is multiplied by 50 to get ms. left is the number
     * of planks drawn below the gauge.
     */
    private static int dur = 40, left;
    /**
     * Progress fractions in 0..1 that stay frozen while paused or stopped.
     */
    private static float stopAt, pausedAt;
    /**
     * -1 until a packet carries an id; onTick sends nothing while it is negative.
     */
    private static int shipId = -1;
    /**
     * Counts the ticks the use key has been held, to limit how often hold messages are sent.
     */
    private static int holdTicks;

    /** Applique un paquet serveur. */
    public static void apply(JsonObject o) {
        long now = System.currentTimeMillis();
        String s = str(o, "s", "");
        int l = o.has("left") ? o.get("left").getAsInt() : 0;
        // d and id are applied before the switch, so they are stored even when s is unknown or
        // missing. A d of 0 or less becomes 1, which keeps later divisions by dur away from zero.
        if (o.has("d")) dur = Math.max(1, o.get("d").getAsInt());
        int ticks = o.has("p") ? o.get("p").getAsInt() : 0;
        if (o.has("id")) shipId = o.get("id").getAsInt();
        switch (s) {
            // start is set in the past by the server's tick count. For example, p=20 gives start =
            // now - 1000 ms, so with dur=40 the gauge opens at 0.5.
            case "start" -> { state = "run"; start = now - ticks * 50L; left = l; }
            case "pause" -> { state = "pause";
                pausedAt = Mth.clamp(ticks / (float) dur, 0f, 1f); end = now; left = l; }
            case "done"  -> { state = "done"; end = now; left = l; }
            // Uses the server's tick count if one is sent; otherwise the paused value, or the run
            // clock, is frozen where it stands. Unlike the other phases, left is not changed here.
            case "stop"  -> { stopAt = o.has("p") ? Mth.clamp(ticks / (float) dur, 0f, 1f)
                    : state.equals("pause") ? pausedAt : runProgress(now);
                state = "stop"; end = now; }
            default -> {}
        }
    }

    /**
     * Only run and pause count as active, so hold messages stop once the phase is stop or done.
     */
    public static boolean running() {
        return state.equals("run") || state.equals("pause");
    }

    /** Signale au serveur que la touche Utiliser est maintenue pendant la réparation. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        if (!running() || shipId < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || !mc.options.keyUse.isDown()) {
            // Resetting the counter to 0 makes the next press send at once, because 0 % 4 == 0.
            holdTicks = 0; return;
        }
        // The post-increment sends on counts 0, 4, 8 and so on, which is 20 ticks/s divided by 4,
        // or 5 messages a second.
        if (holdTicks++ % 4 != 0) return;   // ~5 Hz
        JsonObject d = new JsonObject(); d.addProperty("id", shipId);
        StoryClient.send("ship.repair.hold", d);
    }

    /**
     * Elapsed ms over the total ms. For example, dur=40 gives 2000 ms, and 1000 ms elapsed gives
     * 0.5.
     */
    private static float runProgress(long now) {
        return Mth.clamp((now - start) / (dur * 50f), 0f, 1f);
    }

    /** Dessiné sous le viseur. */
    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post e) {
        if (state.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;
        long now = System.currentTimeMillis();
        float prog, scale = 1f, alpha = 1f;
        int col = OR;
        boolean run = state.equals("run");
        if (run) {
            prog = runProgress(now);
            // Math.max(200L, 2000L) is always 2000. With dur=40, the run hides itself 4000 ms
            // after start if neither done nor stop arrives.
            if (now - start > dur * 50L + Math.max(200L, 2000L)) { state = ""; return; }
        } else if (state.equals("pause")) {
            if (now - end > 8000) { state = ""; return; }   // se ferme si rien ne reprend
            prog = pausedAt;
            // alpha swings between 0.35 and 0.85 with a period of about 2π·160 ≈ 1005 ms.
            alpha = 0.6f + 0.25f * (float) Math.sin((now - end) / 160.0);   // pulse
            col = 0xB8A27A;   // ambre éteint = en pause / en suspens
        } else {
            float p = (now - end) / 480f;               // 0 → 1 sur ~0,48 s
            if (p >= 1f) { state = ""; return; }
            // The fade is quadratic. At 240 ms, p=0.5 and alpha=0.75.
            alpha = 1f - p * p;
            if (state.equals("done")) {
                prog = 1f;                              // tour de l'anneau terminé
                // The bump peaks at scale 1.3 when p≈0.23 (about 109 ms) and returns to 1 at
                // p≈0.45, where min() holds it for the rest of the fade.
                scale = 1f + 0.30f * (float) Math.sin(Math.min(1f, p * 2.2f) * Math.PI); // « boom »
                col = lerpColor(0xFFD98A, OR, p);       // étincelle dorée → or
            } else {                                    // stop / échec
                prog = stopAt; col = ROUGE;
            }
        }

        GuiGraphics g = e.getGuiGraphics();
        // Centred 28 px below the middle of the screen. The scale below affects everything drawn
        // afterwards, planks included.
        float cx = g.guiWidth() / 2f, cy = g.guiHeight() / 2f + 28f;
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0f);
        g.pose().scale(scale, scale, 1f);
        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());

        // Disque sombre (l'anneau, dessiné en texture ensuite, l'entoure)
        int a = Math.round(alpha * 255);
        // Radius 10.54 px at 78% of the current alpha. It is written to the gui buffer, which is
        // only drawn when flushed.
        disc(vc, m, 10.54f, argb((int) (a * 0.78f), 0x16171B));
        g.flush();  // vide la queue gui avant les sprites PNG

        // Anneaux via texture (anneau_vide = fond, anneau_plein teinté selon la progression)
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        // The whole 34×34 texture is drawn centred on the origin.
        g.blit(RING_EMPTY, -RING, -RING, 0, 0, 0, 2 * RING, 2 * RING, 2 * RING, 2 * RING);
        // Flushing here draws the empty ring before sector(), which draws straight through the
        // Tesselator; otherwise the sector could end up under it.
        g.flush();
        // Each channel is divided by the matching channel of OR (232, 138, 30), so OR gives a tint
        // of (1, 1, 1) and leaves the texture unchanged. ROUGE gives 208/232≈0.90, 74/138≈0.54 and
        // 58/30, which is capped to 1.
        float tr = ((col >> 16) & 0xFF) / 232f, tg = ((col >> 8) & 0xFF) / 138f, tb = (col & 0xFF) / 30f;
        RenderSystem.setShaderColor(Math.min(1, tr), Math.min(1, tg), Math.min(1, tb), alpha);
        sector(m, RING_FULL, RING, prog);
        // The tint is cleared so the hammer and planks keep their colours but still fade.
        RenderSystem.setShaderColor(1, 1, 1, alpha);

        // Icône marteau (16×16 PNG) : un coup toutes les ~0,5 s.
        // Montée lente, puis retour rapide et frappe en fin de cycle.
        float swing = 0f; boolean hit = false;
        if (run) {
            // Phase inside a 500 ms cycle. The hammer only moves during run; in every other phase
            // it rests at 0°.
            float h = (now - start) % 500L / 500f;
            if (h < 0.78f) swing = 38f * smooth(h / 0.78f);
            else           swing = 38f - 52f * ((h - 0.78f) / 0.22f);
            // From phase 0.86 on (the last 70 ms), the mirrored hit sprite replaces the rotated
            // hammer.
            hit = h >= 0.86f;
        }
        g.pose().pushPose();
        if (hit) {
            g.pose().scale(-1f, 1f, 1f);
            g.blit(HAMMER_HIT, -4, -10, 0, 0, 0, 16, 16, 16, 16);
        } else {
            // Moves the pivot before rotating, so the hammer swings around this point rather than
            // the gauge centre.
            g.pose().translate(-3.5f, 4f, 0f);
            g.pose().mulPose(Axis.ZP.rotationDegrees(swing));
            g.blit(HAMMER, -5, -13, 0, 0, 0, 16, 16, 16, 16);
        }
        g.pose().popPose();

        // Petites planches : une par unité restante, centrées sous la jauge
        int n = Math.max(0, left);
        // Total row width. For example, n=3 gives 36+4=40, so the planks start at x=-20 and sit 3
        // px below the bottom of the ring.
        int pw = 12, ph = 6, gap = 2, w = n * pw + Math.max(0, n - 1) * gap;
        for (int i = 0; i < n; i++) {
            g.blit(PLANK, -w / 2 + i * (pw + gap), RING + 3, 0, 0, 0, pw, ph, pw, ph);
        }

        // Shader colour and blend are global render state, so they are restored to keep them from
        // affecting other HUD drawing.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        g.pose().popPose();
    }

    // ---------- géométrie ----------

    private static void ring(VertexConsumer vc, Matrix4f m,
                             float r0, float r1, float from, float to, int col) {
        if (to <= from) return;
        int seg = Math.max(2, Math.round(56 * (to - from)));
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * (from + (to - from) * i / seg) - Math.PI / 2;
            double a1 = Math.PI * 2 * (from + (to - from) * (i + 1) / seg) - Math.PI / 2;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            vc.addVertex(m, c0 * r1, s0 * r1, 0).setColor(col);
            vc.addVertex(m, c0 * r0, s0 * r0, 0).setColor(col);
            vc.addVertex(m, c1 * r0, s1 * r0, 0).setColor(col);
            vc.addVertex(m, c1 * r1, s1 * r1, 0).setColor(col);
        }
    }

    /** Jauge en secteur dessiné en texture : remplissage sens horaire depuis 12 h. */
    private static void sector(Matrix4f m, ResourceLocation tex, float r, float prog) {
        // Nothing is drawn at zero progress, so a negative or zero prog leaves the empty ring
        // alone.
        if (prog <= 0f) return;
        // Draws directly with the position-texture shader instead of GuiGraphics. Culling is
        // turned off so the triangle winding does not matter.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX);
        // About 72 triangles for a full turn, with at least 2. For example, prog=0.5 gives 36.
        int seg = Math.max(2, Math.round(72 * prog));
        for (int i = 0; i < seg; i++) {
            // Subtracting π/2 starts at 12 o'clock. Because screen y points down, larger angles go
            // clockwise.
            double a0 = Math.PI * 2 * prog * i / seg - Math.PI / 2;
            double a1 = Math.PI * 2 * prog * (i + 1) / seg - Math.PI / 2;
            float x0 = (float) Math.cos(a0) * r, y0 = (float) Math.sin(a0) * r;
            float x1 = (float) Math.cos(a1) * r, y1 = (float) Math.sin(a1) * r;
            b.addVertex(m, 0, 0, 0).setUv(0.5f, 0.5f);
            // The UVs map the square [-r, r] onto [0, 1], so each triangle cuts its own wedge out
            // of the texture without stretching it.
            b.addVertex(m, x1, y1, 0).setUv(0.5f + x1 / (2 * r), 0.5f + y1 / (2 * r));
            b.addVertex(m, x0, y0, 0).setUv(0.5f + x0 / (2 * r), 0.5f + y0 / (2 * r));
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Culling is turned back on to restore the default for later drawing.
        RenderSystem.enableCull();
    }

    private static void disc(VertexConsumer vc, Matrix4f m, float r, int col) {
        int seg = 40;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            // The gui render type takes quads, so two vertices at the centre fold each quad into a
            // triangle of the 40-slice fan.
            vc.addVertex(m, 0, 0, 0).setColor(col);
            vc.addVertex(m, 0, 0, 0).setColor(col);
            vc.addVertex(m, (float) Math.cos(a1) * r, (float) Math.sin(a1) * r, 0).setColor(col);
            vc.addVertex(m, (float) Math.cos(a0) * r, (float) Math.sin(a0) * r, 0).setColor(col);
        }
    }

    // ---------- couleur / math ----------

    private static int argb(int a, int rgb) {
        // alpha is clamped to 0..255 and any alpha bits in rgb are dropped.
        return (Mth.clamp(a, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int lerpColor(int c0, int c1, float t) {
        // Each channel is mixed linearly. At t=0.5 from 0xFFD98A to OR, red is 255+(232-255)·0.5 =
        // 243.5, which rounds to 244.
        t = Mth.clamp(t, 0f, 1f);
        int r = Math.round(((c0 >> 16) & 0xFF) + (((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF)) * t);
        int gg = Math.round(((c0 >> 8) & 0xFF) + (((c1 >> 8) & 0xFF) - ((c0 >> 8) & 0xFF)) * t);
        int b = Math.round((c0 & 0xFF) + ((c1 & 0xFF) - (c0 & 0xFF)) * t);
        return (r << 16) | (gg << 8) | b;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep 3x²-2x³: 0 gives 0, 0.5 gives 0.5, 1 gives 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        // A missing key gives def.
        return e == null ? def : e.getAsString();
    }
}
