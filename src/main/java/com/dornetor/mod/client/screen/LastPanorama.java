/*
 * Captures a six-face cube panorama of the world around the local player and turns it into the
 * menu background. captureFixed saves the camera, FOV and rotation into static fields, opens an
 * opaque screen and sets face to 0. onFrame then re-aims the player before each frame, onLevel
 * grabs one square face per settled frame and advances face, and onTick aborts the capture once
 * the time limit passes. After the sixth face, finish restores the player's settings, writes the
 * faces to disk and registers them as textures for a PanoramaRenderer. All state is static, and
 * face is also the capture flag: -1 is idle, 0 to 5 is capturing and 6 is waiting for finish.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

public final class LastPanorama {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * SETTLE_FRAMES is the minimum number of frames spent on each face even when every section is
     * ready, and MAX_FRAMES forces the shot anyway. TIMEOUT_MS bounds the whole run; onLevel
     * forces shots from TIMEOUT_MS minus 1500 ms, so the faces normally finish before onTick
     * aborts.
     */
    private static final int SIZE_MAX         = 1024;
    private static final int SETTLE_FRAMES    = 3;
    private static final int MAX_FRAMES       = 30;
    private static final long TIMEOUT_MS      = 8000;

    private static final ResourceLocation PREVIEW =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "panorama/apercu");

    private static int   face = -1;
    private static int   frames;
    /**
     * Holds one image per face, indexed like face, and owns it until finish hands it to a texture
     * or closeShots closes it.
     */
    private static NativeImage[] shots;
    /**
     * Rotation, camera and FOV are saved at capture start and put back by restore; savedFov is -1
     * outside a capture, so the FOV options are written back only once.
     */
    private static float xr, yr;
    private static CameraType cam;
    private static int    savedFov = -1;
    private static double savedFovScale = 1;
    /**
     * t0 is set once per capture, not once per face, so both the fallback in onLevel and the
     * timeout in onTick measure the whole six-face run.
     */
    private static long   t0;
    private static String dimension;

    private LastPanorama() {}

    private static Path dir(Minecraft mc) {
        return mc.gameDirectory.toPath().resolve("dornetor").resolve("panorama");
    }

    /**
     * Appends "_k.png" to PREVIEW's path, the per-face suffix the cube map built from PREVIEW in
     * finish looks up; for example, k=2 gives panorama/apercu_2.png.
     */
    private static ResourceLocation face(int k) {
        return PREVIEW.withPath(PREVIEW.getPath() + "_" + k + ".png");
    }

    /** Lance la capture des six faces autour du joueur. */
    public static boolean captureFixed() {
        Minecraft mc = Minecraft.getInstance();
        // Refuses to start if a capture is already running, if there is no world or player, or if
        // the window is under 64 pixels tall or taller than it is wide, because each face is cut
        // as a centred square whose side comes from the height.
        if (face >= 0) return false;
        Window win = mc.getWindow();
        if (mc.level == null || mc.player == null
                || win.getHeight() < 64 || win.getWidth() < win.getHeight()) return false;

        mc.setScreen(new CaptureScreen());

        LocalPlayer p = mc.player;
        shots    = new NativeImage[6];
        face     = 0;
        frames   = 0;
        t0       = System.currentTimeMillis();
        xr       = p.getXRot();
        yr       = p.getYRot();
        cam      = mc.options.getCameraType();
        dimension = mc.level.dimension().location().toString();

        // A FOV of 90 with the effect scale at 0 makes each square shot cover exactly a quarter
        // turn, matching the 90-degree steps in aim, and stops sprinting or effects from widening
        // it.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        savedFov = mc.options.fov().get();
        savedFovScale = mc.options.fovEffectScale().get();
        mc.options.fovEffectScale().set(0.0);
        mc.options.fov().set(90);
        mc.gameRenderer.setRenderHand(false);
        mc.gameRenderer.setRenderBlockOutline(false);
        aim(p);
        return true;
    }

    public static String folder() { return dir(Minecraft.getInstance()).toString(); }

    /** Vrai pendant une capture. */
    public static boolean capturing() { return face >= 0; }

    /** Oriente le joueur pour la face courante. */
    private static void aim(LocalPlayer p) {
        int k = Math.min(face, 5);
        // Faces 0 to 3 turn the yaw in quarter turns from the saved heading. Faces 4 and 5 keep
        // that heading and pitch to -90 and 90, which in Minecraft look straight up and straight
        // down.
        float yaw   = switch (k) {
            case 1 -> yr + 90f;
            case 2 -> yr + 180f;
            case 3 -> yr - 90f;
            default -> yr;
        };
        float pitch = (k == 4) ? -90f : (k == 5) ? 90f : 0f;
        p.setYRot(yaw);  p.setXRot(pitch);
        // The previous-tick values are overwritten as well, so interpolation between the old and
        // new rotation gives exactly the face angle instead of a blend.
        p.yRotO = yaw;   p.xRotO = pitch;
        p.yHeadRot  = yaw;
        p.yHeadRotO = yaw;
    }

    /** Avant chaque image : maintient la caméra sur la face courante. */
    public static void onFrame(RenderFrameEvent.Pre e) {
        if (face < 0 || face > 5) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) { abort(); return; }
        // Forced back to first person on every frame, so a perspective toggle during the capture
        // cannot move the viewpoint off the eye.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        aim(mc.player);
    }

    /** Après le rendu du monde : prend la face courante une fois les sections prêtes ou le délai écoulé. */
    public static void onLevel(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || face < 0 || face > 5) return;

        Minecraft mc = Minecraft.getInstance();
        frames++;

        boolean ready = mc.levelRenderer.hasRenderedAllSections();
        // Each face waits at least 3 frames. After that it is shot as soon as all sections are
        // rendered, at frame 30, or once 6500 ms have passed since t0. For example, frame 2 never
        // shoots, while frame 10 with sections still pending at 3 s keeps waiting.
        if (frames < SETTLE_FRAMES
                || (!ready && frames < MAX_FRAMES
                && System.currentTimeMillis() - t0 < TIMEOUT_MS - 1500)) return;

        try {
            Window win = mc.getWindow();
            int w = win.getWidth(), h = win.getHeight();

            // Example with a 1920×1080 window: side is min(1080, 1024) = 1024, and s is 1080. The
            // square is taken from x 420, y 0 and scaled down into the 1024 image.
            int side = Math.min(h, SIZE_MAX);
            NativeImage full = Screenshot.takeScreenshot(mc.getMainRenderTarget());
            NativeImage sq = new NativeImage(side, side, false);
            int fw = full.getWidth(), fh = full.getHeight();
            int s = Math.min(fw, fh);
            // Carré central de la capture, mis à l'échelle de la face
            full.resizeSubRectTo((fw - s) / 2, (fh - s) / 2, s, s, sq);
            full.close();
            shots[face] = sq;
        } catch (Throwable t) {
            LOG.warn("Panorama : vue {} ratée", face, t);
            abort();
            return;
        }

        face++;
        // Resetting the frame count gives the next face its own settle period.
        frames = 0;
        // finish is queued with tell rather than run here. Until it runs, face is 6, which every
        // handler's 0–5 range check treats as not capturing.
        if (face == 6) mc.tell(LastPanorama::finish);
    }

    public static void onTick(ClientTickEvent.Post e) {
        if (face < 0 || face > 5) return;
        // Hard limit for the whole capture; past it, the partial faces are discarded and the
        // player's settings are restored.
        if (System.currentTimeMillis() - t0 > TIMEOUT_MS) {
            LOG.warn("Panorama : trop long, abandonné");
            abort();
        }
    }

    /** Déconnexion pendant une capture : on abandonne. */
    public static void onExternalDisconnect() {
        if (face >= 0) abort();
    }

    /* ------------------------------------------------------------------
     *  Fin de capture : restauration et écriture
     * ------------------------------------------------------------------ */

    private static void restore() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p != null) {
            p.setXRot(xr);  p.setYRot(yr);
            p.xRotO = xr;   p.yRotO = yr;
        }
        if (cam != null) mc.options.setCameraType(cam);
        // abort and finish both call restore, and savedFov is reset to -1 after the first write,
        // so the FOV options are restored only once.
        if (savedFov > 0) {
            mc.options.fov().set(savedFov);
            mc.options.fovEffectScale().set(savedFovScale);
            savedFov = -1;
        }
        // The hand and block outline are always re-enabled; their earlier state is not recorded.
        mc.gameRenderer.setRenderHand(true);
        mc.gameRenderer.setRenderBlockOutline(true);
    }

    private static void closeShots() {
        if (shots != null) for (NativeImage f : shots) if (f != null) f.close();
        shots = null;
    }

    /**
     * Restores the settings, frees any faces already taken and marks the capture idle. It then
     * closes the screen only if the capture screen is still the one showing, so a screen opened
     * meanwhile is left alone.
     */
    private static void abort() {
        restore();
        closeShots();
        face = -1;
        closeCaptureScreen();
    }

    private static void closeCaptureScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof CaptureScreen) mc.setScreen(null);
    }

    private static void finish() {
        Minecraft mc = Minecraft.getInstance();
        restore();

        // shots is detached and face is reset before any output, so capturing() is already false
        // while the files are written.
        NativeImage[] faces = shots;
        shots    = null;
        face     = -1;
        closeCaptureScreen();
        // faces[5] is the last shot taken, so if it is present all six are filled.
        if (faces == null || faces[5] == null) return;

        if (allBlack(faces)) {
            LOG.warn("Panorama tout noir, ignoré");
            for (NativeImage f : faces) f.close();
            return;
        }

        try {
            Path d = dir(mc);
            Files.createDirectories(d);
            for (int k = 0; k < 6; k++)
                faces[k].writeToFile(d.resolve("quartier_" + k + ".png"));
            Files.writeString(d.resolve("quartier.json"),
                    "{\"time\":" + System.currentTimeMillis()
                            + ",\"dimension\":\"" + dimension + "\"}",
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOG.warn("Panorama non enregistré", ex);
        }

        // The textures are registered even when writing to disk failed. Each DynamicTexture takes
        // over its image, which is why the faces are not closed here.
        for (int k = 0; k < 6; k++) {
            DynamicTexture t = new DynamicTexture(faces[k]);
            t.setFilter(true, false);
            mc.getTextureManager().register(face(k), t);
        }
        // Replaces the renderer and marks the resource lookup as done, so drawBackground shows the
        // fresh capture instead of searching the resources.
        fixed = new PanoramaRenderer(new CubeMap(PREVIEW));
        fixedTried = true;
        LOG.info("Panorama du quartier pris en {} ms ({} px)",
                System.currentTimeMillis() - t0, faces[0].getWidth());
    }

    /** Vrai si les 4 faces latérales sont du noir : on n'enregistre pas ça. */
    private static boolean allBlack(NativeImage[] faces) {
        for (int k = 0; k < 4; k++) {            // seules les faces latérales comptent
            NativeImage f = faces[k];
            // Samples about 32 points per row and column; for example, a 1024 face is read every
            // 32 pixels, 32×32 points. A single point with any of its three low bytes above 6
            // means the set is not black.
            int step = Math.max(1, f.getWidth() / 32);
            for (int y = 0; y < f.getHeight(); y += step)
                for (int x = 0; x < f.getWidth(); x += step) {
                    int c = f.getPixelRGBA(x, y);
                    if ((c & 0xFF) > 6 || ((c >> 8) & 0xFF) > 6 || ((c >> 16) & 0xFF) > 6)
                        return false;
                }
        }
        return true;
    }

    private static final ResourceLocation FIXED =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/panorama/quartier");
    private static PanoramaRenderer fixed;
    private static boolean fixedTried;

    /** Panorama fixe du quartier s'il existe dans les ressources, sinon null. */
    private static PanoramaRenderer fixedRenderer() {
        // The lookup runs once. The presence of "_0.png" alone is taken to stand for the whole
        // cube map, and a null result is cached too.
        if (!fixedTried) {
            fixedTried = true;
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            if (rm.getResource(FIXED.withPath(FIXED.getPath() + "_0.png")).isPresent())
                fixed = new PanoramaRenderer(new CubeMap(FIXED));
        }
        return fixed;
    }

    /** Fond de panorama : capture fixe si elle existe, photo scénique sinon. */
    public static void drawBackground(GuiGraphics g, int width, int height) {
        PanoramaRenderer f = fixedRenderer();
        // Without a cube map, the rotating loading image is stretched over the full area.
        if (f != null) f.render(g, width, height, 1f, 1f);
        else g.blit(LoadingScreenDecor.currentBackground(), 0, 0, 0f, 0f, width, height, width, height);
    }

    /** Écran opaque affiché pendant la capture. */
    private static final class CaptureScreen extends Screen {
        CaptureScreen() { super(Component.literal("Panorama")); }

        @Override
        public void render(GuiGraphics g, int mx, int my, float delta) {
            // The opaque fill hides the turning camera from the player. Shots are taken at the
            // AFTER_LEVEL stage, before screens draw, so the fill does not appear in them.
            g.fill(0, 0, width, height, 0xFF0E0F10);
            g.drawCenteredString(font, "Photo du panorama…", width / 2, height / 2 - 4, 0xFFF5BF7A);
        }

        @Override public void renderBackground(GuiGraphics g, int mx, int my, float d) {}
        @Override protected void renderBlurredBackground(float delta) {}
        /**
         * Esc cannot close the screen in the middle of a capture, and not pausing keeps a
         * single-player world running while the faces are shot.
         */
        @Override public boolean shouldCloseOnEsc() { return false; }
        @Override public boolean isPauseScreen()    { return false; }
    }
}
