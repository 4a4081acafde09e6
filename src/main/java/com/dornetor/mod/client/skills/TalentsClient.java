/*
 * Keeps the client's copy of the talent state and draws the server's sense reveals. Server
 * messages arrive through sync, buff and sense; sync and buff first call wire, which hooks
 * TalentSpeed up to the client skill levels once. Picks and timed buffs live in TalentCatalog's
 * client maps. Revealed blocks sit in LIT, which sense fills and render prunes and draws each
 * frame under a lock. choose and tick send the player's actions back, and clear resets all of this
 * state at once.
 */
package com.dornetor.mod.client.skills;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.talent.TalentCatalog;
import com.dornetor.mod.talent.TalentSpeed;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of the talents feature.
 *
 * <ul>
 *   <li>Wires the level source used by {@link TalentSpeed}.</li>
 *   <li>Caches the enabled flag and the player's picks.</li>
 *   <li>Sends {@code talents.choose} / {@code talents.active}.</li>
 *   <li>Renders sensed block positions as see-through wireframes
 *       for the lifetime the server reported.</li>
 * </ul>
 */
public final class TalentsClient {

    /**
     * Set by the first wire call so the level source is installed only once.
     */
    private static boolean wired;
    /**
     * Cached from the last sync; false until a sync arrives and again after clear.
     */
    private static boolean enabled;

    private TalentsClient() {}

    private static void wire() {
        if (wired) return;
        wired = true;
        // Jobs with no client skill entry report level 0, so TalentSpeed always gets a number.
        TalentSpeed.clientLevel = job -> {
            SkillsClientState.Skill s = SkillsClientState.get(job);
            return s == null ? 0 : s.level;
        };
    }

    /** Whether talents are enabled in this world (server-authoritative). */
    public static boolean enabled() { return enabled; }

    /* ---------- sync / cache ---------- */

    public static void sync(JsonObject data) {
        wire();
        // A payload without an "enabled" key counts as enabled; only an explicit false turns
        // talents off.
        enabled = !data.has("enabled") || data.get("enabled").getAsBoolean();
        // Disabling drops both picks and buffs, so nothing stale survives into a later re-enable.
        if (!enabled) {
            TalentCatalog.CLIENT_PICKS.clear();
            TalentCatalog.CLIENT_BUFF.clear();
            return;
        }
        JsonObject map = data.getAsJsonObject("picks");
        // Without a picks object the previously cached picks are kept unchanged.
        if (map == null) return;
        // Only jobs listed in TalentCatalog.JOBS are read, and a job absent from the map keeps its
        // previous pick string; each stored value goes through TalentCatalog.clean first.
        for (String job : TalentCatalog.JOBS) {
            if (map.has(job)) {
                TalentCatalog.CLIENT_PICKS.put(job,
                        TalentCatalog.clean(job, map.get(job).getAsString()));
            }
        }
    }

    public static String picks(String job) {
        String s = TalentCatalog.CLIENT_PICKS.get(job);
        // Jobs with no cached picks yield TalentCatalog.empty(), so callers never get null.
        return s == null ? TalentCatalog.empty() : s;
    }

    public static void buff(JsonObject data) {
        wire();
        // Each buff is stored as {bonus, absolute expiry in ms}, and a later message with the same
        // key replaces it; for example ms 5000 received at time T expires at T + 5000.
        TalentCatalog.CLIENT_BUFF.put(data.get("key").getAsString(),
                new double[]{data.get("bonus").getAsDouble(),
                        System.currentTimeMillis() + data.get("ms").getAsLong()});
    }

    /* ---------- actions ---------- */

    /** Sends the talent pick for {@code job} at {@code level}. */
    public static void choose(String job, int level, char pick) {
        JsonObject d = new JsonObject();
        d.addProperty("job", job);
        d.addProperty("level", level);
        d.addProperty("pick", String.valueOf(pick));
        StoryClient.send("talents.choose", d);
    }

    /** Called each client tick: fires the single bindable skill key. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every queued press; presses made with no player or with a screen open
        // are consumed and dropped rather than kept for later.
        while (KeyBindings.JOB_SKILL.consumeClick()) {
            if (mc.player == null || mc.screen != null) continue;
            JsonObject d = new JsonObject();
            d.addProperty("sneak", mc.player.isShiftKeyDown());
            StoryClient.send("talents.active", d);
        }
    }

    /* ---------- detection overlay ---------- */

    private record Lit(int x, int y, int z, int rgb, long until, long ms) {}

    /**
     * Shared between sense and render, so every access holds its monitor.
     */
    private static final List<Lit> LIT = new ArrayList<>();

    public static void sense(JsonObject data) {
        long ms = data.get("ms").getAsLong();
        long until = System.currentTimeMillis() + ms;
        JsonArray p = data.getAsJsonArray("p");
        synchronized (LIT) {
            // Positions arrive as a flat array of x, y, z, rgb quadruples and a trailing
            // incomplete group is ignored, e.g. nine values give two entries; all entries from one
            // message share one expiry.
            for (int i = 0; i + 3 < p.size(); i += 4) {
                LIT.add(new Lit(p.get(i).getAsInt(), p.get(i + 1).getAsInt(),
                        p.get(i + 2).getAsInt(), p.get(i + 3).getAsInt(), until, ms));
            }
            // Cap the list so repeated reveals cannot grow it without limit.
            while (LIT.size() > 1200) LIT.remove(0);
        }
    }

