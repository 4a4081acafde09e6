/*
 * Paints clouds over map areas whose chunks are unexplored, and draws them as one textured quad.
 * draw runs each frame: it turns the screen rectangle into world coordinates and decides whether a
 * new image is needed. If so, start copies the explored chunks into a boolean array and runs paint
 * on a background thread. paint builds a multi-octave noise field and a cloud mask, then color
 * picks each texel's colour. The finished image comes back through done, and draw makes it the
 * texture on a later frame; the building flag keeps at most one build running.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.server.map.bake.MapBaker;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;

/**
 * Nuages sur la carte, qui couvrent les zones jamais explorées. Un champ de
 * bruit à plusieurs octaves est seuillé en niveaux (plat, milieu, sommet),
 * avec des flancs et des ombres décalés.
 *
 * L'image dépasse l'écran ; elle n'est retracée que quand la vue approche de
 * son bord, que le zoom change ou que l'exploration évolue. Le tracé se fait
 * en tâche de fond.
 */
public final class MapClouds {

    private static final float SIN = MapBaker.SIN;
    private static final float COS = MapBaker.COS;

    /**
     * Must cover the farthest neighbour color reads, which is seven rows below (f[at + 7 * w]).
     */
    private static final int PAD = 16; // texels de marge du champ autour de l'image, pour les voisins lus par color

    private static final int MAX_SIDE = 1536; // côté maximal de l'image, en texels

    // niveaux de seuil du champ, et décalage du relief (texels)
    private static final float TH_MID = 0.50f; // niveau du milieu
    private static final float TH_TOP = 0.585f; // niveau du sommet
    private static final int LIFT_MID = 3;
    private static final int LIFT_TOP = 7;
    private static final int SH_X = 5, SH_Y = 4; // décalage des ombres

    private static final int EDGE = 6; // texels : près d'un bord, le nuage reste plat

