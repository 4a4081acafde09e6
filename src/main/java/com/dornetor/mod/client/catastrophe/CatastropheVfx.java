/*
 * Client-side visuals and ambience for catastrophes (storms, sand, blizzards, tornadoes) announced
 * by the server through packets. handle records each event in ACTIVE, and onTick turns the
 * strongest non-tornado event at the camera into the shared smoothed state localType, inten,
 * localPower, rock and aboard. The fog, fog colour, GUI veil, camera sway and precipitation
 * listeners all read that state. onRender draws tornado geometry, a depth-based fog pass and
 * precipitation. It first stores the camera position and axes in cam, left and up, which every
 * vertex helper below relies on.
 */
package com.dornetor.mod.client.catastrophe;

import com.dornetor.mod.catastrophe.Tornade;
import com.dornetor.mod.client.arcanes.ArcanesVfx;
import com.dornetor.mod.network.CatastrophePacket;
import com.dornetor.mod.ship.ShipCollisions;
import com.dornetor.mod.ship.ShipEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL30;

/** VFX client des catastrophes. */
public final class CatastropheVfx {
    private CatastropheVfx() {}

    /**
     * Additive-style sprite textures shared by the render passes; GLOW feeds halos, clouds and
     * snowflakes, STREAK feeds ribbons and rain, DISK feeds the funnel layers.
     */
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation STREAK = tex("streak");
    private static final ResourceLocation DISK = tex("disk");

    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/arcanes/" + n + ".png");
    }

    /**
     * One announced catastrophe: start is the client game tick at which it began, hx and hz give
     * rectangular half-extents when both are positive, otherwise radius defines a circle.
     */
    private record Active(int id, String type, Vec3 center, float radius, int duration, long start,
                          long seed, float hx, float hz, float power) {}

    /**
     * Keyed by the server-side id, so a repeated packet for the same id replaces the earlier entry
     * instead of adding a second one.
     */
    private static final Map<Integer, Active> ACTIVE = new HashMap<>();

    /**
     * Set only by onTick; null means no local catastrophe effect, and every listener checks it
     * before switching on the type string.
     */
    private static String localType;
    private static float inten;   // 0..1, rampe entrée/sortie
    /**
     * Smoothed toward the winning event's power; 0.75 is the reference value at which the scaled
     * effects below use their base strength.
     */
    private static float localPower = 0.75f; // puissance de l'étape locale
    private static float rock;    // roulis à bord en tempête, 0..1
    private static boolean aboard;

    /**
     * The shader callback stores the compiled instance in fog; if loading throws, the error is
     * printed and fog stays null, which makes drawFog skip itself instead of failing every frame.
     */
    public static void registerClient(IEventBus modBus) {
        modBus.addListener((RegisterShadersEvent e) -> {
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "catastrophe_fog"),
                        DefaultVertexFormat.POSITION), s -> fog = s);
            } catch (Exception ex) {
                System.out.println("[DorneTorMod/Catastrophes] shader catastrophe_fog : " + ex);
            }
        });
        NeoForge.EVENT_BUS.addListener(CatastropheVfx::onTick);
        NeoForge.EVENT_BUS.addListener(CatastropheVfx::onRender);
        NeoForge.EVENT_BUS.addListener(CatastropheVfx::onFog);
        NeoForge.EVENT_BUS.addListener(CatastropheVfx::onFogColor);
        NeoForge.EVENT_BUS.addListener(CatastropheVfx::onGui);
        NeoForge.EVENT_BUS.addListener(CatastropheVfx::onCamera);
    }

    /**
     * A non-positive duration acts as a removal signal for that id. Otherwise the start tick is
     * back-dated by the packet's age, so a player joining mid-event sees the same ramp position as
     * everyone else.
     */
    public static void handle(CatastrophePacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (p.duration() <= 0) {
            ACTIVE.remove(p.id());
            return;
        }
        ACTIVE.put(p.id(), new Active(p.id(), p.kind(), new Vec3(p.x(), p.y(), p.z()), p.radius(),
                p.duration(), mc.level.getGameTime() - p.age(), p.seed(), p.hx(), p.hz(), p.power()));
    }

    /**
     * Fades in over the first 160 ticks and out over the last 160, clamped to 0..1. For duration
     * 1000: age 80 gives 0.5, age 500 gives 1, age 960 gives 0.25, and ages past the end give 0.
     */
    private static float ramp(float age, int duration) {
        return Math.max(0f, Math.min(1f, Math.min(age / 160f, (duration - age) / 160f)));
    }

    /**
     * Normalised distance d is the larger axis ratio for a rectangle (a box test) or plain
     * distance over radius for a circle. Strength is full up to d 0.82 and then falls linearly to
     * zero at d 1; for example d 0.91 gives edge 0.5. The result is that edge times the time ramp.
     */
    private static float local(Active c, Vec3 at, float age) {
        double dx = at.x - c.center().x;
        double dz = at.z - c.center().z;
        double d = (c.hx() > 0 && c.hz() > 0)
                ? Math.max(Math.abs(dx) / c.hx(), Math.abs(dz) / c.hz())
                : Math.sqrt(dx * dx + dz * dz) / c.radius();
        float edge = d < 0.82 ? 1f : (float) Math.max(0, 1.0 - (d - 0.82) / 0.18);
        return ramp(age, c.duration()) * edge;
    }

    /**
     * Runs once per client tick after the world update. Leaving a world clears every event and the
     * local state, so nothing carries over into the next world.
     */
    private static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        if (lv == null || mc.player == null) {
            ACTIVE.clear();
            inten = 0f;
            localType = null;
            return;
        }
        long now = lv.getGameTime();
        // Entries are dropped 40 ticks after their nominal end, a margin beyond the point where
        // ramp has already reached zero.
        ACTIVE.values().removeIf(c -> now - c.start() > c.duration() + 40);

        Vec3 at = mc.gameRenderer.getMainCamera().getPosition();
        String best = null;
        float bk = 0f;
        float bp = 0.75f;
        // Tornadoes are excluded because they have their own rendering and debris; among the rest,
        // the strongest local value wins and decides type and power.
        for (Active c : ACTIVE.values()) {
            if ("tornade".equals(c.type())) continue;
            float k2 = local(c, at, now - c.start());
            if (k2 > bk) { bk = k2; best = c.type(); bp = c.power(); }
        }
        // Exponential smoothing: inten closes 8% of the gap each tick, so effects ease in and out
        // instead of snapping when the camera crosses an edge or events overlap.
        inten += (bk - inten) * 0.08f;
        // Power keeps its last value when nothing is nearby, so fading effects keep the intensity
        // they had rather than jumping back to the default.
        if (best != null) localPower += (bp - localPower) * 0.1f;
        // The boat check is throttled to every 10 ticks because it may scan fluid below the
        // player. The rock amplitude then follows aboard at 3% per tick.
        if (now % 10 == 0) aboard = "tempete".equals(localType) && inten > 0.05f && onBoat(mc.player);
        rock += ((aboard ? 1f : 0f) - rock) * 0.03f;
        // The type is kept while inten fades out and is cleared only once it drops under 0.01, so
        // the fog and veil can finish their fade.
        if (best != null) localType = best;
        else if (inten < 0.01f) localType = null;

        // Bruitage local
        RandomSource rnd = lv.random;
        // Sounds fire on 20-tick boundaries above intensity 0.15; non-storm types play only on
        // 60-tick boundaries, a subset of those.
        if (localType != null && inten > 0.15f && now % 20 == 0) {
            if ("tempete".equals(localType))
                lv.playLocalSound(at.x, at.y, at.z, SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.7f * inten, 0.6f, false);
            else if (now % 60 == 0)
                lv.playLocalSound(at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER, 0.35f * inten, 0.55f, false);
        }

        // Sillages de débris au sol (tornade proche)
        for (Active c : ACTIVE.values()) {
            // Tornado axis position comes from Tornade.axis, with index 0 as x and index 1 as z,
            // so the debris follows the same path the render pass draws.
            if (!"tornade".equals(c.type())) continue;
            float age = now - c.start();
            float k = ramp(age, c.duration());
            double[] ax = Tornade.axis(c.seed(), c.center().x, c.center().z, c.radius(), age);
            // Debris is only spawned for tornadoes within 120 blocks horizontally that are at
            // least 5% ramped.
            if (Math.hypot(ax[0] - at.x, ax[1] - at.z) > 120 || k < 0.05f) continue;
            int gy = ground(lv, ax[0], ax[1], c.center().y);
            // The block just under the surface supplies the texture for block-break particles.
            BlockState g = lv.getBlockState(BlockPos.containing(ax[0], gy - 1, ax[1]));
            // Eight particles per tornado per tick, placed on a 2 to 7 block ring. The velocity is
            // the tangent (-sin, cos) so the particles swirl around the axis. Even indices use
            // block debris when the ground is solid; the others, and all of them over air, use
            // smoke.
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = 2.0 + rnd.nextDouble() * 5.0;
                double x = ax[0] + Math.cos(a) * r, z = ax[1] + Math.sin(a) * r;
                double tx = -Math.sin(a), tz = Math.cos(a); // tourbillon
                if (!g.isAir() && i % 2 == 0)
                    lv.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, g), true,
                            x, gy + 0.2, z, tx * 0.6, 0.4 + rnd.nextDouble() * 0.5, tz * 0.6);
                else
                    lv.addParticle(ParticleTypes.LARGE_SMOKE, true, x, gy + 0.5, z, tx * 0.25, 0.15, tz * 0.25);
            }
        }
    }

    /** Le joueur est-il embarqué (sur une embarcation ou un navire) ? */
    private static boolean onBoat(Player p) {
        // Riding a boat or a ship counts directly. Standing on a ship deck counts only when
        // ShipCollisions reports the player near a ship and some fluid lies within six blocks
        // below.
        if (p.getVehicle() instanceof Boat || p.getVehicle() instanceof ShipEntity) return true;
        if (!ShipCollisions.nearShip(p)) return false;
        for (int d = 1; d <= 6; d++) // sur un navire : de l'eau juste dessous
            if (!p.level().getFluidState(p.blockPosition().below(d)).isEmpty()) return true;
        return false;
    }

    /** Secousse caméra : roulis et tangage à bord en tempête. */
    private static void onCamera(ViewportEvent.ComputeCameraAngles e) {
        // Skipped when either the on-board sway or the local intensity is negligible, leaving
        // camera angles untouched.
        if (rock < 0.01f || inten < 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Partial tick is added so the sway stays smooth between ticks.
        double t = mc.level.getGameTime() + (double) e.getPartialTick();
        // Amplitude scales with on-board factor, intensity and power relative to 0.75; at power
        // 1.5 the sway doubles.
        float k = rock * Math.min(1f, inten) * (localPower / 0.75f);
        // Two sines of unrelated frequencies avoid a regular rhythm; the peak roll is 9.7 and the
        // peak pitch 4.3, both times k.
        float roll = (float) (Math.sin(t * 0.055) * 7.5 + Math.sin(t * 0.137 + 1.7) * 2.2);
        float pitch = (float) (Math.sin(t * 0.041 + 0.6) * 3.2 + Math.sin(t * 0.11 + 2.4) * 1.1);
        e.setRoll(e.getRoll() + roll * k);
        e.setPitch(e.getPitch() + pitch * k);
    }

    /**
     * Falls back to the catastrophe's own y when the heightmap reports nothing above the world
     * floor, so effects are not drawn at the bottom of the world.
     */
    private static int ground(ClientLevel lv, double x, double z, double fallback) {
        int y = lv.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        return y <= lv.getMinBuildHeight() + 1 ? (int) fallback : y;
    }

    // Brouillard : forte baisse de portée, couleur teintée par type de catastrophe
    private static void onFog(ViewportEvent.RenderFog e) {
        // Fog is only touched while a local type is active.
        if (localType == null || inten < 0.01f) return;
        // En tempête, la portée dépend de la puissance de l'étape.
        float target = switch (localType) {
            case "sable" -> 12f;
            case "blizzard" -> 15f;
            default -> 46f - 29f * localPower;
        };
        float far = e.getFarPlaneDistance();
        float nt = Math.min(1f, inten);
        // Lerps toward the smaller of current and target, so the view distance can only shrink,
        // never grow past the player's setting.
        e.setFarPlaneDistance(far + (Math.min(far, target) - far) * nt);
        // Brouillard sphérique, commençant derrière la caméra.
        e.setNearPlaneDistance(e.getNearPlaneDistance() * (1f - nt) + (-4f) * nt);
        e.setFogShape(FogShape.SPHERE);
        // Cancelling the event is what makes the game use the modified values.
        e.setCanceled(true);
    }

    /**
     * Blends the vanilla fog colour toward a per-type tint by the clamped intensity.
     */
    private static void onFogColor(ViewportEvent.ComputeFogColor e) {
        if (localType == null || inten < 0.01f) return;
        float r, g, b;
        switch (localType) {
            case "sable" -> { r = 0.78f; g = 0.62f; b = 0.38f; }
            case "blizzard" -> { r = 0.86f; g = 0.90f; b = 0.95f; }
            default -> { r = 0.27f; g = 0.29f; b = 0.32f; }
        }
        float nt = Math.min(1f, inten);
        e.setRed(e.getRed() + (r - e.getRed()) * nt);
        e.setGreen(e.getGreen() + (g - e.getGreen()) * nt);
        e.setBlue(e.getBlue() + (b - e.getBlue()) * nt);
    }

    // Voile teinté sur tout l'écran
    private static void onGui(RenderGuiEvent.Post e) {
        // The veil has a slightly higher threshold than fog so it disappears a little earlier
        // during fade-out.
        if (localType == null || inten < 0.02f) return;
        GuiGraphics g = e.getGuiGraphics();
        int col = switch (localType) {
            case "sable" -> 0xB08040;
            case "blizzard" -> 0xE8F0F8;
            default -> 0x141820;
        };
        float a = switch (localType) {
            // Storm veil alpha grows with power: 0.28 at power 0.75, capped at 0.4 from about
            // power 1.07.
            case "tempete" -> Math.min(0.4f, 0.28f * localPower / 0.75f);
            case "blizzard" -> 0.16f;
            default -> 0.2f;
        };
        // Alpha sits in the top byte of an ARGB colour; at intensity 1 and alpha 0.28, (int) 71.4
        // gives 71.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (int) (Math.min(1f, inten) * a * 255f) << 24 | col);
    }

    /** Hachage entier déterministe vers [0, 1]. */
    private static float hash(int i, int salt) {
        // Mixes the index and salt into a pseudo-random integer, keeps 24 bits and divides by 2^24
        // - 1. The same index always maps to the same value, which keeps each precipitation
        // particle stable from frame to frame.
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777215f;
    }

    /**
     * Maps q into [min, min + size). Java % keeps the sign of the dividend, so negative remainders
     * are shifted up by size. For example, q -3, min 0, size 22 gives 19.
     */
    private static double wrap(double q, double min, double size) {
        double m = (q - min) % size;
        if (m < 0) m += size;
        return min + m;
    }

    /** Direction du vent de la catastrophe la plus proche (dérivée de son seed). */
    private static Vec3 windDir() {
        Minecraft mc = Minecraft.getInstance();
        Active best = null;
        double bd = Double.MAX_VALUE;
        for (Active c : ACTIVE.values()) {
            double d = c.center().distanceToSqr(cam);
            if (d < bd) { bd = d; best = c; }
        }
        if (best == null || mc.level == null) return new Vec3(1, 0, 0);
        // Seed mod 628 over 100 gives a base angle in radians; it then drifts by 0.0008 radians
        // per tick of the event's age.
        double ang = (best.seed() % 628) / 100.0 + (mc.level.getGameTime() - best.start()) * 0.0008;
        return new Vec3(Math.cos(ang), 0, Math.sin(ang));
    }

    /**
     * Exposed storm strength at the camera, scaled so power 0.75 at full intensity reads 1; it is
     * 0 for any other type.
     */
    public static float stormHere() {
        return "tempete".equals(localType) ? inten * localPower / 0.75f : 0f;
    }

    private static void onRender(RenderLevelStageEvent e) {
        // Draws once per frame after the level, and only while some event is known.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        if (lv == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = e.getCamera();
        // Camera position and axes are stored statically for the vertex and billboard helpers; all
        // geometry below is written relative to cam.
        cam = camera.getPosition();
        left = new Vector3f(camera.getLeftVector());
        up = new Vector3f(camera.getUpVector());
        float now = lv.getGameTime() + partial;

        // The model-view stack is replaced with the event's matrix for this frame and restored in
        // finally. The copies of projection and view are passed to the lens effect.
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.set(e.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        Matrix4f proj = new Matrix4f(e.getProjectionMatrix());
        Matrix4f view = new Matrix4f(e.getModelViewMatrix());
        try {
            // Depth test stays on so terrain hides the effects, while depth writes are off so
            // translucent layers do not clip one another. Culling is off so flat quads remain
            // visible from both sides.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // --- Tornades -----------------------------------------------------------------------
            for (Active c : ACTIVE.values()) {
                if (!"tornade".equals(c.type())) continue;
                float age = now - c.start();
                float k = ramp(age, c.duration());
                double[] ax = Tornade.axis(c.seed(), c.center().x, c.center().z, c.radius(), age);
                // Tornadoes barely ramped in, or more than 400 blocks from the camera
                // horizontally, are skipped.
                if (k < 0.02f || Math.hypot(ax[0] - cam.x, ax[1] - cam.z) > 400) continue;
                int gy = ground(lv, ax[0], ax[1], c.center().y);
                Vec3 base = new Vec3(ax[0], gy, ax[1]);

                // halo de la base au sol
                pass(GLOW, b -> plane(b, base.add(0, 0.2, 0), 20f * k, 0.18f, 0.16f, 0.14f, 0.45f * k));
                // entonnoir fumé (nuées tournantes empilées)
                pass(DISK, b -> funnel(b, base, age, k));
                // gros nuages volumiques le long de l'entonnoir et au sommet
                pass(GLOW, b -> clouds(b, base, age, k));
                // cordes de débris et de poussière en spirale ascendante
                pass(STREAK, b -> spirals(b, base, age, k));
                // distorsion (chaleur du vortex)
                ArcanesVfx.lensAt(base.add(0, 21, 0), 13f, 0f, k * 0.8f, 1f, camera, proj, view);
                // The camera position is re-read and the blend function reset before the next
                // tornado's passes, so each starts from the same state after the lens call.
                cam = camera.getPosition();
                RenderSystem.defaultBlendFunc();
            }

            // --- Brouillard local (shader plein écran) ----------------------------------------
            if (localType != null && inten > 0.01f) drawFog(mc);

            // Precipitation appears only when the sky is visible from the block above the camera,
            // so it stops under roofs.
            boolean precipOk = localType != null && inten > 0.02f
                    && lv.canSeeSky(BlockPos.containing(cam.x, cam.y + 1, cam.z));
            if (precipOk) {
                if ("blizzard".equals(localType)) {
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    pass(GLOW, b -> precip(b, now, "blizzard"));
                } else {
                    RenderSystem.defaultBlendFunc();
                    pass(STREAK, b -> precip(b, now, localType));
                }
            }
        } finally {
            // Restores blend, depth writes, culling and the model-view matrix even if a pass
            // throws, so later rendering is unaffected.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Assigned by the shader registration callback; it stays null if compilation failed.
     */
    private static ShaderInstance fog;
    /**
     * Offscreen copy of the scene colour, kept across frames and recreated only when the window
     * size changes.
     */
    private static TextureTarget copy;

    // --- Compat shaderpacks (Iris/Oculus) ----------------------------------------------------
    // Sous un shader pack on n'applique pas l'étape fog.
    private static Method irisInUse;
    private static Object irisApi;
    private static boolean irisLooked;

    /**
     * The reflective lookup runs once, guarded by irisLooked. If the API class is absent, irisApi
     * stays null and the answer is always false. Any failure during the per-call invoke also
     * counts as no pack.
     */
    private static boolean irisPacks() {
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = irisApi.getClass().getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        if (irisApi == null) return false;
        try { return (Boolean) irisInUse.invoke(irisApi); } catch (Throwable t) { return false; }
    }

    // On copie la scène puis le shader applique le brouillard d'après la profondeur.
    private static void drawFog(Minecraft mc) {
        // Skipped without a compiled shader or while a shader pack is active.
        if (fog == null || irisPacks()) return; // pas de shader compilé, ou pack : on s'abstient
        RenderTarget main = mc.getMainRenderTarget();
        // Reallocates the copy when its size no longer matches the main target, freeing the old
        // buffers first.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        }
        // The shader cannot sample the target it writes to, so colour is blitted into copy and the
        // main target is bound again for writing.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height, 0, 0, copy.width, copy.height,
                GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        main.bindWrite(false);

        float r, g, b, nStart, nEnd;
        switch (localType) {
            case "sable" -> { r = 0.76f; g = 0.60f; b = 0.37f; nStart = 1f; nEnd = 15f; }
            case "blizzard" -> { r = 0.86f; g = 0.90f; b = 0.95f; nStart = 1f; nEnd = 18f; }
            default -> {
                r = 0.24f; g = 0.26f; b = 0.29f;
                // The storm end distance follows power like onFog does: at power 0.75, 28 * 24.25
                // / 24.25 gives 28 blocks.
                nStart = 3f; nEnd = 28f * (46f - 29f * localPower) / 24.25f;
            }
        }
        // Sampler 0 is the copied colour and sampler 1 is the main depth texture, from which the
        // shader reconstructs distance.
        RenderSystem.setShader(() -> fog);
        RenderSystem.setShaderTexture(0, copy.getColorTextureId());
        RenderSystem.setShaderTexture(1, main.getDepthTextureId());
        // Tint alpha is the intensity capped at 0.97, so the scene never fully disappears.
        fog.safeGetUniform("FogTint").set(r, g, b, Math.min(0.97f, inten));
        fog.safeGetUniform("FogRange").set(nStart, nEnd);
        // Plans de profondeur (proche, lointain)
        fog.safeGetUniform("Planes").set(0.05f, mc.gameRenderer.getDepthFar());
        // Depth test and blending are off so the full-screen quad overwrites every pixel with the
        // shader's output. Both are re-enabled afterward because the precipitation pass expects
        // them.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        com.mojang.blaze3d.vertex.BufferBuilder bb = com.mojang.blaze3d.vertex.Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        // These corners span clip space from -1 to 1, covering the whole screen with no matrix
        // applied.
        bb.addVertex(-1, -1, 0);
        bb.addVertex(1, -1, 0);
        bb.addVertex(1, 1, 0);
        bb.addVertex(-1, 1, 0);
        var built = bb.build();
        if (built != null) BufferUploader.drawWithShader(built);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
    }

    /**
     * Callback that appends quads to a buffer already begun in POSITION_TEX_COLOR format.
     */
    private interface Drawer { void draw(BufferBuilder b); }

    /**
     * One batched draw per texture. A white shader colour leaves per-vertex colours unchanged, and
     * a drawer that added no vertices yields a null mesh, which is not drawn.
     */
    private static void pass(ResourceLocation texture, Drawer d) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        d.draw(b);
        var mesh = b.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    // --- Primitives -------------------------------------------------------------------------

    private static void vertex(BufferBuilder b, double x, double y, double z,
                               float u, float v, float r, float g, float bl, float a) {
        // Positions are made camera-relative to match the view matrix and keep float precision far
        // from the origin. Alpha is clamped to 0..1.
        b.addVertex((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setUv(u, v).setColor(r, g, bl, Math.max(0, Math.min(1, a)));
    }

    /** Carré horizontal centré en c. */
    private static void plane(BufferBuilder b, Vec3 c, float size, float r, float g, float bl, float a) {
        planeRot(b, c, size, 0, r, g, bl, a);
    }

    private static void planeRot(BufferBuilder b, Vec3 c, float size, float rot,
                                 float r, float g, float bl, float a) {
        // Nearly invisible or empty quads are dropped before any vertices are written.
        if (a <= 0.003f || size <= 0) return;
        double h = size / 2;
        // Corners are (±h, ±h) rotated by rot in the XZ plane around c.
        double cs = Math.cos(rot) * h, sn = Math.sin(rot) * h;
        vertex(b, c.x - cs + sn, c.y, c.z - sn - cs, 0, 1, r, g, bl, a);
        vertex(b, c.x + cs + sn, c.y, c.z + sn - cs, 1, 1, r, g, bl, a);
        vertex(b, c.x + cs - sn, c.y, c.z + sn + cs, 1, 0, r, g, bl, a);
        vertex(b, c.x - cs - sn, c.y, c.z - sn + cs, 0, 0, r, g, bl, a);
    }

    /** Ruban tourné vers la caméra entre deux points (stries). */
    private static void ribbon(BufferBuilder b, Vec3 from, Vec3 to, float w,
                               float r, float g, float bl, float a0, float a1) {
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1e-8) return;
        // The side vector is perpendicular both to the segment and to the line from its midpoint
        // to the camera, so the ribbon faces the viewer. A segment pointing straight at the camera
        // gives a zero cross product and is skipped.
        Vec3 side = dir.cross(cam.subtract(from.add(to).scale(0.5)));
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize().scale(w / 2);
        // Alpha runs from a0 at from to a1 at to, which gives rain streaks a fading tail.
        vertex(b, from.x - side.x, from.y - side.y, from.z - side.z, 0, 0, r, g, bl, a0);
        vertex(b, from.x + side.x, from.y + side.y, from.z + side.z, 1, 0, r, g, bl, a0);
        vertex(b, to.x + side.x, to.y + side.y, to.z + side.z, 1, 1, r, g, bl, a1);
        vertex(b, to.x - side.x, to.y - side.y, to.z - side.z, 0, 1, r, g, bl, a1);
    }

    /** Entonnoir : disques tournants empilés, de plus en plus larges vers le haut. */
    private static void funnel(BufferBuilder b, Vec3 base, float age, float k) {
        // Thirty layers 1.25 blocks apart give a funnel about 36 blocks tall. Layer radius grows
        // by 0.42 per layer, so the top is about 13 blocks plus a small wobble.
        int n = 30;
        for (int j = 0; j < n; j++) {
            double y = j * 1.25;
            double ox = Math.sin(age * 0.05 + j * 0.25) * (0.3 + j * 0.06);
            double oz = Math.cos(age * 0.043 + j * 0.21) * (0.3 + j * 0.05);
            float r = (float) (1.0 + j * 0.42 + 0.3 * Math.sin(age * 0.2 + j));
            float shade = 0.24f + 0.1f * ((float) j / n);
            float a = (0.85f - 0.3f * ((float) j / n)) * k;
            // Size is scaled by k, so the funnel grows and shrinks with the time ramp. Each layer
            // has its own rotation offset to break up the repeating texture.
            planeRot(b, base.add(ox, y, oz), 2f * r * k, -age * 0.5f + j * 0.37f,
                    shade, shade * 0.95f, shade * 0.88f, a);
        }
    }

    /** Grosses nuées volumiques le long de l'entonnoir, plus une couronne au sommet. */
    private static void clouds(BufferBuilder b, Vec3 base, float age, float k) {
        // Sixteen billboards climb 2.3 blocks apart, about 34.5 blocks in all, and each is sized
        // from its radius and the ramp.
        for (int j = 0; j < 16; j++) {
            double y = j * 2.3;
            double r = 2.4 + j * 1.0;
            double sway = 0.3 + j * 0.11;
            double ox = Math.sin(age * 0.05 + j * 0.25 * 1.84) * sway;
            double oz = Math.cos(age * 0.043 + j * 0.39) * (0.3 + j * 0.1);
            float size = (float) (r * 2.4) * k;
            float ca = 0.30f * k;
            bill(b, base.add(ox, y, oz), size, 0.30f, 0.29f, 0.27f, ca);
        }
        // couronne de nuages autour du sommet
        for (int i = 0; i < 7; i++) {
            // Seven billboards evenly spaced on a 12-block circle at height 40 ± 2, slowly turning
            // with age.
            double a = Math.PI * 2 * i / 7 + age * 0.004;
            bill(b, base.add(Math.cos(a) * 12, 40 + Math.sin(i * 1.7) * 2, Math.sin(a) * 12),
                    34 * k, 0.22f, 0.22f, 0.24f, 0.55f * k);
        }
        // nuage central sombre au sommet
        bill(b, base.add(0, 40, 0), 44 * k, 0.18f, 0.18f, 0.20f, 0.6f * k);
    }

    /** Plaquette face caméra (particule/nuage) dans une passe avec texture + couleur par vertex. */
    private static void bill(BufferBuilder b, Vec3 c, float size, float r, float g, float bl, float a) {
        float h = size / 2;
        // Uses the camera left and up vectors captured in onRender, so the quad always faces the
        // viewer.
        Vector3f ax = new Vector3f(left).mul(h);
        Vector3f ay = new Vector3f(up).mul(h);
        vertex(b, c.x - ax.x - ay.x, c.y - ax.y - ay.y, c.z - ax.z - ay.z, 0, 1, r, g, bl, a);
        vertex(b, c.x + ax.x - ay.x, c.y + ax.y - ay.y, c.z + ax.z - ay.z, 1, 1, r, g, bl, a);
        vertex(b, c.x + ax.x + ay.x, c.y + ax.y + ay.y, c.z + ax.z + ay.z, 1, 0, r, g, bl, a);
        vertex(b, c.x - ax.x + ay.x, c.y - ax.y + ay.y, c.z - ax.z + ay.z, 0, 0, r, g, bl, a);
    }

    /** Cordes de débris et de poussière qui s'élèvent en spirale autour de la base. */
    private static void spirals(BufferBuilder b, Vec3 base, float age, float k) {
        // Six strands are offset by 60 degrees. Each has 25 points joined by 24 ribbons, widening
        // and spreading with height as the angle winds backward with age.
        for (int s = 0; s < 6; s++) {
            Vec3 prev = null;
            for (int j = 0; j <= 24; j++) {
                double y = j * 1.5;
                double r = (1.2 + j * 0.55) * k;
                double ang = -age * 0.42 + s * Math.PI / 3 + j * 0.42;
                double sway = 0.3 + j * 0.07;
                double ox = Math.sin(age * 0.05 + j * 0.2) * sway;
                double oz = Math.cos(age * 0.043 + j * 0.2) * (0.3 + j * 0.06);
                Vec3 p = base.add(Math.cos(ang) * r + ox, y, Math.sin(ang) * r + oz);
                // The first point only seeds prev, so every strand starts its ribbons at the
                // second point.
                if (prev != null) ribbon(b, prev, p, 1.0f + j * 0.08f, 0.20f, 0.19f, 0.17f, 0.7f * k, 0.7f * k);
                prev = p;
            }
        }
    }

    // --- Pluie / grésil / sable au plus près ------------------------------------------------

    private static Vec3 cam;
    private static Vector3f left;
    private static Vector3f up;

    /** Précipitations autour de la caméra : densité, longueur et teinte par type d'étape. */
    private static void precip(BufferBuilder b, float t, String type) {
        float k = Math.min(1f, inten);
        // Particles live in a 22 by 16 by 22 box around the camera.
        double sx = 22, sy = 16, sz = 22;
        Vec3 w = windDir();
        int n; Vec3 vel; float len, width; float cr, cg, cb, ca;
        switch (type) {
            case "sable" -> { n = 1500; vel = w.scale(0.9).add(0, -0.08, 0); len = 1.8f;
                width = 0.14f; cr = 0.88f; cg = 0.72f; cb = 0.46f; ca = 0.75f; }
            case "blizzard" -> { n = 1700; vel = w.scale(0.55).add(0, -0.3, 0); len = 0; // flocons
                width = 0.28f; cr = 1f; cg = 1f; cb = 1f; ca = 1f; }
            default -> { // pluie : densité/vent croissent avec la puissance de l'étape
                // Power relative to 0.75, floored at 0.3. At power 0.75, pw is 1, giving 1300
                // drops and horizontal wind 0.25. At power 1.2, pw is 1.6, giving 1950 drops
                // (capped at 1.5 times) and wind 0.25 + 0.45 * 0.6 = 0.52.
                float pw = Math.max(0.3f, localPower / 0.75f);
                n = (int) (1300 * Math.min(1.5f, pw));
                vel = w.scale(0.25 + 0.45 * Math.max(0, pw - 1f)).add(0, -1.3, 0);
                len = 1.8f; width = 0.05f; cr = 0.74f; cg = 0.79f; cb = 0.88f; ca = 0.55f; }
        }
        // Compound assignment narrows the scaled count back to int, so particle count follows
        // intensity.
        n *= k;
        Vec3 dir = vel.normalize();
        for (int i = 0; i < n; i++) {
            // Each index has a fixed hashed offset plus drift along vel over time. Wrapping into
            // the box makes particles leave one side and re-enter on the other, so the field
            // appears to stream endlessly around the camera.
            double qx = hash(i, 1) * sx + vel.x * t;
            double qy = hash(i, 2) * sy + vel.y * t;
            double qz = hash(i, 3) * sz + vel.z * t;
            qx = wrap(qx, cam.x - sx / 2, sx);
            qy = wrap(qy, cam.y - sy / 2, sy);
            qz = wrap(qz, cam.z - sz / 2, sz);
            Vec3 p = new Vec3(qx, qy, qz);
            // Particles fade linearly to nothing at 12 blocks, which hides the box corners where
            // the wrap happens.
            float fade = (float) Math.max(0, 1.0 - p.distanceTo(cam) / 12.0);
            if (fade <= 0) continue;
            // Zero length selects snowflake billboards. Otherwise a streak runs along the motion
            // direction, its tail at 20% of the head alpha.
            if (len > 0) ribbon(b, p, p.add(dir.scale(len)), width, cr, cg, cb, ca * fade * k, ca * fade * k * 0.2f);
            else bill(b, p, width, cr, cg, cb, ca * fade * k);
        }
    }
}
