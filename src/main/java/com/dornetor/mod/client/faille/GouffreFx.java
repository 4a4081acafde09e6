/*
 * Draws two rift effects in the level through the mod's "gouffre" shader: a ground rift, seen only
 * in the dimension whose path is "olympe", and a scalable sky rift. Callers set static state
 * through receive, open, sky, skyClose and skyOff. Each frame, onRender reads that state after
 * translucent blocks, keeps the rifts close enough to the camera, and hands each shader pass to
 * draw, either through HoloLate.defer or right away. draw copies the screen, sets uniforms from
 * the projected rift center, and emits a flat plate or a cylinder wall. The ground rift also gets
 * particles and a hum from ambience.
 */
package com.dornetor.mod.client.faille;

import com.dornetor.mod.client.render.HoloLate;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Le Gouffre : une faille au sol (dimension « olympe ») et une faille du ciel,
 * dessinées par le shader « gouffre » du mod, avec particules et son d'ambiance
 * autour de la faille au sol.
 */
public final class GouffreFx {
    /**
     * Plates span -HALF..HALF on local x and z, so 8.4 blocks per side, and these coordinates are
     * also their UVs.
     */
    private static final float HALF = 4.2F;          // demi-côté de la plaque (bl.)
    private static final float SQ_HALF = 2.5F;       // demi-côté du carré transmis au shader en passe 1
    private GouffreFx() {}

    private static final ResourceLocation FLOOR =
            ResourceLocation.withDefaultNamespace("block/diorite"); // sprite du fond
    /**
     * Stays null until the registration callback runs; while it is null, onRender draws nothing.
     */
    private static ShaderInstance shader;
    /**
     * Screen copy reused across frames, created on the first non-3 pass and rebuilt whenever the
     * main target changes size.
     */
    private static TextureTarget copy;

    /**
     * Null means there is no ground rift.
     */
    private static Vec3 center;
    /**
     * Millisecond timestamp that the opening animation counts from; moving it back makes the rift
     * appear already open.
     */
    private static long openedAt;
    /**
     * Time of the last hum, so the sound plays at most once every 4 s.
     */
    private static long lastHum;

    // ---- Gouffre du ciel ----------------------------------------------------
    private static Vec3 skyCenter;
    /**
     * Closing starts when skyClosingAt is nonzero; 0 means the rift is not closing.
     */
    private static long skyOpenedAt;
    private static long skyClosingAt;
    /**
     * Scale applied to the sky rift's pose, also used to turn camera offsets back into local
     * units.
     */
    private static float skyScale = 1f;
    // ---- Faille au sol : 1 bloc de profondeur ---------------------------------
    static final double HOLE_DROP = 1.0;

    /**
     * Must be called once during client setup: the shader is registered on the mod bus, and
     * rendering listens on the game bus.
     */
    public static void registerClient(IEventBus modBus) {
        modBus.addListener(GouffreFx::registerShaders);
        NeoForge.EVENT_BUS.addListener(GouffreFx::onRender);
    }