    /** A fixed see‑through line type (depth test disabled). */
    private static final class SeeThrough extends RenderType {
        /**
         * Subclassing RenderType gives access to its protected create method and state shards.
         */
        private SeeThrough(String n, com.mojang.blaze3d.vertex.VertexFormat fmt,
                com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int size,
                boolean crumbling, boolean translucent, Runnable setup, Runnable clear) {
            super(n, fmt, mode, size, crumbling, translucent, setup, clear);
        }

        /**
         * No depth test and a colour-only write mask let the lines show through blocks without
         * hiding anything drawn later; lines are 2 wide.
         */
        static final RenderType LINES = create("dornetor_talent_lines",
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
                4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.of(2.0)))
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NO_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));
    }

    public static void render(RenderLevelStageEvent e) {
        // Draws once per frame, at the stage after particles.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        long now = System.currentTimeMillis();
        List<Lit> snapshot;
        synchronized (LIT) {
            if (LIT.isEmpty()) return;
            // Expired entries are pruned here; an entry sent with ms 0 or less is already expired,
            // so the fade below never divides by zero.
            LIT.removeIf(l -> l.until <= now);
            // Drawing works on a copy so the lock is not held while vertices are built.
            snapshot = new ArrayList<>(LIT);
        }
        if (snapshot.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = e.getCamera().getPosition();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buf.getBuffer(SeeThrough.LINES);
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // Box coordinates are world positions, so the pose is shifted by the camera to make them
        // camera-relative.
        pose.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose last = pose.last();

        for (Lit l : snapshot) {
            // Fade out over the last 600 ms (or the whole lifetime if shorter), with a slow pulse.
            float left = (float) (l.until - now) / Math.min(600L, l.ms);
            // Example: ms 2000 with 300 ms left gives left 0.5; the pulse factor swings between
            // 0.5 and 1 with a period of about one second, so alpha ranges from 0.25 to 0.5.
            float a = Math.min(1f, left) * (0.75f + 0.25f * (float) Math.sin(now / 160.0));
            float r = ((l.rgb >> 16) & 0xff) / 255f;
            float g = ((l.rgb >> 8) & 0xff) / 255f;
            float b = (l.rgb & 0xff) / 255f;
            // The 0.03 inset keeps each wireframe just inside its block.
            box(vc, last, l.x + 0.03f, l.y + 0.03f, l.z + 0.03f,
                    l.x + 0.97f, l.y + 0.97f, l.z + 0.97f, r, g, b, a);
        }
        pose.popPose();
        // Ending this batch at once submits the lines now, under the see-through state.
        buf.endBatch(SeeThrough.LINES);
    }

    /**
     * Emits the 12 edges of the box: four along x, four along y, then four along z.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose p,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float r, float g, float b, float a) {
        line(vc, p, x0, y0, z0, x1, y0, z0, r, g, b, a);
        line(vc, p, x0, y1, z0, x1, y1, z0, r, g, b, a);
        line(vc, p, x0, y0, z1, x1, y0, z1, r, g, b, a);
        line(vc, p, x0, y1, z1, x1, y1, z1, r, g, b, a);
        line(vc, p, x0, y0, z0, x0, y1, z0, r, g, b, a);
        line(vc, p, x1, y0, z0, x1, y1, z0, r, g, b, a);
        line(vc, p, x0, y0, z1, x0, y1, z1, r, g, b, a);
        line(vc, p, x1, y0, z1, x1, y1, z1, r, g, b, a);
        line(vc, p, x0, y0, z0, x0, y0, z1, r, g, b, a);
        line(vc, p, x1, y0, z0, x1, y0, z1, r, g, b, a);
        line(vc, p, x0, y1, z0, x0, y1, z1, r, g, b, a);
        line(vc, p, x1, y1, z0, x1, y1, z1, r, g, b, a);
    }

    private static void line(VertexConsumer vc, PoseStack.Pose p,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float r, float g, float b, float a) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // Every box edge is 0.94 long, so len is never zero here.
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len; dy /= len; dz /= len;
        // The normal carries the unit direction of the line, which the lines shader uses to widen
        // it on screen.
        vc.addVertex(p, x0, y0, z0).setColor(r, g, b, a).setNormal(p, dx, dy, dz);
        vc.addVertex(p, x1, y1, z1).setColor(r, g, b, a).setNormal(p, dx, dy, dz);
    }

    /**
     * Sets talents to disabled and drops picks, buffs and all revealed blocks; wired stays set, so
     * the level source is not installed again.
     */
    public static void clear() {
        enabled = false;
        TalentCatalog.CLIENT_PICKS.clear();
        TalentCatalog.CLIENT_BUFF.clear();
        synchronized (LIT) { LIT.clear(); }
    }
}
