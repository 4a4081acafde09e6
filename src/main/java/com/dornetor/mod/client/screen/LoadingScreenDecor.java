/*
 * Draws the loading screen: a background, a logo and a progress bar with a step label. The shown
 * percentage comes from currentProgressPercent, which uses real counts of chunks around the player
 * once a world exists and a timed simulation before that. renderBackground and renderProgress both
 * call it every frame, so its idle reset and never-decreasing rule span both. When MenuDiorama
 * reports ready, both the background and the bar switch to the diorama style; otherwise the
 * panorama from LastPanorama and a plain bar are used.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

/**
 * Décor de l'écran de chargement : fond (diorama ou panorama), logo et barre
 * de progression.
 */
public final class LoadingScreenDecor {

    private LoadingScreenDecor() {}

    private static final ResourceLocation[] BACKGROUNDS =
            { ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/background_3.png") };

    /** Durée d'affichage d'un fond avant le suivant. */
    private static final long BACKGROUND_ROTATE_MS = 18_000L;

    /**
     * The starting index is random, but with a single entry it is always 0.
     */
    private static int backgroundIndex = new Random().nextInt(BACKGROUNDS.length);
    private static long lastBackgroundSwitch = 0L;

    private static final int COL_BAR_EDGE = 0xFFF5BF7A;
    private static final int COL_BAR_BG   = 0xFF14191F;
    private static final int BAR_H        = 10;

    /** Fond courant, qui passe au suivant toutes les BACKGROUND_ROTATE_MS. */
    public static ResourceLocation currentBackground() {
        long now = System.currentTimeMillis();
        // lastBackgroundSwitch starts at 0, so the first call always advances once. The modulo
        // wraps the index; with three entries, index 2 goes to 0.
        if (now - lastBackgroundSwitch > BACKGROUND_ROTATE_MS) {
            backgroundIndex = (backgroundIndex + 1) % BACKGROUNDS.length;
            lastBackgroundSwitch = now;
        }
        return BACKGROUNDS[backgroundIndex];
    }

    /** État de la progression simulée. */
    private static final Random RANDOM = new Random();
    private static long startTime    = 0L;
    private static long lastRenderAt = 0L;
    /** Au-delà, le chargement est considéré comme abandonné → on repart de zéro. */
    private static final long IDLE_RESET_MS = 1500L;
    private static final long ASSUMED_DURATION_MS = 4000L;
    /** La barre simulée s'arrête à 92 %. */
    private static final int PROGRESS_CAP_PERCENT = 92;

    /**
     * Progression affichée : la vraie progression des chunks environnants si on
     * est en jeu, sinon une simulation plafonnée à 92%. Elle ne recule pas
     * pendant un même chargement.
     */
    private static int shownPercent = 0;

    private static int currentProgressPercent() {
        long now = System.currentTimeMillis();
        // A gap of more than 1500 ms between calls is treated as a new load, so the timer restarts
        // and the never-decreasing floor drops back to 0.
        if (now - lastRenderAt > IDLE_RESET_MS) {
            startTime = now;
            shownPercent = 0;
        }
        lastRenderAt = now;

        Integer real = realChunkPercent();
        if (real != null) {
            // The real percentage can only raise the shown value, so a chunk disappearing from the
            // count never moves the bar back.
            shownPercent = Math.max(shownPercent, real);
            return shownPercent;
        }

        // Example: 2000 ms after the start, elapsed is 0.5 and the bar shows round(0.5 × 92) = 46.
        // From 4000 ms on it stays at 92 until real counts take over.
        float elapsed = (now - startTime) / (float) ASSUMED_DURATION_MS;
        int simulated = Math.min(PROGRESS_CAP_PERCENT, Math.round(Math.min(1f, elapsed) * PROGRESS_CAP_PERCENT));
        shownPercent = Math.max(shownPercent, simulated);
        return shownPercent;
    }

    /** {chargés, total} autour du joueur, ou {@code null} si on n'est pas dans un monde. */
    private static int[] chunkCounts() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        // Counts a 25-chunk square of radius 2 centred on the player's chunk; for example, 13
        // loaded chunks give round(1300 / 25) = 52 in realChunkPercent.
        int cx = mc.player.chunkPosition().x, cz = mc.player.chunkPosition().z;
        int radius = 2;  // 5×5
        int total = 0, loaded = 0;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                total++;
                if (mc.level.getChunkSource().hasChunk(cx + dx, cz + dz)) loaded++;
            }
        return total == 0 ? null : new int[]{loaded, total};
    }

    /** % réel des chunks chargés autour du joueur, ou {@code null} si pas encore en jeu. */
    private static Integer realChunkPercent() {
        int[] c = chunkCounts();
        if (c == null) return null;
        return Math.min(100, Math.round(c[0] * 100f / c[1]));
    }

    /**
     * Libellé d'avancement de la connexion, d'après la clé de traduction du
     * statut vanilla ; à défaut, l'étape de chargement courante.
     */
    public static String connectStep(Component status) {
        // Only translatable statuses with one of these keys get a label; other keys, literal text
        // and null fall through to the chunk-based step.
        if (status != null && status.getContents() instanceof TranslatableContents tc)
            switch (tc.getKey()) {
                case "connect.connecting"    -> { return "Connexion au serveur"; }
                case "connect.encrypting"    -> { return "Connexion sécurisée"; }
                case "connect.authorizing"   -> { return "Vérification du compte"; }
                case "connect.negotiating"   -> { return "Préparation de la connexion"; }
                case "connect.joining"       -> { return "Entrée dans le monde"; }
                default -> { }
            }
        return currentStep();
    }

    /** Vrai quand le diorama du menu est prêt. */
    public static boolean smp() { return MenuDiorama.ready(); }

    // ---- fond --------------------------------------------------------------

    /**
     * Fond : le diorama quand il est prêt, monté au rythme de la progression ;
     * sinon le panorama assombri.
     */
    private static long builtAt = 0;
    private static float built = 0f;

    public static void renderBackground(GuiGraphics g, int width, int height) {
        if (MenuDiorama.ready()) {
            // La montée du diorama suit la progression affichée, lissée dans le temps.
            long now = System.currentTimeMillis();
            // A pause of more than 1.5 s restarts the rise. The first call always does so as well,
            // because builtAt starts at 0.
            if (now - builtAt > IDLE_RESET_MS) built = 0f; // rendu interrompu → on rejoue la montée
            // dt is capped at 0.1 s so a long frame cannot make the diorama jump. built closes dt
            // × 2.2 of the gap to its target each frame, so at 50 ms per frame it closes 11%. The
            // target never drops below 0.06.
            float dt = builtAt == 0 ? 0f : Math.min(0.1f, (now - builtAt) / 1000f);
            builtAt = now;
            float want = Math.max(0.06f, currentProgressPercent() / 100f);
            built += (want - built) * Math.min(1f, dt * 2.2f);

            MenuDiorama.render(width, height, now / 1000f, 0f, built);
            // Darkens the top and bottom thirds with gradients that fade toward the middle.
            g.fillGradient(0, 0, width, height / 3, 0xB0080A10, 0x00080A10);
            g.fillGradient(0, height * 2 / 3, width, height, 0x00080A10, 0xD0080A10);
            return;
        }
        // Panorama d'entrée, léger voile et dégradé sombre en bas.
        LastPanorama.drawBackground(g, width, height);
        g.fill(0, 0, width, height, 0x40000000);
        g.fillGradient(0, height - 100, width, height, 0x00000000, 0xCC000000);
    }

    // ---- progression -------------------------------------------------------

    private static final ResourceLocation LOGO =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/menu_logo_smp.png");
    private static final int LOGO_W = 1700, LOGO_H = 884;

    public static void renderProgress(GuiGraphics g, int width, int height, String step) {
        Minecraft mc = Minecraft.getInstance();
        int pct = currentProgressPercent();

        if (MenuDiorama.ready()) {
            renderSmp(g, width, height, step, pct);
            return;
        }

        // Barre simple, centrée en bas.
        int barW = width * 40 / 100;
        int x0 = (width - barW) / 2;
        int y1 = height * 88 / 100;
        int y0 = y1 - 10;
        int inset = 2;
        g.fill(x0, y0, x0 + barW, y1, COL_BAR_EDGE);
        g.fill(x0 + inset, y0 + inset, x0 + barW - inset, y1 - inset, COL_BAR_BG);
        int fillW = Math.round((barW - inset * 2) * (pct / 100f));
        if (fillW > 0)
            g.fill(x0 + inset, y0 + inset, x0 + inset + fillW, y1 - inset, COL_BAR_EDGE);
        // Étape et pourcentage sur une ligne centrée au-dessus de la barre.
        String label = (step == null || step.isBlank()) ? pct + "%" : step + "   ·   " + pct + "%";
        g.drawString(mc.font, label, (width - mc.font.width(label)) / 2, y0 - 16, COL_BAR_EDGE, true);
    }

    /** Bord bas de la barre du mode diorama. */
    public static int barBottom(int height) { return height - Math.max(34, height / 9) + 6; }

    private static void renderSmp(GuiGraphics g, int width, int height, String step, int pct) {
        Minecraft mc = Minecraft.getInstance();

        // Logo centré en haut.
        int lw = Math.min(190, Math.round(width * 0.22f));
        int lh = Math.round(lw * (LOGO_H / (float) LOGO_W));
        int lx = (width - lw) / 2;
        int ly = Math.max(6, Math.round(height * 0.03f));
        // Draws are batched, so flushing before and after confines the separate blend function to
        // the logo. That function blends the alpha channel with ONE, ONE_MINUS_SRC_ALPHA.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        g.blit(LOGO, lx, ly, lw, lh, 0, 0, LOGO_W, LOGO_H, LOGO_W, LOGO_H);
        g.flush();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Barre basse.
        int barW = Math.min(320, width * 44 / 100);
        int barH = 6;
        int x0 = (width - barW) / 2;
        int y0 = height - Math.max(34, height / 9);

        // Fond de la barre, coins rognés.
        g.fill(x0 + 1, y0, x0 + barW - 1, y0 + barH, 0xC0101015);
        g.fill(x0, y0 + 1, x0 + barW, y0 + barH - 1, 0xC0101015);

        // Remplissage en dégradé horizontal, de l'orange vers le jaune.
        int fw = Math.round((barW - 2) * (pct / 100f));
        // Draws one pixel column per step, with t going from 0 to 1 across the fill, so the
        // channels run 210→255, 80→175 and 0→5. A fill of one column uses the end colour.
        for (int i = 0; i < fw; i++) {
            float t = fw <= 1 ? 1f : (float) i / (fw - 1);
            int c = 0xFF000000
                    | (Math.round(210 + 45 * t) << 16)
                    | (Math.round(80 + 95 * t) << 8)
                    | Math.round(0 + 5 * t);
            g.fill(x0 + 1 + i, y0 + 1, x0 + 2 + i, y0 + barH - 1, c);
        }

        // Tête de barre : halo doux autour de l'extrémité du remplissage.
        if (fw > 0) {
            // Draws four rectangles around the fill's end, each a pixel wider than the last, with
            // alpha 32, 24, 16 and 8 from innermost to outermost; they overlap, so the centre is
            // the brightest.
            for (int k = 1; k <= 4; k++) {
                int a = (40 - k * 8) << 24;
                g.fill(x0 + 1 + fw - k, y0 - k + 1, x0 + 1 + fw + k, y0 + barH + k - 1, a | 0xFFAF05);
            }
        }

        // Étape en majuscules, réduite, à gauche ; pourcentage à droite, au-dessus de la barre.
        Component label = WynxusStyle.wyn((step != null && !step.isBlank() ? step : "Chargement").toUpperCase(Locale.ROOT));
        String p = pct + " %";
        float ls = 0.85f;
        int labelW = Math.round(mc.font.width(label) * ls);
        g.pose().pushPose();
        g.pose().translate(x0, y0 - 13, 0);
        // The scale applies around the translated origin, so the label keeps its left edge at x0
        // while shrinking to 85%.
        g.pose().scale(ls, ls, 1f);
        g.drawString(mc.font, label, 0, 0, 0xFFF4F1EA, true);
        g.pose().popPose();
        // The percentage is right-aligned to the end of the bar, on the same line as the label.
        g.drawString(mc.font, p, x0 + barW - mc.font.width(p), y0 - 13, 0xFFFFAF05, true);
    }

    /** Libellé d'étape correspondant à l'avancement réel. */
    public static String currentStep() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return "Connexion au serveur";
        int[] c = chunkCounts();
        if (c == null) return "Chargement du monde";
        // Uses the same 25-chunk count as the bar: a full count gives the terrain step, otherwise
        // text such as "13 / 25 chunks".
        if (c[0] >= c[1]) return "Préparation du terrain";
        return "Chargement des environs  " + c[0] + " / " + c[1] + " chunks";
    }
}
