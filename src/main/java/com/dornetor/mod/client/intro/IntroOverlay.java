/*
 * Client-side intro effects driven by server JSON messages. onBlack switches a black veil, and
 * onGui derives the veil's alpha each frame from the time elapsed since blackChange. onFog sets a
 * fog distance that the fog, fog-colour and vignette handlers apply while it is positive. While
 * the level-loading screen is open, a veil-off request is parked in pendingOff, and the client
 * tick applies it once that screen closes. Fog also turns Distant Horizons rendering off and later
 * back on through reflection, keeping the player's setting in dhBefore; logout resets all of this
 * state.
 */
package com.dornetor.mod.client.intro;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Pilote le voile et le brouillard de l'intro côté CLIENT.
 *
 * Le voile : écran noir (avec un texte éventuel) qui se ferme rapidement et se
 * retire par un fondu (~1.8 s).
 *
 * Le brouillard : distance réglée par le serveur ; far=-1 pour le rendu normal,
 * sans brouillard.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class IntroOverlay {

    private IntroOverlay() {}

    // ---------- Voile ----------
    private static boolean black;
    /**
     * Time in milliseconds of the last veil switch. Setting it to 0 on logout makes the elapsed
     * time huge, so the computed fade-out alpha is already 0 and nothing is drawn.
     */
    private static long blackChange;
    private static String blackText;

    // ---------- Brouillard (<=0 : inactif, rendu normal) ----------
    private static float fog = -1f;

    /** Fin du voile différée jusqu'à la fermeture du ReceivingLevelScreen. */
    private static boolean pendingOff;

    /**
     * A missing "on" counts as off. A repeated "on" only refreshes the text without restarting the
     * fade timer, and an "off" while already off is ignored. Only a real change stamps the time,
     * which starts the 0.25 s close or the 1.8 s open in onGui.
     */
    public static void onBlack(JsonObject o) {
        boolean on = o.has("on") && o.get("on").getAsBoolean();
        // While the loading screen is shown, "off" is deferred, so the veil stays fully black
        // until the tick handler sees that the screen has closed.
        if (!on && black && Minecraft.getInstance().screen instanceof ReceivingLevelScreen) {
            pendingOff = true; // levé une fois l'écran de chargement fermé
            return;
        }
        // Any new message cancels a deferred off, so an "on" arriving during loading keeps the
        // veil up.
        pendingOff = false;
        if (!on && !black) return;
        if (on && black) {
            if (o.has("text")) blackText = o.get("text").getAsString();
            return;
        }
        black = on;
        blackChange = System.currentTimeMillis();
        blackText = (black && o.has("text")) ? o.get("text").getAsString() : null;
    }

    /**
     * Recouvre l'écran de chargement d'un écran noir contenant le texte du voile.
     * @return true si le voile est actif (l'appelant s'arrête alors).
     */
    public static boolean coverLoading(GuiGraphics g, int w, int h) {
        // Returns false without drawing when the veil is off, letting the caller draw its normal
        // loading screen.
        if (!black) return false;
        g.fill(0, 0, w, h, 0xFF000000);
        if (blackText != null) {
            Font font = Minecraft.getInstance().font;
            g.pose().pushPose();
            // The text is centred by translating to mid-screen, scaling by 1.5, then shifting by
            // half the text width in font units. For example, a 100-unit-wide string starts 50
            // units, or 75 scaled pixels, left of centre.
            g.pose().translate(w / 2f, h / 2f - 6f, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.drawString(font, blackText, -font.width(blackText) / 2, -4, 0xFFE8DCC4, false);
            g.pose().popPose();
        }
        return true;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Checked after every client tick. When the loading screen is gone, the veil is dropped
        // with a fresh timestamp, so the 1.8 s fade-out starts from full black.
        if (pendingOff && !(Minecraft.getInstance().screen instanceof ReceivingLevelScreen)) {
            pendingOff = false;
            black = false;
            blackChange = System.currentTimeMillis();
            blackText = null;
        }
    }

    /** {on,v} : v = distance de brouillard, ou on=false pour rendu normal. */
    public static void onFog(JsonObject o) {
        boolean on = o.has("on") && o.get("on").getAsBoolean();
        // A missing "v" gives 18, "v"=3 is raised to 6, and "on" false gives -1. Every handler
        // treats fog <= 0 as inactive.
        fog = on ? Math.max(6, o.has("v") ? o.get("v").getAsInt() : 18) : -1f;
        // Coupe le rendu Distant Horizons pendant le brouillard, le restaure ensuite.
        distantHorizons(!on);
    }

    /** Déconnexion : l'état de l'intro est remis à zéro. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Returns to the idle state so the next session starts without veil, fog or quest panel,
        // and with Distant Horizons rendering restored.
        black = false;
        blackChange = 0;
        blackText = null;
        pendingOff = false;
        fog = -1f;
        distantHorizons(true); // restitue le rendu DH
        IntroQuestHud.reset();
    }

    // ---------- Distant Horizons ----------
    private static boolean dhOff; // vrai tant que le rendu DH est coupé par l'intro
    private static Object dhBefore; // réglage d'origine du joueur

    /**
     * Pilote le rendu Distant Horizons via son API, par réflexion. La valeur d'origine
     * est sauvegardée au masquage ; à la restitution, la valeur est effacée
     * (clearValue), puis remise par setValue si elle diffère de l'origine.
     */
    private static void distantHorizons(boolean on) {
        // dhOff records only what this class did. Restoring when nothing was cut does nothing, and
        // a second cut cannot overwrite dhBefore with the already forced false.
        if (on == !dhOff) return; // déjà dans cet état
        try {
            // Accès par réflexion : l'API DH peut être absente au runtime.
            ClassLoader cl = IntroOverlay.class.getClassLoader();
            Object cfg = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed", true, cl)
                    .getField("configs").get(null);
            // Returns without touching dhOff, so a later call tries again.
            if (cfg == null) return; // DH pas (encore) chargé
            Object g = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig", true, cl)
                    .getMethod("graphics").invoke(cfg);
            Object v = Class.forName("com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig", true, cl)
                    .getMethod("renderingEnabled").invoke(g);
            Class<?> val = Class.forName("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue", true, cl);
            Object res;
            if (!on) {
                // The player's value is saved before rendering is forced off, so it can be
                // compared on restore.
                dhBefore = val.getMethod("getValue").invoke(v);
                res = val.getMethod("setValue", Object.class).invoke(v, (Object) Boolean.FALSE);
            } else {
                // The value is cleared first, and setValue is called only if the resulting value
                // differs from the saved one.
                res = val.getMethod("clearValue").invoke(v);
                if (dhBefore != null && !dhBefore.equals(val.getMethod("getValue").invoke(v))) {
                    res = val.getMethod("setValue", Object.class).invoke(v, dhBefore);
                }
            }
            LogUtils.getLogger().info("[Intro] Distant Horizons {} (réponse : {}, valeur : {})",
                    on ? "rendu" : "coupé", res, val.getMethod("getValue").invoke(v));
            // Updated only after every reflective call succeeded; after an exception the state is
            // left unchanged, so the next call retries.
            dhOff = !on;
        } catch (Throwable t) {
            LogUtils.getLogger().warn("[Intro] Distant Horizons non piloté : {}", t.toString());
        }
    }

    /** Texture de vignette peinte avant les éléments d'interface. */
    private static final net.minecraft.resources.ResourceLocation VIGNETTE =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");

    /**
     * Vignette maintenue tant que le brouillard est actif, peinte AVANT les éléments
     * d'interface.
     */
    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre e) {
        if (fog <= 0) return;
        GuiGraphics g = e.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Flushes pending GUI draws so they render with the previous blend state before it is
        // changed.
        g.flush();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Assombrit l'écran par multiplication (1 - couleur source) ; la vignette est
        // dessinée deux fois pour renforcer l'effet.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // With ZERO / ONE_MINUS_SRC_COLOR, the destination becomes dest × (1 − src). Scaling the
        // source by 0.95 slightly softens each pass, and two passes give dest × (1 − src)² at a
        // given pixel.
        g.setColor(0.95f, 0.95f, 0.95f, 1f);
        g.blit(VIGNETTE, 0, 0, -90, 0, 0, w, h, w, h);
        g.blit(VIGNETTE, 0, 0, -90, 0, 0, w, h, w, h);
        // Colour, depth and blend state are put back to defaults so the HUD elements drawn
        // afterwards are unaffected.
        g.setColor(1, 1, 1, 1);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGui(RenderGuiEvent.Post e) {
        // Examples: while the veil is on, dt = 125 gives alpha 0.5; after it is off, dt = 900
        // gives 1 − 0.5 = 0.5.
        long dt = System.currentTimeMillis() - blackChange;
        // Fondu calculé depuis le temps écoulé (et non animé image par image).
        float a = black
                ? Math.min(1f, dt / 250f)              // se ferme en 0.25 s
                : Math.max(0f, 1f - dt / 1800f);       // s'ouvre lentement
        if (a <= 0f) return;
        GuiGraphics g = e.getGuiGraphics();
        Minecraft mc = Minecraft.getInstance();
        // Tout au-dessus du reste de l'interface.
        g.pose().pushPose();
        g.pose().translate(0, 0, 900);
        // getGuiScaled* : taille effective de l'écran à l'échelle de l'interface.
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // The alpha fills the top byte of an otherwise black ARGB colour; for example, a = 0.5
        // gives 127 << 24.
        g.fill(0, 0, w, h, ((int) (a * 255)) << 24);

        // Le texte apparaît en fondu après 0,6 s et reste affiché tant que le voile est actif.
        if (blackText != null && black) {
            // Text alpha is 0 until 600 ms, reaches 0.5 at dt = 1050 and is full from 1500 ms.
            float ta = Math.min(1f, Math.max(0f, (dt - 600L) / 900f));
            // Text is skipped until its alpha passes about 5/255.
            if (ta > 0.02f) {
                Font font = mc.font;
                int ta8 = (int) (ta * 255);
                g.pose().pushPose();
                g.pose().translate(w / 2f, h / 2f - 6f, 0);
                g.pose().scale(1.5f, 1.5f, 1f);
                g.drawString(font, blackText, -font.width(blackText) / 2, -4, (ta8 << 24) | 0xE8DCC4, false);
                g.pose().popPose();
            }
        }
        g.pose().popPose();
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog e) {
        if (fog <= 0) return;
        // Cancelling the event is what makes the new near and far distances take effect.
        e.setNearPlaneDistance(2f);
        e.setFarPlaneDistance(fog);
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor e) {
        // Colours are left untouched whenever the fog is inactive.
        if (fog <= 0) return;
        // Brouillard sombre teinté de bleu-nuit.
        e.setRed(0.07f);
        e.setGreen(0.08f);
        e.setBlue(0.10f);
    }
}
