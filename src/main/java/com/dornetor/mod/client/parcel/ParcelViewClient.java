/*
 * Keeps the latest parcel summary received as JSON and draws parcel borders as coloured line
 * "ribbons" in the world after translucent blocks are rendered. receive stores the summary,
 * onLogout clears it, and show/shown open a timed window during which the player's own parcel is
 * visible. onRender first hands drawing to an active AgencyViewScreen or ParcelViewScreen camera.
 * Otherwise it picks admin or player mode from the summary and routes through adminParcel,
 * selection or playerParcel. These share grid, fence, region and segment, which all end in line.
 */
package com.dornetor.mod.client.parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Клиент хранит сводку parcel view и рисует границы участков. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ParcelViewClient {

    /**
     * Null means nothing to draw. onRender reads it once into a local, so a receive during a frame
     * cannot swap the object halfway through drawing.
     */
    private static volatile JsonObject view;
    /** До этого момента (System.currentTimeMillis) показывать СВОЙ участок. */
    private static volatile long showUntil;

    /** Включить показ своего участка на ms миллисекунд. 0 = снять. */
    public static void show(long ms) {
        // A non-positive ms stores 0, and the current time is never below 0, so shown() turns
        // false at once. For example, show(5000) at time t keeps the parcel visible until t+5000.
        showUntil = ms <= 0L ? 0L : System.currentTimeMillis() + ms;
    }
    /**
     * Compared against the wall clock on every frame, so visibility ends by itself without any
     * timer.
     */
    public static boolean shown() { return System.currentTimeMillis() < showUntil; }

    private ParcelViewClient() {}

    /**
     * Replaces the whole summary; nothing from the previous one is kept or merged.
     */
    public static void receive(JsonObject o) { view = o; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) { view = null; }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // The event fires once per render stage; without this check everything would be drawn
        // several times per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        // Активная камера экрана обзора рисует свой мир сама
        if (AgencyViewScreen.cameraActive() && mc.level != null) {
            Vec3 cam = e.getCamera().getPosition();
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            // Vertices are given in absolute block coordinates, so shifting by the negative camera
            // position places them correctly in camera space.
            pose.translate(-cam.x, -cam.y, -cam.z);
            AgencyViewScreen.renderWorld(pose, mc.renderBuffers().bufferSource());
            pose.popPose();
            return;
        }
        // Checked only when the agency camera is inactive, so at most one screen draws per frame.
        if (ParcelViewScreen.cameraActive() && mc.level != null) {
            Vec3 cam = e.getCamera().getPosition();
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            pose.translate(-cam.x, -cam.y, -cam.z);
            ParcelViewScreen.renderWorld(pose, mc.renderBuffers().bufferSource());
            pose.popPose();
            return;
        }
        JsonObject v = view;
        if (v == null || mc.player == null || mc.level == null) return;
        // A missing "m" counts as "none", so such a summary draws nothing.
        String m = v.has("m") ? v.get("m").getAsString() : "none";
        if (m.equals("none")) return;
        // Parcels belong to one dimension; the summary is skipped while the player is in any
        // other.
        if (!mc.level.dimension().location().toString().equals(v.get("dim").getAsString())) return;

        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.lines());
        // Every line is placed relative to the player's feet height, so the ribbons move up and
        // down with the player.
        double y = mc.player.getY();

        if (m.equals("admin")) {
            if (v.has("parcels"))
                for (JsonElement el : v.getAsJsonArray("parcels"))
                    adminParcel(vc, pose, el.getAsJsonObject(), y);
            if (v.has("sel")) selection(vc, pose, v.getAsJsonObject("sel"), y);
        } else if (m.equals("player") && v.has("p") && shown()) {
            playerParcel(vc, pose, v.getAsJsonObject("p"), y);
        }

        // Flushes the line buffer while the camera translation is still pushed, before popPose
        // removes it.
        buf.endBatch(RenderType.lines());
        pose.popPose();
    }

    // --- админ-обзор: полная карта клеток одного участка по сетке, плюс периметр ---
    private static void adminParcel(VertexConsumer vc, PoseStack pose, JsonObject p, double y) {
        // Positions and sizes are in 16-block cells and are multiplied by 16 when drawn; x=3
        // starts at block 48.
        int x0 = p.get("x").getAsInt(), z0 = p.get("z").getAsInt();
        int w = p.get("w").getAsInt(), h = p.get("h").getAsInt();
        String st = p.get("st").getAsString();
        // "sold" is white, "sale" is amber, and any other status is pale blue.
        float[] c = st.equals("sold") ? new float[]{1f, 1f, 1f} :
                    st.equals("sale") ? new float[]{1f, 0.82f, 0.3f} : new float[]{0.55f, 0.65f, 0.9f};

        // общая сетка (приглушённая)
        grid(vc, pose, x0, z0, w, h, y, c[0] * 0.7f, c[1] * 0.7f, c[2] * 0.7f);
        // ограда по внешнему периметру
        fence(vc, pose, x0 * 16, z0 * 16, (x0 + w) * 16, (z0 + h) * 16, y, 3, c[0], c[1], c[2]);
        // стартовая зона: внешний контур области
        if (p.has("s")) {
            JsonArray sf = p.getAsJsonArray("s");
            // Flags are row-major (index j*w+i); if the array is shorter than w*h, the remaining
            // cells stay outside the start zone.
            boolean[] start = new boolean[w * h];
            for (int k = 0; k < start.length && k < sf.size(); k++) start[k] = sf.get(k).getAsInt() == 1;
            region(vc, pose, x0, z0, w, h, start, y, 2, 0.35f, 1f, 0.4f);
        }
        // отмеченные клетки — крестик
        JsonArray cells = p.getAsJsonArray("c");
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            if (cells.get(j * w + i).getAsInt() == 1) {
                // The cross spans blocks 4 to 12 inside the cell; with x0=2 and i=1, ax=52 and the
                // strokes run to 60, slightly above the grid.
                double ax = (x0 + i) * 16 + 4, az = (z0 + j) * 16 + 4;
                line(vc, pose, ax, y + 0.15, az, ax + 8, y + 0.15, az + 8, 1, 1, 1);
                line(vc, pose, ax + 8, y + 0.15, az, ax, y + 0.15, az + 8, 1, 1, 1);
            }
        }
    }

    // --- текущее выделение админа ---
    private static void selection(VertexConsumer vc, PoseStack pose, JsonObject s, double y) {
        int ax = s.get("ax").getAsInt(), az = s.get("az").getAsInt();
        // Without a second corner the selection is a single cell at the first corner.
        int bx = s.has("bx") ? s.get("bx").getAsInt() : ax;
        int bz = s.has("bz") ? s.get("bz").getAsInt() : az;
        int x0 = Math.min(ax, bx), z0 = Math.min(az, bz);
        // Corners may come in any order; ax=5, bx=2 gives x0=2 and w=4.
        int w = Math.abs(bx - ax) + 1, h = Math.abs(bz - az) + 1;
        grid(vc, pose, x0, z0, w, h, y, 1f, 0.55f, 0.15f);
        // текущий охват — оранжевая ограда по внешнему периметру
        fence(vc, pose, x0 * 16, z0 * 16, (x0 + w) * 16, (z0 + h) * 16, y, 4, 1f, 0.5f, 0.1f);
        if (s.has("start")) {
            boolean[] start = new boolean[w * h];
            for (JsonElement el : s.getAsJsonArray("start")) {
                // Start cells arrive as absolute [x, z] cell pairs; they are made relative to the
                // selection, and pairs outside it are ignored.
                int i = el.getAsJsonArray().get(0).getAsInt() - x0, j = el.getAsJsonArray().get(1).getAsInt() - z0;
                if (i >= 0 && j >= 0 && i < w && j < h) start[j * w + i] = true;
            }
            region(vc, pose, x0, z0, w, h, start, y, 3, 0.3f, 1f, 0.35f);
        }
    }

    // --- свой участок: столбы по рёбрам клеток, цвет — по состоянию клетки ---
    private static void playerParcel(VertexConsumer vc, PoseStack pose, JsonObject p, double y) {
        int x0 = p.get("x").getAsInt(), z0 = p.get("z").getAsInt();
        int w = p.get("w").getAsInt(), h = p.get("h").getAsInt();
        JsonArray cells = p.getAsJsonArray("c");
        // Each cell state is read as 0, 1 or 2 and decides the colour and height of its edges.
        int[] st = new int[w * h];
        for (int k = 0; k < st.length; k++) st[k] = cells.get(k).getAsInt();
        int[][] sides = {{0,-1},{0,1},{-1,0},{1,0}};
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            int s = st[j * w + i];
            double bx0 = (x0 + i) * 16, bz0 = (z0 + j) * 16;
            for (int[] d : sides) {
                int ni = i + d[0], nj = j + d[1];
                boolean out = ni < 0 || nj < 0 || ni >= w || nj >= h;
                // Outside the grid the neighbour state is -1, so max(s, ns) below always equals
                // the cell's own state there.
                int ns = out ? -1 : st[nj * w + ni];
                // Outer edges are drawn on all four sides; inner edges are drawn only where the
                // two states differ, so edges between equal cells produce nothing.
                if (!(out || (ns != s && (d[0] >= 0 && d[1] >= 0)))) continue; // общую грань рисуем один раз — по южной/восточной стороне клетки
                // The higher state wins the edge: a state-0 cell next to a state-2 cell gets a
                // green, 3-block-tall edge.
                int top = Math.max(s, ns);
                float r = top == 2 ? 0.35f : top == 1 ? 1f : 0.75f;
                float g = top == 2 ? 1f   : top == 1 ? 0.82f : 0.8f;
                float b = top == 2 ? 0.4f : top == 1 ? 0.3f : 0.85f;
                double ax, az, cx, cz;
                if (d[1] == -1)      { ax = bx0; az = bz0; cx = bx0 + 16; cz = bz0; }       // север
                else if (d[1] == 1)  { ax = bx0; az = bz0 + 16; cx = bx0 + 16; cz = bz0 + 16; } // юг
                else if (d[0] == -1) { ax = bx0; az = bz0; cx = bx0; cz = bz0 + 16; }       // запад
                else                 { ax = bx0 + 16; az = bz0; cx = bx0 + 16; cz = bz0 + 16; } // восток
                // State-2 edges are 3 blocks tall; all others are 2.
                segment(vc, pose, ax, az, cx, cz, y, top == 2 ? 3 : 2, r, g, b);
            }
        }
    }

    /** Периметр границы области; стена сдвинута на полблока внутрь клетки. */
    private static void region(VertexConsumer vc, PoseStack pose, int x0, int z0, int w, int h,
                                      boolean[] in, double y, double top, float r, float g, float b) {
        int[][] sides = {{0,-1},{0,1},{-1,0},{1,0}};
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            if (!in[j * w + i]) continue;
            double bx0 = (x0 + i) * 16, bz0 = (z0 + j) * 16;
            for (int[] d : sides) {
                int ni = i + d[0], nj = j + d[1];
                // An edge is drawn only where the neighbour is off the grid or not in the region,
                // so only the outline of the flagged area remains.
                if (ni >= 0 && nj >= 0 && ni < w && nj < h && in[nj * w + ni]) continue;
                // The half-block inset keeps the region wall from lying on the same line as a
                // fence drawn on the cell boundary.
                double inset = 0.5;
                if (d[1] == -1)      segment(vc, pose, bx0, bz0 + inset, bx0 + 16, bz0 + inset, y, top, r, g, b);
                else if (d[1] == 1)  segment(vc, pose, bx0, bz0 + 16 - inset, bx0 + 16, bz0 + 16 - inset, y, top, r, g, b);
                else if (d[0] == -1) segment(vc, pose, bx0 + inset, bz0, bx0 + inset, bz0 + 16, y, top, r, g, b);
                else                 segment(vc, pose, bx0 + 16 - inset, bz0, bx0 + 16 - inset, bz0 + 16, y, top, r, g, b);
            }
        }
    }

    private static void grid(VertexConsumer vc, PoseStack pose, int x0, int z0, int w, int h, double y,
                                    float r, float g, float b) {
        // Only inner lines are drawn (from 1 to w-1), because the outer border comes from fence; a
        // 1×1 area draws no grid at all.
        for (int i = 1; i < w; i++) line(vc, pose, (x0 + i) * 16, y + 0.1, z0 * 16, (x0 + i) * 16, y + 0.1, (z0 + h) * 16, r, g, b);
        for (int j = 1; j < h; j++) line(vc, pose, x0 * 16, y + 0.1, (z0 + j) * 16, (x0 + w) * 16, y + 0.1, (z0 + j) * 16, r, g, b);
    }

    private static void fence(VertexConsumer vc, PoseStack pose, double x0, double z0, double x1, double z1, double y,
                                     double top, float r, float g, float b) {
        // The four sides are walked in order around the rectangle, so each corner is shared by two
        // segments.
        segment(vc, pose, x0, z0, x1, z0, y, top, r, g, b);
        segment(vc, pose, x1, z0, x1, z1, y, top, r, g, b);
        segment(vc, pose, x1, z1, x0, z1, y, top, r, g, b);
        segment(vc, pose, x0, z1, x0, z0, y, top, r, g, b);
    }

    /** Один отрезок «ленты»: нижняя и верхняя линии плюс вертикальные стойки примерно через 8 блоков. */
    private static void segment(VertexConsumer vc, PoseStack pose, double ax, double az, double cx, double cz, double y,
                                       double top, float r, float g, float b) {
        line(vc, pose, ax, y + 0.1, az, cx, y + 0.1, cz, r, g, b);
        line(vc, pose, ax, y + top, az, cx, y + top, cz, r, g, b);
        // Callers pass only axis-aligned edges, so the larger axis difference is the edge length
        // in blocks.
        double len = Math.max(Math.abs(cx - ax), Math.abs(cz - az));
        // A 16-block edge gives n=2 and posts at 0, 8 and 16; a zero-length edge still gets n=1,
        // which avoids dividing by zero.
        int n = Math.max(1, (int) Math.round(len / 8.0));
        for (int k = 0; k <= n; k++) {
            double px = ax + (cx - ax) * k / n, pz = az + (cz - az) * k / n;
            // Posts reach one block below the base and one above the top, so they stay visible
            // over uneven ground.
            line(vc, pose, px, y - 1, pz, px, y + top + 1, pz, r, g, b);
        }
    }

    /** Линия: конечные точки и нормаль по направлению отрезка. */
    private static void line(VertexConsumer vc, PoseStack pose, double x0, double y0, double z0,
                                    double x1, double y1, double z1, float r, float g, float b) {
        // The lines render type uses the normal as the line direction, so it is the unit vector
        // from start to end.
        float nx = (float) (x1 - x0), ny = (float) (y1 - y0), nz = (float) (z1 - z0);
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Zero-length lines are dropped here before the division; for example, the horizontal
        // lines of a degenerate segment.
        if (l < 1e-4) return;
        nx /= l; ny /= l; nz /= l;
        // The last pose already includes the camera translation pushed in onRender.
        PoseStack.Pose p = pose.last();
        vc.addVertex(p, (float) x0, (float) y0, (float) z0).setColor(r, g, b, 1f).setNormal(p, nx, ny, nz);
        vc.addVertex(p, (float) x1, (float) y1, (float) z1).setColor(r, g, b, 1f).setNormal(p, nx, ny, nz);
    }
}
