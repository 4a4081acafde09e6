/*
 * Full-screen 2D overlay played while entering or leaving the Faille dimension, with all state in
 * static fields. receive() starts it by setting start, the theme palette, the title and a random
 * seed. On every frame, onGui and onScreen call draw() until start goes back to -1. draw() first
 * shows full(), which fades in over FADE_MS and shows the shader background and the title. Once
 * arrived() holds and MIN_FULL_MS has passed, or after 15 s, it switches to reveal(): a jagged
 * seam opens over REVEAL_MS. When the seam is fully open it clears start, which ends the
 * transition.
 */
package com.dornetor.mod.client.faille;

import com.dornetor.mod.client.mining.HoloDraw;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.joml.Matrix4f;

/**
 * Transition 2D d'entrée/sortie de Faille : écran plein (fond + titre) tant que le niveau cible n'est
 * pas arrivé, puis une déchirure lumineuse qui s'ouvre au centre. Ouverture dès que {@link #arrived}
 * et au moins {@code MIN_FULL_MS} écoulés, ou de force après 15 s.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class FailleTransition {
    private FailleTransition() {}

    /**
     * Durations in milliseconds: the fade-in, the minimum time the full screen stays up, and the
     * length of the opening.
     */
    private static final long FADE_MS = 120, MIN_FULL_MS = 1100, REVEAL_MS = 750;
    private static final float VIEW_H = 3.6F;   // hauteur visible, en blocs
    private static final int STEP = 2;          // px : hauteur d'une bande de la couture de déchirure

    /**
     * Start time in ms; -1 means no transition is running, and every entry point checks this.
     */
    private static long start = -1;
    /**
     * Time the opening began, in ms; -1 while still in the full-screen phase.
     */
    private static long revealAt = -1;
    private static boolean entering = true;
    private static float[][] cols = RiftFx.colors("ruines", false);
    private static int lips = 0xD999FF, other = 0x6B2ED9, deep = 0x080212;
    /**
     * Random value in 0..27, set on each receive. It shifts the seam's zigzag phase and is passed
     * to the shader.
     */
    private static float seed;
    private static String title = "";

    /**
     * The single-argument form always treats the transition as entering.
     */
    public static void receive(JsonObject json) { receive(json, true); }
    public static void receive(JsonObject json, boolean in) {
        // Restarting resets revealAt, so a new transition always begins in the full-screen phase,
        // even if one was already running.
        start = System.currentTimeMillis();
        revealAt = -1;
        entering = in;
        title = json.has("title") ? json.get("title").getAsString() : "";
        // palette = thème reçu, "ruines" par défaut
        cols = RiftFx.colors(json.has("theme") ? json.get("theme").getAsString() : "ruines", false);
        // The first three palette entries become the lip colour, the accent colour and the deep
        // background colour.
        lips = rgb(cols[0]); other = rgb(cols[1]); deep = rgb(cols[2]);
        seed = (float) (Math.random() * 27);
    }
    /**
     * Clamps each float channel to 0..1 and packs them as 0xRRGGBB. Example: {1, 0.5, 0} gives
     * 255, 128 and 0, which is 0xFF8000.
     */
    private static int rgb(float[] c) {
        return (Math.round(Mth.clamp(c[0], 0, 1) * 255) << 16) | (Math.round(Mth.clamp(c[1], 0, 1) * 255) << 8)
                | Math.round(Mth.clamp(c[2], 0, 1) * 255);
    }
    public static boolean active() { return start >= 0; }

    /**
     * Blends each channel linearly: k=0 returns a and k=1 returns b. The alpha byte of the result
     * is always zero.
     */
    private static int blend(int a, int b, float k) {
        int r = Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }

    private static float noise(float a, float t) { // bruit spatial+temporel = déchirure qui respire
        // The weights 0.5, 0.3 and 0.2 keep the sum within -1..1.
        return (float) (Math.sin(a * 7 + t * 1.3) * 0.5 + Math.sin(a * 13 - t * 2.1) * 0.3
                + Math.sin(a * 23 + t * 0.7) * 0.2);
    }

    /**
     * When entering, arrival means the current dimension is foxdeathmod:failles; when leaving, it
     * means any other dimension. It is always false with no level or while the level is still
     * being received.
     */
    private static boolean arrived(Minecraft mc) {
        if (mc.level == null || mc.screen instanceof ReceivingLevelScreen) return false;
        var loc = mc.level.dimension().location();
        boolean inFailles = loc.getNamespace().equals("foxdeathmod") && loc.getPath().equals("failles");
        return entering == inFailles;
    }

    /** Dessine le fond Faille via le shader de RiftFx à la matrice courante.
     *  gap = demi-bande de la déchirure (px) ; 0 = plein écran. False si le shader n'a pas démarré. */
    private static boolean inside(GuiGraphics g, int w, int h, float t, float alpha, int gap) {
        // A nearly transparent call reports success without drawing, so full() also skips its flat
        // fallback.
        if (alpha <= 0.01F) return true;
        // Flushes the GUI draws already queued so that they land beneath this raw mesh.
        g.flush();
        // la caméra avance puis se stabilise
        float camZ = 2.2F + 0.8F * (1.0F - (float) Math.exp(-0.6F * t));
        // léger balancement de la vue
        if (!RiftFx.beginInside(cols, 0.12F * Mth.sin(t * 0.6F), 0.08F * Mth.cos(t * 0.45F), camZ, seed, alpha)) return false;
        // Pixels per block. For example, h=360 gives 100 px per block across VIEW_H.
        float ppb = h / VIEW_H, cx = w / 2.0F, cy = h / 2.0F;
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        if (gap <= 0) {
            quad(b, m, 0, 0, w, h, 0, ppb, cx, cy);
        } else {
            // deux demi-plans par bande, écartés de part et d'autre de la couture
            for (int y = 0; y < h; y += STEP) {
                int y1 = Math.min(h, y + STEP);
                int x = Math.round(cx) + tear(y, w, h, t);
                // The left half-plane is drawn with shift=gap, so it samples the background as if
                // it were gap pixels further right. The background therefore looks pushed left,
                // and its torn edge keeps the content that sat at the seam. The right half-plane
                // mirrors this.
                if (x - gap > 0) quad(b, m, 0, y, x - gap, y1, gap, ppb, cx, cy);
                if (x + gap < w) quad(b, m, x + gap, y, w, y1, -gap, ppb, cx, cy);
            }
        }
        MeshData mesh = b.build();
        if (mesh != null) {
            // Depth testing and culling are switched back on after the draw; blending is left
            // enabled.
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            BufferUploader.drawWithShader(mesh);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
        return true;
    }

    /** un quad d'écran texturé en coordonnées de vue :
     *  UV = (pixel - centre + shift) / px-par-bloc, V inversé */
    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
            float shift, float ppb, float cx, float cy) {
        float u0 = (x0 + shift - cx) / ppb, u1 = (x1 + shift - cx) / ppb;
        // V is inverted because screen y grows downward. Example: ppb=100, cx=320, x0=0 and
        // shift=0 give u0=-3.2.
        float v0 = (cy - y0) / ppb, v1 = (cy - y1) / ppb;
        b.addVertex(m, x0, y1, 0).setUv(u0, v1);
        b.addVertex(m, x1, y1, 0).setUv(u1, v1);
        b.addVertex(m, x1, y0, 0).setUv(u1, v0);
        b.addVertex(m, x0, y0, 0).setUv(u0, v0);
    }

    /** décalage horizontal de la couture à la ligne y : zigzag plus bruit animé */
    private static int tear(int y, int w, int h, float t) {
        // u runs from 0 to 1 down the screen, so the zigzag makes 3.2 periods in all, with its
        // phase set by seed.
        float u = (float) y / h;
        float f = u * 3.2F + seed * 0.1F;
        float saw = Math.abs((f - (float) Math.floor(f)) - 0.5F) * 2.0F;   // 0..1 zigzag continu
        float zig = (saw - 0.5F) * 2.0F;                                   // -1..1
        // The zigzag moves the seam by up to 3% of the width and the noise by up to 1.2% more. At
        // w=640 that is within about ±27 px.
        return Math.round(w * (0.03F * zig + 0.012F * noise(u * 6, t * 3)));
    }

    /** écran plein : fond (shader, sinon couleur unie) + titre */
    private static void full(GuiGraphics g, int w, int h, float t, float alpha) {
        // When the shader has not started, a flat blend of deep and other is drawn at the fade
        // alpha instead.
        if (!inside(g, w, h, t, alpha, 0)) {
            g.fill(0, 0, w, h, (Math.round(alpha * 255) << 24) | blend(deep, other, 0.18F));
        }
        // The title appears only above half alpha, so it shows up partway through the fade-in.
        if (!title.isEmpty() && alpha > 0.5F) {
            Font f = Minecraft.getInstance().font;
            Component c = HoloDraw.wyn(title);
            // The text scale is at least 1.5 and grows as h/220 on tall screens; z=600 keeps it
            // above earlier draws.
            float s = Math.max(1.5F, h / 220F);
            g.pose().pushPose();
            g.pose().translate(w / 2.0F - f.width(c) * s / 2.0F, h / 2.0F - 4.0F * s, 600);
            g.pose().scale(s, s, 1);
            g.drawString(f, c, 0, 0, (Math.round(alpha * 255) << 24) | lips, true);
            g.pose().popPose();
        }
    }

    private static float sq(float v) { return v * v; }
    /**
     * Clamps a to 0..1 and places it in the top byte, ready to OR with an RGB value.
     */
    private static int alpha(float a) { return Math.round(Mth.clamp(a, 0, 1) * 255) << 24; }

    /**
     * Déchirure lumineuse qui s'ouvre au centre : le fond est écarté de part et d'autre, et chaque
     * lèvre reçoit un halo dégradé, un bord plein et un filament clair.
     */
    private static void reveal(GuiGraphics g, int w, int h, float t, int gap) {
        // The background is drawn split by gap first; the lips below are then drawn over it at
        // z=600.
        boolean shader = inside(g, w, h, t, 1.0F, gap);
        float ppb = h / VIEW_H;
        int cx = Math.round(w / 2.0F), edge = Math.max(2, Math.round(h / 140F));
        // These are per-band widths after integer division. At ppb=100, glowIn is 22/4=5 px (four
        // bands, 20 px) and glowOut is 18/3=6 px (three bands).
        int glowIn = Math.max(4, Math.round(0.22F * ppb)) / 4, glowOut = Math.max(3, Math.round(0.18F * ppb)) / 3;
        int core = blend(lips, 0xFFFFFF, 0.55F);   // filament clair au cœur de la lèvre
        int back = 0xFF000000 | blend(deep, other, 0.18F);   // fond de repli sans shader
        g.pose().pushPose();
        g.pose().translate(0, 0, 600);
        for (int y = 0; y < h; y += STEP) {
            int y1 = Math.min(h, y + STEP);
            int x = cx + tear(y, w, h, t);
            int l = x - gap, r = x + gap;
            // A lip is skipped once the lip and its outer halo are fully off-screen.
            if (l > -edge - 4 * glowIn) {
                if (!shader && l > 0) g.fill(0, y, l, y1, back);   // sans shader, fond uni
                // Four bands lie on the background side of the lip, fading with the square of
                // distance: alpha goes from about 0.42 for the nearest band to about 0.009 for the
                // farthest. Three fainter bands lie over the opening.
                for (int i = 0; i < 4; i++) g.fill(l - (i + 1) * glowIn, y, l - i * glowIn, y1,
                        alpha(0.55F * sq(1 - (i + 0.5F) / 4))
                                | lips);
                for (int i = 0; i < 3; i++) g.fill(l + 1 + i * glowOut, y, l + 1 + (i + 1) * glowOut, y1,
                        alpha(0.45F * sq(1 - (i + 0.5F) / 3))
                                | lips);
                g.fill(l - edge, y, l + 1, y1, 0xFF000000 | lips);
                g.fill(l - 1, y, l + 1, y1, 0xFF000000 | core);      // filament (2 px)
            }
            if (r < w + edge + 4 * glowIn) {
                if (!shader && r < w) g.fill(r, y, w, y1, back);
                for (int i = 0; i < 4; i++) g.fill(r + i * glowIn, y, r + (i + 1) * glowIn, y1,
                        alpha(0.55F * sq(1 - (i + 0.5F) / 4))
                                | lips);
                for (int i = 0; i < 3; i++) g.fill(r - 1 - (i + 1) * glowOut, y, r - 1 - i * glowOut, y1,
                        alpha(0.45F * sq(1 - (i + 0.5F) / 3))
                                | lips);
                g.fill(r - 1, y, r + edge, y1, 0xFF000000 | lips);
                g.fill(r - 1, y, r + 1, y1, 0xFF000000 | core);
            }
        }
        g.pose().popPose();
    }

    private static void draw(GuiGraphics g, int w, int h) {
        long now = System.currentTimeMillis();
        long el = now - start;
        float t = el / 1000f;
        // Arrival alone cannot start the opening before MIN_FULL_MS, so the full screen always
        // stays up at least 1.1 s.
        if (revealAt < 0 && arrived(Minecraft.getInstance()) && el > MIN_FULL_MS) revealAt = now;
        if (revealAt < 0 && el > 15_000) revealAt = now;   // ne jamais rester bloqué à l'écran
        if (revealAt < 0) { full(g, w, h, t, Mth.clamp(el / (float) FADE_MS, 0, 1)); return; }
        float k = (now - revealAt) / (float) REVEAL_MS;
        // Clearing start here stops both handlers on the next frame.
        if (k >= 1) { start = -1; return; }
        // Smoothstep easing: k=0.5 stays 0.5, and the ends ease in and out.
        k = k * k * (3 - 2 * k);
        // The final gap is half the width plus 5% plus 40 px; at w=640 that is 392. This is larger
        // than the 4.2% the seam can swing, so at k=1 both lips are past the screen edges.
        reveal(g, w, h, t, Math.round(k * (w / 2.0F + w * 0.05F + 40)));
    }

    /**
     * Lowest priority so the overlay is drawn after the other HUD handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGui(RenderGuiEvent.Post e) {
        if (start < 0) return;
        GuiGraphics g = e.getGuiGraphics();
        draw(g, g.guiWidth(), g.guiHeight());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreen(ScreenEvent.Render.Post e) {
        // The level-receiving screen is skipped here; coverLoading draws the full phase with its
        // own size.
        if (start < 0 || e.getScreen() instanceof ReceivingLevelScreen) return;
        draw(e.getGuiGraphics(), e.getScreen().width, e.getScreen().height);
    }

    /** Couvre l'écran de chargement avec l'écran plein de la transition ; false si aucune transition active. */
    public static boolean coverLoading(GuiGraphics g, int w, int h) {
        if (start < 0) return false;
        // Always draws the full phase at full alpha, whatever phase draw() has reached.
        full(g, w, h, (System.currentTimeMillis() - start) / 1000f, 1.0F);
        return true;
    }
}
