package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Joueur À TERRE : reflète l'état reçu du serveur.
 *
 * <ul>
 *   <li>Caméra à la troisième personne ; pose allongée forcée (SWIMMING) côté client ;</li>
 *   <li>Inputs de déplacement annulés côté client ;</li>
 *   <li>HUD : vignette rouge qui s'intensifie au fil des secondes, timer, et maintien de
 *       Shift (20 ticks) pour abandonner ;</li>
 *   <li>l'abandon est envoyé via {@code downed.giveup}.</li>
 * </ul>
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "foxdeathmod")
public final class DownedOverlay {

    private DownedOverlay() {}

    private static final int COL_TITLE = 0xFFE0463C;
    private static final int COL_TIMER = 0xFFFFFFFF;
    private static final int COL_HINT = 0x99FFFFFF;

    /** Ticks maintenus pour confirmer l'abandon (~1 s). */
    private static final int GIVE_UP_HOLD_TICKS = 20;
    /** Durée totale de l'état à terre. */
    private static final int BLEED_OUT_SECONDS = 60;

    /** Profondeur max de la vignette (fraction de l'écran). */
    private static final float VIGNETTE_DEPTH = 0.28F;
    /** Opacité max du rouge, atteinte quand le compteur arrive à zéro. */
    private static final float VIGNETTE_MAX_ALPHA = 0.62F;

    private static boolean active;
    /** Secondes restantes reçues du serveur. */
    private static int seconds;
    /** Ticks consécutifs de maintien Shift (confirmation anti-accident). */
    private static int giveUpHeld;
    private static boolean giveUpSent;
    private static boolean savedHideGui;
    private static CameraType savedCamera;

    /** Lance l'état à terre à partir du paquet serveur. */
    public static void set(JsonObject json) {
        // The counter is updated on every packet, even if the player is already down; a missing
        // field counts as 0.
        seconds = json.has("seconds") ? json.get("seconds").getAsInt() : 0;
        // Returning here keeps the saved UI and camera from being overwritten by the
        // already-forced values on a repeat packet.
        if (active) return; // déjà à terre : seulement le compteur reçu
        active = true;
        giveUpHeld = 0;
        giveUpSent = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            // Cache l'UI vanilla et passe en troisième personne, en mémorisant l'état précédent.
            savedHideGui = mc.options.hideGui;
            mc.options.hideGui = true;
            savedCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    /** Fin de l'état à terre : restaure l'UI, la caméra et la pose. */
    public static void clear() {
        if (!active) return;
        active = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            mc.options.hideGui = savedHideGui;
            // A null saved camera means set() ran before options existed; the camera is then left
            // as it is.
            if (savedCamera != null) mc.options.setCameraType(savedCamera);
        }
        // Removing the forced pose hands the pose back to normal client logic.
        if (mc.player != null) mc.player.setForcedPose(null);
    }

    /** Réinitialisation forcée de l'état à terre. */
    public static void forceReset() {
        clear();
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;

        GuiGraphics g = event.getGuiGraphics();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();

        drawVignette(g, sw, sh);

        int cy = sh / 2 + 20;
        g.drawCenteredString(mc.font, Component.literal("À TERRE"), sw / 2, cy, COL_TITLE);
        g.drawCenteredString(mc.font, Component.literal(seconds + " s"), sw / 2, cy + 14, COL_TIMER);
        g.drawCenteredString(mc.font, Component.literal("Un allié peut te relever"),
                sw / 2, cy + 30, COL_HINT);
        String key = mc.options.keyShift.getTranslatedKeyMessage().getString();
        // While holding, a progress percentage replaces the hint; after sending, the hint shows
        // again.
        if (giveUpHeld > 0 && !giveUpSent) {
            // Jauge de maintien remplie (20 ticks) avant l'envoi de l'abandon.
            int pct = Math.min(100, giveUpHeld * 100 / GIVE_UP_HOLD_TICKS);
            g.drawCenteredString(mc.font, Component.literal("Abandon... " + pct + " %"),
                    sw / 2, cy + 48, COL_TITLE);
        } else {
            g.drawCenteredString(mc.font,
                    Component.literal("Maintiens [" + key + "] pour abandonner"),
                    sw / 2, cy + 48, COL_HINT);
        }
    }

    /** Vignette rouge aux 4 bords : opacité croissante avec le temps écoulé. */
    private static void drawVignette(GuiGraphics g, int sw, int sh) {
        // Seconds are clamped to 0..60 so progress stays in 0..1: 45 s left gives 0.25, so alpha
        // is about 39.
        float progress = 1F - Math.max(0, Math.min(BLEED_OUT_SECONDS, seconds)) / (float) BLEED_OUT_SECONDS;
        int alpha = (int) (progress * VIGNETTE_MAX_ALPHA * 255F);
        // A nearly invisible vignette is skipped entirely, which also covers the first seconds.
        if (alpha <= 2) return;
        int edge = (alpha << 24) | 0xB4141E; // rouge sang
        int clear = 0x00000000 | (0xB4141E & 0x00FFFFFF);
        int dh = Math.max(1, (int) (sh * VIGNETTE_DEPTH));
        int dw = Math.max(1, (int) (sw * VIGNETTE_DEPTH));
        // Bandes haut/bas : du bord opaque vers l'intérieur transparent.
        g.fillGradient(0, 0, sw, dh, edge, clear);
        g.fillGradient(0, sh - dh, sw, sh, clear, edge);
        // Bandes gauche/droite.
        for (int i = 0; i < dw; i++) {
            int a = (int) (alpha * (1F - i / (float) dw));
            if (a <= 2) continue;
            int col = (a << 24) | 0xB4141E;
            g.fill(i, 0, i + 1, sh, col);
            g.fill(sw - i - 1, 0, sw - i, sh, col);
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!active) return;
        Input in = event.getInput();
        in.forwardImpulse = 0F;
        in.leftImpulse = 0F;
        in.jumping = false;
        in.right = false;
        in.left = false;
        in.down = false;
        // Shift is never cleared because holding it is how the player gives up.
        in.up = false; // Shift reste libre (maintien d'abandon)
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Force la pose allongée à chaque tick.
        if (mc.player != null) mc.player.setForcedPose(Pose.SWIMMING);
        // The give-up is sent only once per downed state; set() clears the flag only when a new
        // state starts.
        if (giveUpSent) return;

        // Confirmation au maintien : 20 ticks consécutifs de Shift, sans écran ouvert.
        if (mc.player == null || mc.screen != null) {
            giveUpHeld = 0;
            return;
        }
        if (!mc.options.keyShift.isDown()) {
            giveUpHeld = 0;
            return;
        }
        if (++giveUpHeld >= GIVE_UP_HOLD_TICKS) {
            giveUpSent = true;
            StoryClient.send("downed.giveup");
        }
    }
}