    // couleurs (abgr de NativeImage)
    private static int abgr(float r, float g, float b) {
        // Red goes in the low byte and blue in bits 16–23, as NativeImage expects; abgr(1, 1, 1)
        // gives 0xFFFFFFFF.
        return 0xFF000000 | (Math.round(b * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(r * 255);
    }

    private static final int DECK = abgr(0.93f, 0.95f, 0.99f);
    private static final int DECK_SIDE = abgr(0.72f, 0.77f, 0.87f);
    private static final int DECK_SHADE = abgr(0.86f, 0.89f, 0.95f); // ombre portée sur le plat
    private static final int MID = abgr(0.97f, 0.98f, 1.00f);
    private static final int MID_SIDE = abgr(0.76f, 0.81f, 0.90f);
    private static final int MID_SHADE = abgr(0.89f, 0.91f, 0.96f);
    private static final int TOP = abgr(1.00f, 1.00f, 1.00f);
    private static final int TOP_SIDE = abgr(0.80f, 0.85f, 0.93f);
    /**
     * Keeping DECK's RGB with zero alpha means linear filtering at cloud edges fades toward the
     * deck colour instead of toward black.
     */
    private static final int CLEAR = DECK & 0x00FFFFFF; // transparent, couleur du plat

    // octaves du champ, en texels, et leurs poids
    private static final double[] WAVE = {32, 16, 8, 4};
    /**
     * These weights add up to 1, but paint still divides by their sum, so changing them keeps the
     * field in [0, 1].
     */
    private static final float[] WEIGHT = {0.50f, 0.28f, 0.16f, 0.06f};

    /**
     * x0 and v0 are the world position of the image's top-left texel, and x1 and v1 are its far
     * corner.
     */
    private record Built(NativeImage img, double x0, double v0, double x1, double v1) {
    }

    /**
     * The worker stores the image here and draw takes it with getAndSet(null), so each image is
     * used once; if the worker replaces one that draw never took, the worker closes it.
     */
    private final AtomicReference<Built> done = new AtomicReference<>();
    private DynamicTexture tex;
    private double tx0, tv0, tx1, tv1;
    /**
     * Volatile because the worker clears it while the render thread reads it.
     */
    private volatile boolean building;
    /**
     * On the first call, wantT (0) differs from any texel size t, so a build always starts.
     */
    private int wantVersion = -1;
    private double wantT;
    // zone couverte par la dernière image demandée
    private double gx0, gv0, gx1, gv1;
    private long lastBuild;

    public void draw(Matrix4f m, double viewX, double centerV, float ppu,
                     float sx, float sy, float x0, float y0, float x1, float y1, boolean night) {
        if (!ClientExplored.ready())
            return;
        // (sx, sy) is the screen point for (viewX, centerV), and ppu is pixels per world unit.
        double wx0 = viewX + (x0 - sx) / ppu, wx1 = viewX + (x1 - sx) / ppu;
        double wv0 = centerV + (y0 - sy) / ppu, wv1 = centerV + (y1 - sy) / ppu;
        // taille d'un texel en monde : la plus petite puissance de deux qui
        // couvre au moins un pixel écran
        double t = 0.5;
        // With ppu 0.3, t goes 0.5 → 1 → 2 → 4 and stops at 4, because 4 × 0.3 = 1.2 is at least
        // one pixel; with ppu ≥ 2 it stays 0.5.
        while (t * ppu < 1)
            t *= 2;
        // start pads the image by 45% of the view on each side and this trigger fires at 12%, so
        // the view can pan about a third of its width before a rebuild.
        double kx = (wx1 - wx0) * 0.12, kv = (wv1 - wv0) * 0.12;
        long now = System.currentTimeMillis();
        // la vue approche du bord de l'image
        boolean moved = wx0 - kx < gx0 || wx1 + kx > gx1 || wv0 - kv < gv0 || wv1 + kv > gv1;
        // retracer aussi quand l'exploration change, au plus toutes les 800 ms
        if (!building && (t != wantT || moved || (ClientExplored.version() != wantVersion && now - lastBuild > 800)))
            start(t, wx0, wx1, wv0, wv1, now);
        // The texture is swapped on the render thread, and the old one is closed only after the
        // new one exists.
        Built b = done.getAndSet(null);
        if (b != null) {
            DynamicTexture next = new DynamicTexture(b.img());
            // Turns on blur (linear filtering) and turns off mipmapping.
            next.setFilter(true, false);
            if (tex != null)
                tex.close();
            tex = next;
            tx0 = b.x0();
            tv0 = b.v0();
            tx1 = b.x1();
            tv1 = b.v1();
        }
        if (tex == null)
            return;

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tex.getId());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        // la nuit, même teinte que la carte
        float[] tint = night ? BakedTiles.nightTint() : new float[]{1, 1, 1};
        RenderSystem.setShaderColor(tint[0], tint[1], tint[2], 1);
        // This maps the image's world rectangle back to the screen, the inverse of the transform
        // above.
        float ax = (float) (sx + (tx0 - viewX) * ppu), bx = (float) (sx + (tx1 - viewX) * ppu);
        float ay = (float) (sy + (tv0 - centerV) * ppu), by = (float) (sy + (tv1 - centerV) * ppu);
        BufferBuilder q = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // V = 1 is the bottom image row (v1), so the quad keeps the image upright.
        q.addVertex(m, ax, by, 0).setUv(0, 1);
        q.addVertex(m, bx, by, 0).setUv(1, 1);
        q.addVertex(m, bx, ay, 0).setUv(1, 0);
        q.addVertex(m, ax, ay, 0).setUv(0, 0);
        BufferUploader.drawWithShader(q.buildOrThrow());
        // Restores the colour and render state so later map draws are not tinted or drawn without
        // culling and depth testing.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    private void start(double t0, double wx0, double wx1, double wv0, double wv1, long now) {
        // marge autour de la vue
        double mx = (wx1 - wx0) * 0.45, mv = (wv1 - wv0) * 0.45;
        // agrandir les texels tant que l'image dépasserait MAX_SIDE
        double t = t0;
        // For a view 2000 units wide with t0 = 1, the padded width is 3800: t = 2 gives 1900
        // texels, which is still too many, so t = 4 gives 950.
        while ((wx1 - wx0 + 2 * mx) / t > MAX_SIDE || (wv1 - wv0 + 2 * mv) / t > MAX_SIDE)
            t *= 2;
        double step = t;
        // The origin snaps to a multiple of t, so successive images sample the noise at the same
        // world points and the clouds do not shift between rebuilds.
        double ox = Math.floor((wx0 - mx) / t) * t;
        double ov = Math.floor((wv0 - mv) / t) * t;
        int w = (int) Math.ceil((wx1 + mx - ox) / t);
        int h = (int) Math.ceil((wv1 + mv - ov) / t);
        // wantT stores the requested t0 rather than the enlarged t, so draw's t != wantT check
        // does not restart a build every frame when MAX_SIDE forces bigger texels.
        wantT = t0;
        wantVersion = ClientExplored.version();
        lastBuild = now;
        gx0 = ox;
        gv0 = ov;
        gx1 = ox + w * t;
        gv1 = ov + h * t;
        // instantané de la carte, pour ne pas l'interroger depuis une tâche de fond ;
        // il couvre aussi la marge du champ et la portée des déformations
        double reach = Math.max(10, 3 * t);
        // The snapshot margin covers the PAD texels (16 * t), the warp reach, and one more chunk.
        double pad = 16 * t + reach + 16;
        int cx0 = (int) Math.floor((ox - pad) / 16.0), cx1 = (int) Math.floor((ox + w * t + pad) / 16.0);
        float plane = (float) (DioramaView.referencePlane() * COS);
        // Map V becomes world Z by z = (v + plane) / SIN, the same formula paint uses per texel,
        // so these chunk rows match its lookups.
        int cz0 = (int) Math.floor((ov - pad + plane) / SIN / 16.0);
        int cz1 = (int) Math.floor((ov + h * t + pad + plane) / SIN / 16.0);
        int cw = cx1 - cx0 + 1, ch = cz1 - cz0 + 1;
        boolean[] known = new boolean[cw * ch];
        for (int cz = 0; cz < ch; cz++)
            for (int cx = 0; cx < cw; cx++)
                known[cz * cw + cx] = ClientExplored.explored(cx0 + cx, cz0 + cz);
        // This is set before the task is submitted, so the next frame cannot start a second build.
        building = true;
        CompletableFuture.runAsync(() -> {
            try {
                // step is the enlarged t, so the stored rectangle matches the texels paint
                // produced.
                Built old = done.getAndSet(new Built(paint(step, ox, ov, w, h, reach, plane, known, cx0, cz0, cw, ch),
                        ox, ov, ox + w * step, ov + h * step));
                if (old != null)
                    old.img().close();
            } finally {
                // This runs even if paint throws; done then keeps its previous value, and a later
                // frame can retry.
                building = false;
            }
        });
    }

    private static NativeImage paint(double t, double ox, double ov, int w, int h,
                                     double reach, float plane, boolean[] known,
                                     int cx0, int cz0, int cw, int ch) {
        // The field and mask extend PAD texels beyond the image, so neighbour reads in color stay
        // in bounds.
        int fw = w + 2 * PAD, fh = h + 2 * PAD;
        float[] field = new float[fw * fh];
        boolean[] cloud = new boolean[fw * fh];
        float sum = 0;
        double[] wave = new double[WAVE.length];
        float[] seed = new float[WAVE.length];
        for (int k = 0; k < WAVE.length; k++) {
            sum += WEIGHT[k];
            wave[k] = WAVE[k] * t;
            // décalage propre à chaque octave, pour qu'elles ne s'alignent pas
            seed[k] = (float) (Math.log(wave[k]) / Math.log(2) * 17.3);
        }
        // échelle du bruit qui déforme les bords des trous
        float wv = (float) Math.max(24, 6 * t);
        for (int j = 0; j < fh; j++) {
            // The +0.5 samples at texel centres, and the indices are shifted by PAD so that index
            // PAD lands on the image's first texel.
            double v = ov + (j - PAD + 0.5) * t;
            for (int i = 0; i < fw; i++) {
                double x = ox + (i - PAD + 0.5) * t;
                float a = 0;
                for (int k = 0; k < wave.length; k++)
                    a += WEIGHT[k] * noise((float) (x / wave[k]) + seed[k], (float) (v / wave[k]) + 2.41f * seed[k]);
                // noise returns values in [0, 1], so the weighted average also stays in [0, 1].
                field[j * fw + i] = a / sum;
                // nuage seulement si le point et ses deux positions déformées
                // tombent hors des chunks explorés
                double z = (v + plane) / SIN;
                float nx = (float) x / wv, nv = (float) v / wv;
                // noise − 0.5 lies in [−0.5, 0.5], so each warp moves the point by at most reach
                // in X and in Z.
                double wx = x + (noise(nx, nv) - 0.5) * 2 * reach;
                double wz = z + (noise(nx + 77, nv + 31) - 0.5) * 2 * reach;
                double wx2 = x + (noise(nx + 13, nv + 59) - 0.5) * 2 * reach;
                double wz2 = z + (noise(nx + 41, nv + 7) - 0.5) * 2 * reach;
                // Requiring all three samples to be unexplored pulls clouds back from explored
                // land by up to reach, with ragged edges.
                cloud[j * fw + i] = !at(known, x, z, cx0, cz0, cw, ch)
                        && !at(known, wx, wz, cx0, cz0, cw, ch)
                        && !at(known, wx2, wz2, cx0, cz0, cw, ch);
            }
        }
        // Only the inner w × h texels go into the image; the padding only feeds neighbour reads.
        NativeImage img = new NativeImage(w, h, false);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                img.setPixelRGBA(i, j, color(field, cloud, fw, i + PAD, j + PAD));
        return img;
    }

    // vrai si le point tombe dans un chunk exploré de l'instantané
    private static boolean at(boolean[] known, double x, double z, int cx0, int cz0, int cw, int ch) {
        // floor keeps negative coordinates right: x = −1 falls in chunk −1, not 0. Points outside
        // the snapshot count as unexplored, so they get cloud.
        int cx = (int) Math.floor(x / 16.0) - cx0, cz = (int) Math.floor(z / 16.0) - cz0;
        return cx >= 0 && cz >= 0 && cx < cw && cz < ch && known[cz * cw + cx];
    }

    private static int color(float[] f, boolean[] c, int w, int i, int j) {
        int at = j * w + i;
        // pas de nuage : transparent
        if (!c[at])
            return CLEAR;
        // le nuage continue en dessous : sinon c'est le flanc du plat
        if (c[at + 2 * w] && c[at + 3 * w]) {
            // près d'un bord, le nuage reste plat
            if (!(c[at - EDGE] && c[at + EDGE] && c[at - EDGE * w] && c[at + EDGE * w]))
                return DECK;
            // Each level is drawn as if lifted up the screen: the top surface appears where the
            // field 7 rows below is above TH_TOP, and the rows between form its side.
            if (f[at + 7 * w] > TH_TOP)
                return TOP;
            for (int a = 0; a < LIFT_TOP; a++)
                if (f[at + a * w] > TH_TOP)
                    return TOP_SIDE;
            if (f[at + LIFT_MID * w] > TH_MID)
                return f[at - SH_X + LIFT_MID * w] > TH_TOP ? MID_SHADE : MID;
            for (int a = 0; a < LIFT_MID; a++)
                if (f[at + a * w] > TH_MID)
                    return MID_SIDE;
            // A flat deck texel is shaded when the texel SH_X columns left and one row up is above
            // the middle threshold.
            return f[at - SH_X + -1 * w] > TH_MID ? DECK_SHADE : DECK;
        }
        return DECK_SIDE;
    }

    /**
     * Value noise: hashes the four surrounding grid corners, eases the fractions with smoothstep,
     * and blends bilinearly, giving a result in [0, 1].
     */
    private static float noise(float x, float y) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        float fx = x - xi, fy = y - yi;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(xi, yi), b = hash(xi + 1, yi), c = hash(xi, yi + 1), d = hash(xi + 1, yi + 1);
        float p = a + (b - a) * fx, q = c + (d - c) * fx;
        return p + (q - p) * fy;
    }

    private static float hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Keeps 16 bits and divides by 65535, so the result runs from 0 to 1 inclusive.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

}