    /**
     * If building the shader throws, the error is printed and shader stays null, so no rift is
     * ever drawn.
     */
    private static void registerShaders(RegisterShadersEvent e) {
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("foxdeathmod", "gouffre"), DefaultVertexFormat.POSITION_TEX),
                    s -> shader = s);
        } catch (Exception ex) {
            System.out.println("[DorneTorMod/Gouffre] shader : " + ex);
        }
    }

    /** Synchro : {x,y,z} = centre de la faille au sol ; on = false l'efface. */
    public static void receive(JsonObject o, boolean on) {
        if (!on) {
            center = null;
            return;
        }
        Vec3 c = new Vec3(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
        // « open » = rejouer l'animation d'ouverture ; sinon, une faille nouvelle ou
        // déplacée apparaît déjà ouverte (horodatage reculé d'une minute).
        boolean anim = o.has("open") && o.get("open").getAsBoolean();
        // A distance greater than 1.0 squared means the rift moved more than one block; staying at
        // the same spot does not restart the animation.
        if (center == null || anim || center.distanceToSqr(c) > 1.0) {
            // With the timestamp one minute back, since is about 60 s, and smooth(60/2.2) clamps
            // to 1, so the rift shows fully open.
            openedAt = anim ? System.currentTimeMillis() : System.currentTimeMillis() - 60_000;
        }
        center = c;
    }

    /** Ouvre la faille au sol en c, animation depuis zéro. */
    public static void open(Vec3 c) {
        // Unlike receive, this always restarts the animation, even if the center did not change.
        center = c;
        openedAt = System.currentTimeMillis();
    }

    public static void sky(Vec3 c, float scale) {
        skyCenter = c;
        skyScale = scale;
        skyOpenedAt = System.currentTimeMillis();
        // Clearing the closing time lets a closing sky rift reopen from zero.
        skyClosingAt = 0L;
    }

    public static void skyClose() {
        // Only the first call counts, so repeating it does not push the fade back.
        if (skyCenter != null && skyClosingAt == 0L) skyClosingAt = System.currentTimeMillis();
    }

    public static void skyOff() {
        // Removes the sky rift at once, with no fade.
        skyCenter = null;
    }

    private static float smooth(float x) { // smoothstep borné
        x = Mth.clamp(x, 0f, 1f);
        // Cubic 3x²−2x³ on the clamped input; for example, x = 0.5 gives 0.25·2 = 0.5, with flat
        // ends at 0 and 1.
        return x * x * (3f - 2f * x);
    }

    private static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || shader == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = e.getCamera().getPosition();

        // The ground rift is drawn only in "olympe" and within 160 blocks of the camera.
        boolean ground = center != null && mc.level.dimension().location().getPath().equals("olympe")
                && cam.distanceToSqr(center) < 160.0 * 160.0;
        long now = System.currentTimeMillis();
        // The closing fade reaches 0 after 900 ms, so at 1000 ms the sky rift is cleared for good.
        if (skyCenter != null && skyClosingAt > 0 && now - skyClosingAt > 1000) skyCenter = null;
        boolean sky = skyCenter != null && cam.distanceToSqr(skyCenter) < 200.0 * 200.0;
        if (!ground && !sky) return;

        // Modèle-vue du monde pour le shader.
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // The shader and screen() read this model-view, so it is replaced by the event's matrix
        // and popped at the end.
        mv.set(e.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();

        if (ground) {
            Vec3 c = center;
            float since = (now - openedAt) / 1000f;
            // Opening lasts 2.2 s; for example, 1.1 s after opening, open is smooth(0.5) = 0.5.
            float open = smooth(since / 2.2f);
            // Passes 3, 2 (descendue de HOLE_DROP), puis 1 ; différées par HoloLate
            // si possible, sinon dessinées tout de suite.
            PoseStack ph = new PoseStack();
            ph.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
            // Pass 3 (the cylinder) goes first, because it is the only pass that writes depth, so
            // the later plates are tested against it.
            if (!HoloLate.defer(ph, (p, b) -> draw(p, 3, open, since, 1f, false)))
                draw(ph, 3, open, since, 1f, false);
            PoseStack pd = new PoseStack();
            // Lowered by one block, the plate's y of 0.02 lands at -0.98, level with the bottom of
            // the cylinder wall.
            pd.translate(c.x - cam.x, c.y - HOLE_DROP - cam.y, c.z - cam.z);
            if (!HoloLate.defer(pd, (p, b) -> draw(p, 2, open, since, 1f, false)))
                draw(pd, 2, open, since, 1f, false);
            PoseStack ps = new PoseStack();
            ps.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
            if (!HoloLate.defer(ps, (p, b) -> draw(p, 1, open, since, 1f, false)))
                draw(ps, 1, open, since, 1f, false);
        }
        if (sky) {
            Vec3 c = skyCenter;
            float since = (now - skyOpenedAt) / 1000f;
            // Opening takes 1.6 s and is multiplied by a 900 ms closing fade; for example, 450 ms
            // into closing, the factor is 1 - smooth(0.5) = 0.5.
            float open = smooth(since / 1.6f)
                    * (skyClosingAt > 0 ? 1f - smooth((now - skyClosingAt) / 900f) : 1f);
            float sc = skyScale;
            // Tells draw the camera is under the sky rift, which flips the plate's offset and the
            // camera's local height.
            boolean below = cam.y < c.y;
            // Passe 0 : faille du ciel, à l'échelle skyScale.
            PoseStack ps = new PoseStack();
            ps.translate(c.x - cam.x, c.y - cam.y, c.z - cam.z);
            ps.scale(sc, sc, sc);
            if (!HoloLate.defer(ps, (p, b) -> draw(p, 0, open, since, sc, below)))
                draw(ps, 0, open, since, sc, below);
        }

        mv.popMatrix();
        RenderSystem.applyModelViewMatrix();
        // Runs every frame while the ground rift is visible, so the random rates below are per
        // frame.
        if (ground) ambience(mc, center);
    }

    /** Nuages autour de la déchirure, particules END_ROD qui s'élèvent du fond, et
     *  bourdonnement de balise toutes les 4 s au plus si le joueur est à moins de 18 bl. */
    private static void ambience(Minecraft mc, Vec3 c) {
        // Skipped while paused; mc.level was already checked in onRender.
        if (mc.isPaused() || mc.player == null) return;
        net.minecraft.util.RandomSource rnd = mc.level.random;
        if (rnd.nextInt(3) == 0) {
            // A cloud spawns in one frame out of three, on a ring between 2.6 and 4.1 blocks out,
            // drifting inward at 0.06.
            double a = rnd.nextDouble() * Math.PI * 2, rr = 2.6 + rnd.nextDouble() * 1.5;
            mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    c.x + Math.cos(a) * rr, c.y + 0.1, c.z + Math.sin(a) * rr,
                    -Math.cos(a) * 0.06, -0.01, -Math.sin(a) * 0.06);
        }
        // An END_ROD particle spawns in one frame out of five, Gaussian-spread around the center
        // and rising at 0.06.
        if (rnd.nextInt(5) == 0)
            mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    c.x + rnd.nextGaussian() * 0.8, c.y + 0.1, c.z + rnd.nextGaussian() * 0.8,
                    0, 0.06, 0);
        long now = System.currentTimeMillis();
        if (now - lastHum > 4000 && mc.player.distanceToSqr(c) < 18.0 * 18.0) {
            lastHum = now;
            mc.level.playLocalSound(c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT,
                    SoundSource.BLOCKS, 0.7f, 0.42f, false);
        }
    }

    /**
     * Dessine une passe du shader : 0 = ciel, 1 et 2 = plaques horizontales de
     * 2·HALF bl. de côté, 3 = cylindre de 128 bandes verticales. Les passes autres
     * que 3 copient d'abord l'écran dans {@code copy}.
     */
    private static void draw(PoseStack ps, float pass, float open, float since, float scale, boolean below) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        Matrix4f m = ps.last().pose();
        // cc is the local origin in camera-relative coordinates, because the pose already holds
        // the translation to the rift.
        org.joml.Vector3f cc = m.transformPosition(new org.joml.Vector3f(0, 0, 0), new org.joml.Vector3f());
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        Matrix4f view = RenderSystem.getModelViewMatrix();
        float[] s0 = screen(cc, proj, view, main);
        // A point scale units along x, so ppb is pixels per local unit. If either point is behind
        // the camera, ppb falls back to 0.2·height, and the center becomes -99999, far off screen.
        float[] s1 = screen(new org.joml.Vector3f(cc.x + scale, cc.y, cc.z), proj, view, main);
        float cx = s0 != null ? s0[0] : -99999f, cy = s0 != null ? s0[1] : -99999f;
        float ppb = s0 != null && s1 != null ? (float) Math.hypot(s1[0] - s0[0], s1[1] - s0[1])
                : main.height * 0.2f;
        // Bounded between 2 pixels and 1.5 screen heights, so the shader never gets zero or a huge
        // value.
        ppb = Mth.clamp(ppb, 2f, main.height * 1.5f);

        if (pass != 3) { // copie l'écran (sauf passe 3)
            if (copy == null || copy.width != main.width || copy.height != main.height) {
                // Old buffers are freed before a copy of the new size is made.
                if (copy != null) copy.destroyBuffers();
                copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
            }
            // lecture = écran principal, écriture = copie ; bit couleur, filtre nearest
            GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
            GlStateManager._glBindFramebuffer(36009, copy.frameBufferId);
            GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height, 0, 0, copy.width, copy.height,
                    16384, 9728);
            // The blit leaves other framebuffers bound, so the main target is bound again for
            // drawing.
            main.bindWrite(false);
        }

        RenderSystem.setShader(() -> shader);
        // Pass 3 never makes a copy, so texture 0 is only set once another pass has made one.
        if (copy != null) RenderSystem.setShaderTexture(0, copy.getColorTextureId());
        RenderSystem.setShaderTexture(1, TextureAtlas.LOCATION_BLOCKS); // atlas des blocs (sprite FLOOR)
        TextureAtlasSprite fl = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(FLOOR);
        shader.safeGetUniform("ScreenSize").set(main.width, main.height);
        shader.safeGetUniform("RiftCenter").set(cx, cy);
        // position de la caméra en repère local ; |y| si la caméra est dessous
        float camY = -cc.y / scale;
        shader.safeGetUniform("CamLocal").set(-cc.x / scale, below ? Math.abs(camY) : camY, -cc.z / scale);
        shader.safeGetUniform("ColEdge").set(1.0f, 0.86f, 0.50f);
        shader.safeGetUniform("ColNebula").set(0.92f, 0.86f, 0.74f);
        shader.safeGetUniform("ColDeep").set(0.02f, 0.03f, 0.08f);
        // Wrapped at 3600 s so the float keeps sub-second precision.
        shader.safeGetUniform("Time").set((float) ((System.nanoTime() / 1_000_000_000.0) % 3600.0));
        shader.safeGetUniform("Open").set(open);
        shader.safeGetUniform("OpenT").set(since);
        shader.safeGetUniform("Seed").set(3.7f);
        shader.safeGetUniform("PxPerBlock").set(ppb);
        shader.safeGetUniform("Pass").set(pass);
        shader.safeGetUniform("SqHalf").set(pass == 1 ? SQ_HALF : 0f);
        shader.safeGetUniform("Drop").set(1f);
        shader.safeGetUniform("FloorUV").set(fl.getU0(), fl.getV0(), fl.getU1(), fl.getV1());

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(pass == 3); // seule la passe 3 écrit la profondeur
        // Culling is off so the cylinder wall shows from both sides.
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        if (pass == 3) {
            // 128 bandes verticales de rayon 1, de y = 0,02 à y = -0,98 ; U = angle.
            int n = 128;
            float top = 0.02f, bot = -0.98f;
            for (int i = 0; i < n; i++) {
                float a0 = (float) (-Math.PI + Math.PI * 2 * i / n);
                float a1 = (float) (-Math.PI + Math.PI * 2 * (i + 1) / n);
                float c0 = Mth.cos(a0), s0a = Mth.sin(a0), c1 = Mth.cos(a1), s1a = Mth.sin(a1);
                b.addVertex(c0, top, s0a).setUv(a0, 0f);
                b.addVertex(c1, top, s1a).setUv(a1, 0f);
                b.addVertex(c1, bot, s1a).setUv(a1, 1f);
                b.addVertex(c0, bot, s0a).setUv(a0, 1f);
            }
            Matrix4fStack mvs = RenderSystem.getModelViewStack();
            mvs.pushMatrix();
            // The cylinder's vertices are local, so the pose is multiplied into the model-view.
            // The plates instead transform each vertex by m.
            mvs.mul(m);
            RenderSystem.applyModelViewMatrix();
            MeshData mesh = b.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
            mvs.popMatrix();
            RenderSystem.applyModelViewMatrix();
        } else {
            // Plaque horizontale 8,4×8,4 bl.
            float[][] k = {{-HALF, -HALF}, {HALF, -HALF}, {HALF, HALF}, {-HALF, HALF}};
            // Lifted 0.02 above the plane, or put 0.02 below it when the camera is under.
            float y = below ? -0.02f : 0.02f;
            for (float[] q : k) b.addVertex(m, q[0], y, q[1]).setUv(q[0], q[1]);
            MeshData mesh = b.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        }

        // rétablit l'état de rendu par défaut
        RenderSystem.enableCull();
        // Restores the depth mask, culling and blending that other rendering expects.
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /** Monde → écran ; null si derrière la caméra. */
    private static float[] screen(org.joml.Vector3f p, Matrix4f proj, Matrix4f view, RenderTarget main) {
        org.joml.Vector4f v = new org.joml.Vector4f(p.x, p.y, p.z, 1f);
        view.transform(v);
        proj.transform(v);
        // A w at or below 0.05 means the point is behind or almost at the camera plane, and the
        // division would blow up.
        if (v.w <= 0.05f) return null;
        // Maps NDC -1..1 to pixels; for example, NDC x = 0 gives width/2, with y counted from the
        // bottom.
        return new float[]{(v.x / v.w * 0.5f + 0.5f) * main.width,
                (v.y / v.w * 0.5f + 0.5f) * main.height};
    }
}
