/*
 * Draws a fixed backdrop under the sky of the olympe dimension: a textured map, a wide flat sea, a
 * relief model of islands read from a gzipped heightmap, the menu diorama scaled up, and
 * translucent haze rings toward the horizon. onRender is the only entry point. On each AFTER_SKY
 * stage it builds the static buffers once through buildStatic and the island mesh once through
 * iles, and keeps them in static fields. It then draws everything relative to the camera with a
 * pushed-out far plane and clears depth at the end.
 */
package com.dornetor.mod.client.olympe;

import com.dornetor.mod.client.screen.MenuDiorama;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MondeEnBas {
    private MondeEnBas() {}

    private static final ResourceLocation MAP = ResourceLocation
            .fromNamespaceAndPath("foxdeathmod", "textures/misc/archipel_mer.png");

    /**
     * World point where the backdrop origin is pinned; onRender offsets by it minus the camera
     * position.
     */
    private static final double CX = -14.0;
    private static final double CY = -30.0;
    private static final double CZ = -470.0;

    /**
     * Scale from heightmap and map units to backdrop units, used for every horizontal coordinate
     * and, through top, for heights too.
     */
    private static final float K = 0.18f;
    /**
     * Map extents in source units, -4200..4100 on X and -4200..4200 on Z; scaled by K they give
     * the 1512 tile and the centre (-9, 0).
     */
    private static final float MX0 = -42*100;
    private static final float MZ0 = -42*100;
    private static final float MX1 = 41*100;
    private static final float MZ1 = 42*100;

    private static final ResourceLocation ARCHIPEL = ResourceLocation
            .fromNamespaceAndPath("foxdeathmod", "menu/archipel.bin");
    private static VertexBuffer iles;
    /**
     * Vertical exaggeration: each block above sea becomes RELIEF * K = 0.36 units of height.
     */
    private static final float RELIEF = 2.0f;
    /**
     * Set on the first call so the file is read at most once; after a failure iles stays null and
     * only the flat map is drawn.
     */
    private static boolean ilesTried;

    /**
     * Sea colour as fractions; buildStatic rounds them back to the bytes 25, 54, 87.
     */
    private static final float SEA_R = 25 / 255f, SEA_G = 54 / 255f, SEA_B = 87 / 255f;
    private static final float HAZE_Y = 46f;

    /**
     * Built once by buildStatic: carte is the textured map, mer the sea plane, brume the haze
     * rings.
     */
    private static VertexBuffer carte, mer, brume;

    // Gzipped heightmap: 4-byte magic, grid header, then per cell a short height and an RGB colour
    private static VertexBuffer iles() {
        if (ilesTried) return iles;
        ilesTried = true;
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                    .open(ARCHIPEL);
                DataInputStream d = new DataInputStream(
                    new BufferedInputStream(new GZIPInputStream(in)))) {
            byte[] magic = new byte[4]; d.readFully(magic);
            int w = d.readInt(), h = d.readInt(), cell = d.readInt();
            // Header: grid width and height in cells, cell size and grid origin in source units,
            // and the sea level that heights are measured from.
            int ox = d.readInt(), oz = d.readInt(), sea = d.readShort();
            short[] ys = new short[w * h];
            int[] cs = new int[w * h];
            // Cells are row-major at index i + j * w, each holding a short height and three colour
            // bytes packed as 0xRRGGBB.
            for (int i = 0; i < w * h; i++) {
                ys[i] = d.readShort();
                cs[i] = (d.readUnsignedByte() << 16) | (d.readUnsignedByte() << 8) | d.readUnsignedByte();
            }
            float c = cell * K;
            float base = -0.6f;
            ByteBufferBuilder mem = new ByteBufferBuilder(
                    1 << 24);
            BufferBuilder b = new BufferBuilder(
                    mem, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    short y = ys[i + j * w];
                    // Short.MIN_VALUE marks an empty (sea) cell
                    if (y == Short.MIN_VALUE) continue;
                    // Cell corners in backdrop units; with ox = -4200, cell = 16 and i = 10, x0 =
                    // (-4200 + 160) * 0.18 = -727.2 and x1 = x0 + 2.88.
                    float x0 = (ox + i * cell) * K, x1 = x0 + c;
                    float z0 = (oz + j * cell) * K, z1 = z0 + c;
                    float t = top(ys, w, h, i, j, sea, base);
                    int col = cs[i + j * w];
                    // Brightens a cell by 0.2% per block above sea, capped at 1.15 from 75 blocks
                    // up; cells below sea get a factor under 1 and look darker.
                    float lift = Math.min(1.15f, 1.0f + (y - sea) * 0.002f);
                    // Culling is off while drawing, so the vertex order of the quads does not
                    // matter.
                    quad(b, col, lift, x0, t, z0, x0, t, z1, x1, t, z1, x1, t, z0);
                    // Neighbours outside the grid or over sea return base, so coastal walls reach
                    // down to the map plane.
                    float tn = top(ys, w, h, i, j - 1, sea, base), ts = top(ys, w, h, i, j + 1, sea, base);
                    float tw = top(ys, w, h, i - 1, j, sea, base), te = top(ys, w, h, i + 1, j, sea, base);
                    // Side walls only where the neighbour is lower, shaded per direction
                    if (tn < t) quad(b, col, 0.80f, x0, tn, z0, x1, tn, z0, x1, t, z0, x0, t, z0);
                    if (ts < t) quad(b, col, 0.60f, x0, ts, z1, x1, ts, z1, x1, t, z1, x0, t, z1);
                    if (tw < t) quad(b, col, 0.90f, x0, tw, z0, x0, tw, z1, x0, t, z1, x0, t, z0);
                    if (te < t) quad(b, col, 0.70f, x1, te, z0, x1, te, z1, x1, t, z1, x1, t, z0);
                }
            }
            // build returns null when no vertex was added, for example on an all-sea grid, and
            // iles then stays null.
            MeshData mesh = b.build();
            if (mesh != null) {
                iles = new VertexBuffer(
                        VertexBuffer.Usage.STATIC);
                iles.bind();
                iles.upload(mesh);
                VertexBuffer.unbind();
            }
            mem.close();
        } catch (Exception ex) {
            LogUtils.getLogger()
                .warn("[Olympe] archipel en relief illisible : {}", ex.toString());
        }
        return iles;
    }

    /**
     * Returns base for cells outside the grid and for sea cells. With sea = 62, y = 70 gives (70 +
     * 1 - 62) * 0.36 = 3.24 and y = 62 gives 0.36; a negative result is raised to base + 0.05 =
     * -0.55, so land always sits just above the map at -0.6.
     */
    private static float top(short[] ys, int w, int h, int i, int j, int sea, float base) {
        if (i < 0 || j < 0 || i >= w || j >= h) return base;
        short y = ys[i + j * w];
        return y == Short.MIN_VALUE ? base : Math.max(base + 0.05f, (y + 1 - sea) * RELIEF * K);
    }

    /**
     * Emits one flat-coloured quad, each channel multiplied by k and capped at 255, so 240 * 1.15
     * = 276 becomes 255.
     */
    private static void quad(BufferBuilder b, int col, float k,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        int r = Math.min(255, Math.round(((col >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((col >> 8) & 0xFF) * k));
        int bl = Math.min(255, Math.round((col & 0xFF) * k));
        b.addVertex(ax, ay, az).setColor(r, g, bl, 255);
        b.addVertex(bx, by, bz).setColor(r, g, bl, 255);
        b.addVertex(cx, cy, cz).setColor(r, g, bl, 255);
        b.addVertex(dx, dy, dz).setColor(r, g, bl, 255);
    }

    /**
     * Side of the square tile, the larger span times K: max(8300, 8400) * 0.18 = 1512.
     */
    private static float tile() { return Math.max(MX1 - MX0, MZ1 - MZ0) * K; }

    /**
     * Map centre in backdrop units: (-4200 + 4100) / 2 * 0.18 = -9 on X, 0 on Z.
     */
    private static float midX() { return (MX0 + MX1) / 2 * K; }
    private static float midZ() { return (MZ0 + MZ1) / 2 * K; }

    private static VertexBuffer upload(BufferBuilder b) {
        MeshData mesh = b.build();
        if (mesh == null) return null;
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.bind();
        vb.upload(mesh);
        VertexBuffer.unbind();
        return vb;
    }

    private static void buildStatic() {
        if (carte != null) return;
        // One staging memory serves all three builders; each mesh is uploaded before the next
        // builder writes into it, so these steps must keep their order.
        ByteBufferBuilder mem = new ByteBufferBuilder(1 << 16);

        BufferBuilder b = new BufferBuilder(mem, VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        // The map lies at -0.6, above the sea at -0.8, so the depth test keeps the map in front
        // where they overlap.
        float y = -0.6f;
        b.addVertex(MX0 * K, y, MZ0 * K).setUv(0, 0);
        b.addVertex(MX0 * K, y, MZ1 * K).setUv(0, 1);
        b.addVertex(MX1 * K, y, MZ1 * K).setUv(1, 1);
        b.addVertex(MX1 * K, y, MZ0 * K).setUv(1, 0);
        carte = upload(b);

        // The sea is a square of half-side 50000 centred on the map, wide enough to reach the
        // pushed-out far plane.
        float far = 50000f, cx = midX(), cz = midZ(), ys = -0.8f;
        int r = Math.round(SEA_R * 255), g = Math.round(SEA_G * 255), bl2 = Math.round(SEA_B * 255);
        b = new BufferBuilder(mem, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        b.addVertex(cx - far, ys, cz - far).setColor(r, g, bl2, 255);
        b.addVertex(cx - far, ys, cz + far).setColor(r, g, bl2, 255);
        b.addVertex(cx + far, ys, cz + far).setColor(r, g, bl2, 255);
        b.addVertex(cx + far, ys, cz - far).setColor(r, g, bl2, 255);
        mer = upload(b);

        // Concentric haze rings fading in from the tile edge out to the horizon
        float t = tile();
        // For the 1512 tile the band edges are 604.8, 786.24, 1058.4 and 50000 from the centre,
        // with alpha rising 0 to 120, 120 to 225 and 225 to 245; the first band starts inside the
        // map edge at about 756, so the haze covers the border.
        float[] half = { t * 0.40f, t * 0.52f, t * 0.70f, far };
        int[] alpha = { 0, 120, 225, 245 };
        int hr = 178, hg = 196, hb = 222;
        b = new BufferBuilder(mem, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int k = 0; k < half.length - 1; k++) {
            float a = half[k], o = half[k + 1];
            int ai = alpha[k], ao = alpha[k + 1];
            ring(b, cx, cz, HAZE_Y, a, o, ai, ao, hr, hg, hb);
        }
        brume = upload(b);
        mem.close();
    }

    /**
     * Fills the square band between half-sizes a and o with one trapezoid quad per side, inner
     * vertices at alpha ai and outer ones at ao, so the alpha blends across the band.
     */
    private static void ring(BufferBuilder b, float cx, float cz, float y, float a, float o,
                             int ai, int ao, int r, int g, int bl) {
        float[][] in = { { cx - a, cz - a }, { cx + a, cz - a }, { cx + a, cz + a }, { cx - a, cz + a } };
        float[][] out = { { cx - o, cz - o }, { cx + o, cz - o }, { cx + o, cz + o }, { cx - o, cz + o } };
        for (int s = 0; s < 4; s++) {
            int n = (s + 1) % 4;
            b.addVertex(in[s][0], y, in[s][1]).setColor(r, g, bl, ai);
            b.addVertex(out[s][0], y, out[s][1]).setColor(r, g, bl, ao);
            b.addVertex(out[n][0], y, out[n][1]).setColor(r, g, bl, ao);
            b.addVertex(in[n][0], y, in[n][1]).setColor(r, g, bl, ai);
        }
    }

    // Same projection with the near/far planes pushed out so the distant sea is not clipped
    private static Matrix4f farProjection(Matrix4f p) {
        // Only the depth terms m22 and m32 are rewritten, to the perspective form for near 16 and
        // far 60000; field of view and aspect come unchanged from p.
        float n = 16f, f = 60000f;
        Matrix4f q = new Matrix4f(p);
        q.m22((f + n) / (n - f));
        q.m32(2 * f * n / (n - f));
        return q;
    }

    /**
     * Places a copy of the tile dx, dz tiles from the centre, turned rot quarter turns about Y and
     * optionally mirrored on X; the final translate moves the map centre to the origin first, so
     * turns and mirroring pivot on it.
     */
    private static Matrix4f tileMatrix(Matrix4f base, int dx, int dz, int rot, boolean mirror) {
        float t = tile(), cx = midX(), cz = midZ();
        Matrix4f m = new Matrix4f(base).translate(cx + dx * t, 0, cz + dz * t);
        m.rotateY((float) (rot * Math.PI / 2));
        if (mirror) m.scale(-1, 1, 1);
        return m.translate(-cx, 0, -cz);
    }

    private static final int[][] AROUND = {
            { -1, -1, 1, 0 }, { 0, -1, 2, 1 }, { 1, -1, 3, 0 },
            { -1, 0, 2, 0 }, { 1, 0, 1, 1 },
            { -1, 1, 3, 1 }, { 0, 1, 1, 0 }, { 1, 1, 0, 1 } };

    /**
     * The islands use the same matrices as the map and are skipped when their load failed.
     */
    private static void drawArchipel(Matrix4f m, Matrix4f proj, VertexBuffer isl) {
        RenderSystem.setShaderTexture(0, MAP);
        carte.bind();
        carte.drawWithShader(m, proj, GameRenderer.getPositionTexShader());
        if (isl != null) {
            isl.bind();
            isl.drawWithShader(m, proj, GameRenderer.getPositionColorShader());
        }
        VertexBuffer.unbind();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Draws only after the sky, in a dimension whose path is olympe whatever its namespace,
        // and once the diorama reports ready.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (!mc.level.dimension().location().getPath().equals("olympe")) return;
        if (!MenuDiorama.ready()) return;
        buildStatic();
        if (carte == null || mer == null) return;

        Vec3 cam = e.getCamera().getPosition();
        Matrix4f proj = farProjection(e.getProjectionMatrix());
        // The camera-relative offset keeps the backdrop origin pinned at CX, CY, CZ in the world
        // as the camera moves.
        Matrix4f base = new Matrix4f(e.getModelViewMatrix())
                .translate((float) (CX - cam.x), (float) (CY - cam.y), (float) (CZ - cam.z));

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // This tint stays set for every draw up to the haze, where it is reset to white.
        RenderSystem.setShaderColor(0.80f, 0.85f, 0.96f, 1f);
        mer.bind();
        mer.drawWithShader(base, proj, GameRenderer.getPositionColorShader());

        VertexBuffer.unbind();
        VertexBuffer isl = iles();
        drawArchipel(base, proj, isl);

        float f = 18.000002f;
        MenuDiorama.drawWorld(new Matrix4f(base).scale(f, f, f), proj);

        if (brume != null) {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The haze writes no depth, so it blends over the layers below without hiding anything
            // drawn later; depth writes and blending are restored right after.
            RenderSystem.depthMask(false);
            brume.bind();
            brume.drawWithShader(base, proj, GameRenderer.getPositionColorShader());
            VertexBuffer.unbind();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableCull();

        // Clear the depth buffer so the level renders over this backdrop
        RenderSystem.clear(256, Minecraft.ON_OSX);
    }
}
