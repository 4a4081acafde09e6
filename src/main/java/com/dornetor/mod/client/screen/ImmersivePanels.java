/*
 * Draws a GUI that was captured into an offscreen texture onto tilted, gently bobbing quads in a
 * perspective view, and copies chosen rectangles back flat into the 2D overlay. A caller runs
 * layout or layoutDisc to build the projection and panel transforms. It then wraps the GUI's own
 * drawing in beginCapture and endCapture, and finally calls composite to draw the texture. pick
 * maps a 2D mouse position back to the GUI coordinates beneath it by casting a ray against the
 * same panels. The projection, panels and flat rectangles are shared state written by the layout
 * calls and read by both pick and composite.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Renders the live GUI onto free-standing billboards in 3D space, sampled from an
 * offscreen capture, and draws the flat regions back into the 2D overlay. Mouse input is
 * hit-tested against the same billboard geometry.
 *
 * Billboards: left and right side panels, an optional centre quad and an optional bottom
 * panel, or a single round disc. All sample the same FBO and are drawn by composite().
 */
final class ImmersivePanels {

    /**
     * Axis-aligned rectangle in GUI-scaled pixels, with y growing downward.
     */
    record Rect(float x, float y, float w, float h) {
        /**
         * Half-open test: the left and top edges count as inside and the right and bottom edges do
         * not, so two abutting rects never both claim a point.
         */
        boolean has(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * Compared by reference in pick to single out the bottom panel; null when layout received no
     * bottom rect.
     */
    private Rect bottomSrc;   // the bottom billboard gets occlusion-aware picking

    /** Solid regions of the bottom billboard (so hits in the gaps between them miss). */
    List<Rect> bottomSolid = java.util.List.of();

    /**
     * One billboard: src is the GUI region it samples, model places its top-left corner in view
     * space, w and h are its world size, and disc selects the faded triangle grid over a plain
     * quad.
     */
    private record Panel(Rect src, Matrix4f model, float w, float h, boolean disc) {}

    /**
     * Sized to the window framebuffer, not the GUI-scaled size; created lazily by beginCapture.
     */
    private TextureTarget target;          // offscreen capture of the GUI
    private Panel[] panels = new Panel[0];
    /**
     * flat[0] is also the first thing pick tests, before any billboard.
     */
    private Rect[] flat = new Rect[0];
    /**
     * Used to draw the billboards and, once inverted, to turn the mouse position into a ray.
     */
    private Matrix4f proj = new Matrix4f();
    /**
     * Start time for the opening tilt and the bob.
     */
    private final long openedAt = System.currentTimeMillis();

    static final int FOV = 70;
    /**
     * At 1.9 the panels are about 6.12 units tall against a 6.44-unit view height at their depth.
     */
    float sideFactor = 1.9f;   // side panel height relative to the half view height

    static final int VIEW_FOV = 79;

    /**
     * With mag above zero, each GUI pixel of the side rect's height covers mag pixels of screen
     * height at the panels' depth.
     */
    float mag = 0f;            // GUI px -> world magnification; 0 = default sizes
    /**
     * Only read in the magnified branch of layout.
     */
    float bottomMag = 0f;      // bottom panel magnification; 0 = use mag
    float bottomLiftPx = 0f;   // push bottom panel up (GUI px)
    boolean alignTop = false;  // pin the left panel to the top-left of the view
    float viewFov = VIEW_FOV;  // billboard projection FOV
    float tiltDeg = 3f;        // side panel tilt
    float yCenter = -0.06f;    // side panel vertical centre, as a fraction of the half height
    /**
     * Measured in units of halfW.
     */
    float leftInset = 0f;      // extra pull-in of the left panel toward centre
    Rect center;               // centre quad, placed where it sits in the 2D GUI

    /** Lays out the side panels, the centre quad and the bottom billboard in front of the viewer. */
    void layout(Rect left, Rect right, Rect bottom, Rect... flatRects) {
        Minecraft mc = Minecraft.getInstance();
        // The max guards against a zero height, as with a minimised window.
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        proj = new Matrix4f().perspective((float) Math.toRadians(viewFov), aspect, 0.05f, 100f);

        float t = (System.currentTimeMillis() - openedAt) / 1000f;
        float open = Math.min(1f, t / 0.35f);
        // Ease-out over the first 0.35 s: at 0.175 s open is 0.5 and ease is 1 - 0.25 = 0.75, and
        // from 0.35 s on it stays 1.
        float ease = 1f - (1f - open) * (1f - open);

        final float z = -4.6f;
        // Half height visible at depth 4.6 for a 70-degree field, 4.6 × 0.700 ≈ 3.22, independent
        // of viewFov.
        final float halfH = z * -(float) Math.tan(Math.toRadians(35));
        final float halfW = halfH * aspect;
        // At the default 79 degrees this is tan 39.5° ≈ 0.824.
        final float tanV = (float) Math.tan(Math.toRadians(viewFov / 2.0));
        // GUI-scaled size, the space the Rect values are in.
        int guiW = mc.getWindow().getGuiScaledWidth(), guiH = mc.getWindow().getGuiScaledHeight();

        float zb = z + 0.5f;                 // bottom billboard floats slightly toward the player

        // --- side panels: same height for both; default to the view edges ---
        float sideH = halfH * sideFactor;
        // A 100 px rect with mag 1 on a 240 px tall GUI gives 100 × 4.6 × 0.824 / 120 ≈ 3.16
        // units, which is 100 px on screen.
        if (mag > 0) {                       // size from the GUI rect's height at the given magnification
            // The left rect sets the height when present, so both panels share it even if their
            // rects differ.
            Rect ref = left != null ? left : right;
            if (ref != null) sideH = ref.h * mag * -z * tanV / (guiH / 2f);
        }
        // Width keeps the source rect's aspect ratio so the texture is not stretched; it is zero
        // when that side is absent.
        float lw = left == null ? 0 : sideH * left.w / left.h;
        float rw = right == null ? 0 : sideH * right.w / right.h;
        // Slightly past the half width, so outer edges start just beyond the 35-degree view edge
        // unless alignTop overrides it.
        float edge = halfW * 1.08f;

        // --- bottom billboard ---
        float bw = halfW * 0.82f, bh = bottom == null ? 0 : bw * bottom.h / bottom.w;
        // Unmagnified default: 82% of the half width, an aspect-preserving height, centred
        // horizontally and 80% of halfH below centre.
        float bx = 0f, by = -halfH * 0.8f;
        if (mag > 0 && bottom != null) {     // magnified: bottom panel has its own magnification
            // Taken at zb rather than z because the bottom panel is nearer and needs fewer world
            // units per pixel.
            float upp = (-zb * tanV) / (guiH / 2f);     // GUI px -> world at z=zb
            float bm = bottomMag > 0 ? bottomMag : mag;
            bw = bottom.w * bm * upp;
            bh = bottom.h * bm * upp;
            // The rect's offset from screen centre is scaled by bm too: a rect centred 40 px right
            // of centre with bm 1.5 ends up 60 px right.
            float cxGui = guiW / 2f + (bottom.x + bottom.w / 2f - guiW / 2f) * bm;   // position scales too
            // GUI x is mapped to NDC (-1..1) and then scaled by the half width visible at zb.
            bx = ((cxGui / guiW) * 2 - 1) * -zb * tanV * aspect;
            by = zb * tanV + bh / 2f + bottomLiftPx * upp;
        }

        // Amplitude 0.03 units, with a period of about 5.2 s (2π / 1.2).
        float bob = (float) Math.sin(t * 1.2) * 0.03f;
        float yc = halfH * yCenter;          // both side panels at the same configurable height
        List<Panel> ps = new ArrayList<>();

        // The right panel gets -bob, so the two sides bob in opposite phase.
        float ycl = yc + bob;
        if (alignTop && left != null) {
            // align to the top of the view (vh), less a margin covering the left
            // panel's tilted projection (~half its width x sin tiltDeg)
            float vh = -z * tanV, vw = vh * aspect;
            // The margin is 4% of the view height plus a share of the half width projected through
            // the tilt.
            float margin = vh * 0.04f + (lw * 0.5f) * (float) Math.sin(Math.toRadians(tiltDeg)) * 0.6f;
            // Replaces the 1.08 overshoot with the visible half width at z, less the margin.
            edge = vw - margin;
            ycl = vh - margin - sideH / 2f + bob;
        }
        // The centre is placed so the outer edge lands at -edge, pulled inward by leftInset ×
        // halfW; the tilt is scaled by ease.
        if (left != null) ps.add(new Panel(left, new Matrix4f()
                .translate(-edge + halfW * leftInset + lw / 2f, ycl, z)
                .rotateY((float) Math.toRadians(tiltDeg * ease)), lw, sideH, false));
        // Mirrors the left panel with the opposite tilt sign and the opposite bob.
        if (right != null) ps.add(new Panel(right, new Matrix4f()
                .translate(edge - rw / 2f, yc - bob, z)
                .rotateY((float) Math.toRadians(-tiltDeg * ease)), rw, sideH, false));
        // --- centre quad, placed at its 2D GUI position ---
        if (center != null) {
            // Same pixel scale as the magnified side panels, but mag falls back to 1, so without
            // magnification the quad matches its 2D size.
            float upp = (-z * tanV) / (guiH / 2f);                 // GUI px -> world at z
            float m = mag > 0 ? mag : 1f;
            float cw = center.w * m * upp, ch = center.h * m * upp;
            float cx = (((center.x + center.w / 2f) / guiW) * 2 - 1) * -z * tanV * aspect;
            // GUI y grows down while world y grows up, hence the subtraction from 1.
            float cy = (1 - ((center.y + center.h / 2f) / guiH) * 2) * -z * tanV;   // GUI y -> world up
            ps.add(new Panel(center, new Matrix4f().translate(cx, cy, z), cw, ch, false));
        }

        bottomSrc = bottom;
        if (bottom != null)
            ps.add(new Panel(bottom, new Matrix4f()
                    .translate(bx, by, zb)
                    .rotateX((float) Math.toRadians(-3f * ease)), bw, bh, false));

        // the models above are centred on the panel; shift the origin to the top-left corner
        // so local (x/w, -y/h) maps to the panel UV
        panels = ps.toArray(new Panel[0]);
        // translate changes each panel's matrix in place; afterwards local x runs 0..w and y runs
        // 0..-h from the top-left corner.
        for (Panel p : panels) p.model.translate(-p.w / 2f, p.h / 2f, 0f);
        // The varargs array is kept as given; with no extra arguments it is empty and composite
        // draws no flat regions.
        flat = flatRects;
    }

    /**
     * One free-standing round disc facing the player. {@code src} is the GUI rect it is
     * sampled from; {@code mag} scales it relative to its 2D size. A soft alpha fade
     * rounds the corners.
     */
    void layoutDisc(Rect src, float mag, Rect... flatRects) {
        Minecraft mc = Minecraft.getInstance();
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        // Uses the same projection setup as layout, so pick treats the disc like any other panel.
        proj = new Matrix4f().perspective((float) Math.toRadians(viewFov), aspect, 0.05f, 100f);

        final float z = -4.6f;
        final float tanV = (float) Math.tan(Math.toRadians(viewFov / 2.0));
        int guiW = mc.getWindow().getGuiScaledWidth(), guiH = mc.getWindow().getGuiScaledHeight();

        // Here mag is the parameter, not the field: mag 1 makes the disc as large on screen as src
        // is in the GUI.
        float upp = (mag * -z * tanV) / (guiH / 2f);      // GUI px -> world at depth z
        float dw = src.w * upp, dh = src.h * upp;

        float t = (System.currentTimeMillis() - openedAt) / 1000f;
        // The disc has no opening ease, only a smaller bob.
        float bob = (float) Math.sin(t * 1.2) * 0.02f;
        float cx = ((src.x + src.w / 2f) / guiW * 2 - 1) * -z * tanV * aspect;
        float cy = (1 - ((src.y + src.h / 2f) / guiH) * 2) * -z * tanV;
        Matrix4f m = new Matrix4f()
                .translate(cx, cy + bob, z)
                .rotateX((float) Math.toRadians(-6f));
        // Moves the origin to the top-left corner, matching the convention layout sets up.
        m = m.translate(-dw / 2f, dh / 2f, 0f);
        panels = new Panel[]{new Panel(src, m, dw, dh, true)};
        flat = flatRects;
    }

    /** Render the GUI into the offscreen target instead of the main FBO. */
    void beginCapture() {
        Minecraft mc = Minecraft.getInstance();
        // Framebuffer pixels, so the capture keeps the window's full resolution.
        int w = mc.getWindow().getWidth(), h = mc.getWindow().getHeight();
        // Allocated with a depth buffer on first use, and again after close.
        if (target == null) target = new TextureTarget(w, h, true, Minecraft.ON_OSX);
        else if (target.width != w || target.height != h) target.resize(w, h, Minecraft.ON_OSX);
        target.setFilterMode(GL11.GL_LINEAR);
        // A transparent clear lets areas the GUI does not paint stay at alpha 0, so they blend
        // away in composite.
        target.setClearColor(0f, 0f, 0f, 0f);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
    }

    /**
     * Puts drawing back on the main framebuffer; composite must come after this so it draws to the
     * screen.
     */
    void endCapture() { Minecraft.getInstance().getMainRenderTarget().bindWrite(true); }

    /**
     * After this, composite returns early until beginCapture allocates a new target.
     */
    void close() { if (target != null) { target.destroyBuffers(); target = null; } }

    // --- picking: ray-cast the mouse onto the billboard planes ---
    double[] pick(double mx, double my, int guiW, int guiH) {
        // flat[0]: 2D mouse maps directly onto the GUI (keep mouse x/y).
        if (flat != null && flat.length > 0 && flat[0] != null && flat[0].has(mx, my)) return new double[]{mx, my};

        // mouse px -> NDC using the same coordinate space the overlay GUI is laid out in
        Window win = Minecraft.getInstance().getWindow();
        // GUI-scaled window size: with scale 2 and a 1920 px wide window, gw is 960.
        double gw = win.getWidth() / win.getGuiScale(), gh = win.getHeight() / win.getGuiScale();
        // Mouse to NDC with y flipped, so the screen centre becomes (0, 0).
        float nx = (float) (mx / gw * 2 - 1), ny = (float) (1 - my / gh * 2);

        Matrix4f inv = new Matrix4f(proj).invert();
        // Unprojects the mouse onto the near (-1) and far (+1) planes.
        Vector4f n = inv.transform(new Vector4f(nx, ny, -1, 1));
        Vector4f f = inv.transform(new Vector4f(nx, ny, 1, 1));
        Vector3f o = new Vector3f(n.x / n.w, n.y / n.w, n.z / n.w);
        // After the perspective divide, o lies on the near plane and d is the unit direction
        // toward the far plane.
        Vector3f d = new Vector3f(f.x / f.w, f.y / f.w, f.z / f.w).sub(o).normalize();

        // Off-screen sentinel returned when nothing is hit.
        double best = Double.MAX_VALUE; double[] out = {-10000, -10000};

        // Bottom billboard: a hit only counts on one of its solid regions;
        // otherwise fall through to the other panels and flat regions.
        for (Panel p : panels) {
            if (bottomSrc == null || p.src != bottomSrc) continue;
            double[] hit = hit(p, o, d);
            if (hit != null) {
                // A hit on a solid region returns at once, even if a side panel lies nearer.
                for (Rect card : bottomSolid) if (card.has(hit[0], hit[1])) return new double[]{hit[0], hit[1]};
            }
        }

        // Other panels: nearest hit wins, then the remaining flat regions flat[1..].
        boolean sideHit = false;
        for (Panel p : panels) {
            if (p.src == bottomSrc) continue;
            double[] hit = hit(p, o, d);
            if (hit != null && hit[2] < best) { best = hit[2]; out = new double[]{hit[0], hit[1]}; sideHit = true; }
        }
        // A side or centre panel hit wins over flat[1..] and over the bottom panel's gaps.
        if (sideHit) return out;
        if (flat != null) {
            for (int i = 1; i < flat.length; i++) if (flat[i] != null && flat[i].has(mx, my)) return new double[]{mx, my};
        }

        // All planes, including the bottom one's gaps: nearest hit wins.
        for (Panel p : panels) {
            // ray -> panel local space (panel sits in the z=0 plane)
            Matrix4f mi = new Matrix4f(p.model).invert();
            // Every non-bottom panel already missed above, so only the bottom panel can hit here;
            // clicks in its gaps still map onto it.
            Vector3f lo = mi.transformPosition(new Vector3f(o));
            Vector3f ld = mi.transformDirection(new Vector3f(d));
            if (Math.abs(ld.z) < 1e-6) continue;
            float tt = -lo.z / ld.z;
            if (tt <= 0 || tt >= best) continue;
            // Local y is negative below the top edge, so it is negated to measure distance down
            // from the top.
            float lx = lo.x + ld.x * tt, ly = -(lo.y + ld.y * tt);
            if (lx < 0 || lx > p.w || ly < 0 || ly > p.h) continue;
            best = tt;
            // Scales the local fraction into the source rect: halfway across a panel sampling x
            // 40..140 gives GUI x 90.
            out = new double[]{ p.src.x + lx / p.w * p.src.w, p.src.y + ly / p.h * p.src.h };
        }
        return out;
    }

    /** Ray-plane hit for one panel -> {guiX, guiY, distance}, or null if it doesn't intersect the quad. */
    private static double[] hit(Panel p, Vector3f o, Vector3f d) {
        // Models hold only translations and rotations, so local distances equal world distances
        // and tt can be compared across panels.
        Matrix4f mi = new Matrix4f(p.model).invert();
        Vector3f lo = mi.transformPosition(new Vector3f(o));
        Vector3f ld = mi.transformDirection(new Vector3f(d));
        // A ray parallel to the panel plane never meets it.
        if (Math.abs(ld.z) < 1e-6) return null;
        float tt = -lo.z / ld.z;
        if (tt <= 0) return null;
        float lx = lo.x + ld.x * tt, ly = -(lo.y + ld.y * tt);
        if (lx < 0 || lx > p.w || ly < 0 || ly > p.h) return null;
        return new double[]{ p.src.x + lx / p.w * p.src.w, p.src.y + ly / p.h * p.src.h, tt };
    }

    // --- composite: draw the FBO onto the flat regions, then each billboard quad ---
    void composite(int guiW, int guiH) {
        if (target == null) return;
        Minecraft mc = Minecraft.getInstance();
        // At scale 2, one GUI pixel covers 2×2 texels.
        double gs = mc.getWindow().getGuiScale();   // GUI px -> framebuffer px
        float tw = target.width, th = target.height;
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, target.getColorTextureId());
        RenderSystem.enableBlend();
        // Source colour uses factor ONE, so colours already scaled by alpha, like the disc's
        // vertex colours, fade correctly.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Flat copies and billboards draw over everything, and both windings of each quad are
        // visible.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        // the target is sized to the window, so GUI px * scale gives the texel position
        for (Rect f : flat) {
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // x 100 at scale 2 on a 1920-wide texture gives u0 = 200 / 1920 ≈ 0.104.
            float u0 = (float)(f.x * gs / tw), u1 = (float)((f.x + f.w) * gs / tw);
            // V is flipped because texture rows start at the bottom while GUI y starts at the top.
            float v0 = 1 - (float)(f.y * gs / th), v1 = 1 - (float)((f.y + f.h) * gs / th);
            // Drawn in GUI pixels under the current projection, so each copy lands exactly where
            // the GUI drew it.
            b.addVertex(f.x, f.y + f.h, 0).setUv(u0, v1).setColor(1f, 1f, 1f, 1f);
            b.addVertex(f.x + f.w, f.y + f.h, 0).setUv(u1, v1).setColor(1f, 1f, 1f, 1f);
            b.addVertex(f.x + f.w, f.y, 0).setUv(u1, v0).setColor(1f, 1f, 1f, 1f);
            b.addVertex(f.x, f.y, 0).setUv(u0, v0).setColor(1f, 1f, 1f, 1f);
            BufferUploader.drawWithShader(b.buildOrThrow());
        }

        // swap to the billboard 3D projection for the panel quads
        Matrix4f saved = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSort = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(proj, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // An identity model-view lets the panel matrices alone place vertices; it is popped again
        // below.
        mv.pushMatrix(); mv.identity(); RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, target.getColorTextureId());

        for (Panel p : panels) {
            Rect s = p.src;
            float u0 = (float)(s.x * gs / tw), u1 = (float)((s.x + s.w) * gs / tw);
            float v0 = 1 - (float)(s.y * gs / th), v1 = 1 - (float)((s.y + s.h) * gs / th);
            if (p.disc) { disc(p, u0, u1, v0, v1); continue; }
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Local corners run from y 0 at the top down to -h at the bottom.
            vtx(b, p.model, 0, -p.h, u0, v1);
            vtx(b, p.model, p.w, -p.h, u1, v1);
            vtx(b, p.model, p.w, 0, u1, v0);
            vtx(b, p.model, 0, 0, u0, v0);
            BufferUploader.drawWithShader(b.buildOrThrow());
        }

        // State is restored in reverse, and depth test, culling and the default blend are turned
        // back on.
        mv.popMatrix(); RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(saved, savedSort);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    private static void disc(Panel p, float u0, float u1, float v0, float v1) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        // 32 columns by 20 rows with two triangles per cell make 3,840 vertices per draw.
        final int NU = 32, NV = 20;
        // A 2 × 1.5 disc fades over 0.48 units from every edge.
        float fade = Math.min(p.w, p.h) * 0.32f;               // width of the soft rim
        for (int i = 0; i < NU; i++) for (int j = 0; j < NV; j++) {
            float xa = p.w * i / NU, xb = p.w * (i + 1) / NU, ya = -p.h * j / NV, yb = -p.h * (j + 1) / NV;
            float[][] c = {{xa, ya}, {xb, ya}, {xb, yb}, {xa, ya}, {xb, yb}, {xa, yb}};
            for (float[] q : c) {
                // Distance to the nearest vertical and horizontal edge, in fade widths; y is
                // negated because local y runs 0..-h.
                float ex = Math.min(q[0], p.w - q[0]) / fade, ey = Math.min(-q[1], p.h + q[1]) / fade;
                // The product of two fades drops faster at the corners than at edge midpoints,
                // which rounds the shape.
                float a = sm(ex) * sm(ey);                     // alpha fades toward the edges
                dv(b, p, new float[]{q[0] - p.w / 2f, q[1] + p.h / 2f}, a, u0, u1, v0, v1); // offset from the centre
            }
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    /**
     * Clamped smootherstep 6t⁵ - 15t⁴ + 10t³: it gives 0 at t 0, 0.5 at t 0.5 and 1 from t 1, with
     * flat slopes at both ends.
     */
    private static float sm(float t) { t = Math.max(0, Math.min(1, t)); return t * t * t * (t * (t * 6 - 15) + 10); }

    private static void dv(BufferBuilder b, Panel p, float[] c, float a, float u0, float u1, float v0, float v1) {
        // Adds the centre back, undoing the offset made in disc, to recover the corner-based local
        // position.
        float x = p.w / 2f + c[0];
        float y = -p.h / 2f + c[1];
        Vector3f w = p.model.transformPosition(new Vector3f(x, y, 0f));
        float u = u0 + (x / p.w) * (u1 - u0);
        // -y / h runs from 0 at the top to 1 at the bottom, matching v0 to v1.
        float v = v0 + (-y / p.h) * (v1 - v0);
        // All four channels are scaled by a, so colour and alpha fade together under composite's
        // blend.
        b.addVertex(w.x, w.y, w.z).setUv(u, v).setColor(a, a, a, a);
    }

    private static void vtx(BufferBuilder b, Matrix4f m, float x, float y, float u, float v) {
        Vector3f p = m.transformPosition(new Vector3f(x, y, 0));
        // Opaque white leaves the sampled texture unchanged.
        b.addVertex(p.x, p.y, p.z).setUv(u, v).setColor(1f, 1f, 1f, 1f);
    }
}
