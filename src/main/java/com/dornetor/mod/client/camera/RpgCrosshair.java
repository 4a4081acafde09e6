/*
 * Hooks client render events for the RPG view. After particles it captures the camera basis and
 * projection scale terms. While the player model is drawn it temporarily softens the local
 * player's pitch, and on the GUI pass it draws the vanilla crosshair sprite at the screen centre.
 * The pitch change is a Pre/Post pair: Pre saves the current and previous-tick pitch and writes
 * softened values, and Post restores them, with tilted ensuring only a matching Pre is undone.
 */
package com.dornetor.mod.client.camera;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Vue RPG : viseur central. On rend le sprite de viseur vanilla au centre d'écran,
 * avec un mode de fusion inversant (ONE_MINUS_DST_COLOR) la couleur déjà à l'écran
 * en dessous, donc la croix reste toujours contrastée.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class RpgCrosshair {

    private RpgCrosshair() {}

    private static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("hud/crosshair");

    // Caméra et projection capturées au dernier rendu du monde.
    private static Vec3 camPos = Vec3.ZERO;
    private static Vec3 look = new Vec3(0, 0, 1), up = new Vec3(0, 1, 0), right = new Vec3(1, 0, 0);
    private static float m00 = 1f, m11 = 1f;

    // Position du viseur à l'écran.
    private static double sx = Double.NaN, sy;
    private static long lastFrame;

    @SubscribeEvent
    public static void onLevel(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Camera cam = e.getCamera();
        camPos = cam.getPosition();
        look = new Vec3(cam.getLookVector());
        up = new Vec3(cam.getUpVector());
        // getLeftVector points left, so it is negated to give the right vector.
        right = new Vec3(cam.getLeftVector()).scale(-1.0);
        // m00 and m11 are the horizontal and vertical scale terms of the projection matrix.
        m00 = e.getProjectionMatrix().m00();
        m11 = e.getProjectionMatrix().m11();
    }

    // En vue RPG, on adoucit le pitch du joueur le temps de son rendu, puis on rétablit le vrai pitch.
    private static float savedX, savedXO;
    private static boolean tilted;

    @SubscribeEvent
    public static void onPlayerPre(RenderPlayerEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (e.getEntity() != mc.player) return;
        if (!RpgCameraHandler.active()) return;
        // xRotO is saved and softened too, because the model interpolates between the previous and
        // current pitch.
        savedX = e.getEntity().getXRot(); savedXO = e.getEntity().xRotO;
        e.getEntity().setXRot(soften(savedX)); e.getEntity().xRotO = soften(savedXO);
        tilted = true;
    }

    @SubscribeEvent
    public static void onPlayerPost(RenderPlayerEvent.Post e) {
        if (!tilted) return;
        if (e.getEntity() != Minecraft.getInstance().player) return;
        e.getEntity().setXRot(savedX); e.getEntity().xRotO = savedXO;
        tilted = false;
    }

    /** Donne un peu de l'angle de visée au buste : amplitude réduite, clampée entre -25° et +15°. */
    private static float soften(float pitch) {
        // Scaled to 35% and lowered by 4 degrees: a pitch of 30 gives 6.5, 90 gives 27.5 which is
        // clamped to 15, and -90 gives -35.5 which is clamped to -25.
        return Math.max(-25f, Math.min(15f, pitch * 0.35f - 4f));
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // No crosshair while a screen is open, the GUI is hidden or there is no player.
        if (!RpgCameraHandler.active() || mc.player == null || mc.options.hideGui || mc.screen != null) {
            sx = Double.NaN; // réinitialise la position du viseur
            return;
        }
        GuiGraphics g = e.getGuiGraphics();
        int x = g.guiWidth() / 2;
        int y = g.guiHeight() / 2;

        RenderSystem.enableBlend();
        // Inversion : la croix inverse la couleur déjà à l'écran en dessous.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO
        );
        // A 15x15 sprite offset by 7, so its middle pixel sits on the centre.
        g.blitSprite(CROSSHAIR, x - 7, y - 7, 15, 15);
        // Flushed before the blend state is restored, so the batched sprite is drawn with the
        // inverting blend.
        g.flush();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
