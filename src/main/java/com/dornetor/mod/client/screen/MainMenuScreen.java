/*
 * Builds the title menu as a fixed-size canvas holding the logo, the button column and a footer
 * line: init() computes the canvas layout, its scale s and its screen offset (tx, ty), and places
 * the widgets in canvas units. render() draws the background scene or panorama plus shading, then
 * captures the canvas drawn under a translate/scale into ImmersivePanels and composites it back,
 * and finally draws the screen-space footer and season overlay. Every mouse event is mapped
 * through map(), which repositions the panels and picks a point, then undoes tx, ty and s, so
 * widgets receive canvas coordinates. removed() closes the panels and the diorama.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.editor.EditorForm;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Carte du menu principal.
 * Tout le contenu vit dans un canvas de hauteur fixe ({@link #colH}) à une échelle ({@link #s})
 * qui la remplit à l'écran, retournée en 3D côté gauche via {@link ImmersivePanels} et recomposée
 * sur le fond du menu (panorama / diorama). Le canvas se contracte si l'écran manque.
 *
 * <p>Modèle vertical :</p>
 * <pre>
 *  logoY               ┌── logo (doré)
 *  panelY = contentY   ├── boutons (Jouer / Options / … / Quitter)
 *                      └── pied « OUVERTURE … »
 * </pre>
 * Le logo garde ses proportions natives (1700×884) : sa hauteur suit la largeur de la colonne.
 */
public class MainMenuScreen extends Screen {

    /** Serveur SMP — surchargeable via -Delvania.server. */
    private static final String SERVER_IP = System.getProperty("elvania.server", "203.0.113.10:25570");
    /** Lien du site du serveur. */
    private static final String SITE = "https://site.example";
    private static final String DISCORD = "https://discord.gg/example";

    /** Logo de la carte (PNG, fond transparent). */
    private static final ResourceLocation LOGO =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/menu_logo_smp.png");
    /**
     * Used only for the aspect ratio of the drawn logo and as the source size passed to blit.
     */
    private static final int LOGO_W = 1700, LOGO_H = 884; // ratio natif du PNG (≈1.92)

    /** Largeur de la carte (espace écriture). Le canvas 3D garde ce ratio UI. */
    private static final int COL_W = 190;
    /** Taille et cadence des boutons. */
    private static final int BTN_W = 140, BTN_H = 24, BTN_GAP = 6, SECTION_GAP = 12;
    /** Pied de carte : « OUVERTURE LE … ». */
    private static final int FOOT_H = 14;

    // Modèle (dérivé) — le seul que la logique de rendu consomme.
    private final ImmersivePanels panels = new ImmersivePanels();
    /**
     * All are in canvas units; panelX and logoY are 0, so the canvas origin is the logo's top-left
     * corner.
     */
    private int panelX, panelY, panelW, panelH;   // panneau des boutons + pied (panelX/panelW servent aussi au logo)
    private int contentY;                          // haut des boutons
    private int btnW, logoY, logoH;
    /**
     * Instance copies of the constants; buttonsH reads these, so changing them here changes both
     * the spacing and the computed panel height.
     */
    private int btnH = BTN_H, btnGap = BTN_GAP, sectionGap = SECTION_GAP; // cadence des boutons
    /**
     * Render draws the canvas at screen (tx, ty) scaled by s, and map() applies the inverse, so
     * both must use the same values.
     */
    private float tx, ty, s = 1f;                  // mapping canvas-3D → écran
    /**
     * Sum of logo height, the 14-unit gap and panel height; it drives the vertical fit in init().
     */
    private int colH;                              // hauteur de carte (espace écriture)
    /**
     * Seconds of animation time advanced by advanceClock and passed to the background and season
     * drawing.
     */
    private float time;
    private long lastNanos = -1;

    /**
     * newSection adds the extra section gap above that button.
     */
    private record ButtonSpec(EditorForm.Btn btn, boolean newSection) {}

    public MainMenuScreen() { super(Component.literal("")); }

    /** Liste des boutons, dans l'ordre. */
    private List<ButtonSpec> buttonSpecs() {
        Minecraft mc = Minecraft.getInstance();
        return List.of(
                new ButtonSpec(EditorForm.Btn.primary("Jouer", () -> connectElvania(this)), false),
                new ButtonSpec(EditorForm.Btn.of("Options", this::openSettings), true),
                new ButtonSpec(EditorForm.Btn.of("Site WYNXUS SMP", () -> openUrl(SITE)), false),
                new ButtonSpec(EditorForm.Btn.of("Discord", () -> openUrl(DISCORD)), false),
                new ButtonSpec(EditorForm.Btn.danger("Quitter le jeu", mc::stop), true));
    }

    @Override
    protected void init() {
        List<ButtonSpec> specs = buttonSpecs();
        // Counts buttons that open a section, each adding sectionGap to the column height.
        int sections = (int) specs.stream().filter(ButtonSpec::newSection).count();

        // Espace écriture + dimension maître du logo (largeur = colonne).
        panelW = COL_W;
        btnW = BTN_W;
        // Example: 190 × 884 / 1700 = 98.8, rounded to 99.
        logoH = Math.round(panelW * (LOGO_H / (float) LOGO_W)); // largeur = colonne

        // ── Modèle vertical : le logo apparaît au-dessus des boutons (séparation claire).
        panelH = buttonsH(specs.size(), sections) + 8 + FOOT_H; // boutons + marge + ligne de pied
        // Example: with five buttons and two sections panelH = 5·24 + 4·6 + 2·12 + 8 + 14 = 190,
        // so colH = 99 + 14 + 190 = 303.
        colH = logoH + 14 + panelH;                         // 14 : écart logo / boutons
        panelX = 0;
        logoY = 0;
        panelY = logoH + 14;
        contentY = panelY;

        // ── Échelle : tient la hauteur, et ne dépasse pas une part de la largeur (côté 3D).
        s = Math.min(height * 0.93f / colH, width * 0.44f / COL_W);
        // Example: on a 854×480 screen s = min(0.93·480/303, 0.44·854/190) = min(1.47, 1.98) =
        // 1.47, tx = max(32, 85.4) = 85.4 and ty centres the 446-pixel-tall card.
        tx = Math.max(32f, width * 0.10f);                  // carte sur la moitié gauche de l'écran
        ty = (height - colH * s) / 2f;

        // Boutons en coordonnées canvas.
        int y = contentY, x = panelX + (panelW - btnW) / 2;
        // Widgets are added in canvas coordinates, which only match the screen because render and
        // the mouse handlers apply the canvas transform.
        for (ButtonSpec spec : specs) {
            if (spec.newSection()) y += sectionGap;
            // Button x is centred in the column: (190 - 140) / 2 = 25.
            addRenderableWidget(new KitGui.Button(x, y, btnW, btnH, spec.btn(), false));
            y += btnH + btnGap;
        }
    }

    /** Hauteur totale des boutons (barre + gaps). */
    private int buttonsH(int n, int sections) { return n * btnH + (n - 1) * btnGap + sections * sectionGap; }

    /** (Re)paramètre et place le panneau 3D de la carte. */
    private void layout3d() {
        // Reassigned on every call, so the panel parameters always match the current tx, ty and s.
        panels.sideFactor = 1.86f;
        panels.yCenter = 0.00f;        // MILIEU
        panels.tiltDeg = 6.5f;
        panels.leftInset = 0.05f;
        // The panel rectangle pads the scaled card by 4 pixels on each side.
        panels.layout(new ImmersivePanels.Rect(tx - 4, ty - 4, COL_W * s + 8, colH * s + 8), null, null);
    }

    /** Souris écran → coordonnées canvas (repère de la carte) via le picking 3D. */
    private double[] map(double mx, double my) {
        // Layout runs first so picking uses the panel placement for the current screen size.
        layout3d();
        double[] v = panels.pick(mx, my, width, height);
        // Undoes the translate(tx, ty) and scale(s) used in render, giving positions in the same
        // units as the widgets.
        return new double[]{ (v[0] - tx) / s, (v[1] - ty) / s };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs once per frame so the background and seasons share one time value.
        advanceClock();

        // 1) Décor : scène du menu si prête, sinon panorama ; puis un dégradé pour la lisibilité.
        if (MenuCarte.ready(SERVER_IP)) MenuCarte.render(g, width, height, time, SERVER_IP);
        else LastPanorama.drawBackground(g, width, height);
        shade(g);

        // 2) On pousse le fond tout de suite, AVANT les panneaux.
        g.flush();

        // 3) Panneaux : on capture la carte rendue en espace canvas, puis on la composite
        //    par-dessus le fond. La souris est retraduite en coordonnées canvas.
        double[] v = map(mouseX, mouseY);
        // Everything drawn between beginCapture and endCapture forms the card that composite then
        // draws over the already flushed background.
        panels.beginCapture();
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(s, s, 1f);
        // Mouse coordinates are floored to ints because widget hover tests take integer positions.
        renderPanel(g, (int) Math.floor(v[0]), (int) Math.floor(v[1]), partialTick);
        // This flush runs before endCapture so the card's batched draws land inside the capture.
        g.flush();
        g.pose().popPose();
        panels.endCapture();
        panels.composite(width, height);

        // 4) Pied d'écran : ligne de statut discrète en bas à droite (joueurs + beta).
        drawFooter(g);

        // 5) Saison au premier plan — au-dessus du pied.
        MenuSeasons.front(g, width, height, time);
    }

    /** Dégradé directionnel : très marqué à gauche derrière la colonne,
     *  qui s'éteint vers la droite pour laisser la scène jouer. Garde les
     *  boutons lisibles sans recouvrir toute la carte. */
    private void shade(GuiGraphics g) {
        // The left 46% of the width is split into 32 vertical bands whose darkness falls off with
        // the square of the distance from the left edge.
        final int bands = 32;
        int w = Math.round(width * 0.46f);
        for (int i = 0; i < bands; i++) {
            float t = 1f - (float) i / bands;            // 1 = contre le bord gauche
            // Example: band 0 has alpha 170, band 16 (t = 0.5) has 170·0.25 = 42.5, rounded to 43.
            int a = Math.round(170 * (t * t));           // fort sur le bord, presque nul vers le centre
            g.fill(w * i / bands, 0, w * (i + 1) / bands, height, (a << 24) | 0x07080C);
        }
        // Bas assombri en plus, pour porter les boutons.
        int fadeTop = Math.round(height * 0.70f);
        // The lower 30% of the screen gets 32 horizontal black bands whose alpha grows as t², up
        // to 120·(31/32)² ≈ 113 at the bottom band.
        for (int i = 0; i < bands; i++) {
            float t = (float) i / bands;
            g.fill(0, fadeTop + (height - fadeTop) * i / bands,
                    width, fadeTop + (height - fadeTop) * (i + 1) / bands,
                    (Math.round(120 * (t * t)) << 24));
        }
    }

    /** Carte en espace canvas : le logo doré, en ratio natif (pas d'étirement) ;
     *  puis les boutons (via l'appel super) puis le pied. */
    private void renderPanel(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Le logo PNG porte de la transparence : on vide d'abord le lot en cours (flush),
        // puis on le dessine en mélange alpha (source-over).
        g.flush();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.blendFuncSeparate(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Draws the whole texture into panelW × logoH, which keeps the native ratio.
        g.blit(LOGO, panelX, logoY, panelW, logoH, 0f, 0f, LOGO_W, LOGO_H, LOGO_W, LOGO_H);
        g.flush();
        // Restores the default blend state so later widget drawing is unaffected.
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        // Draws the added widgets, which already sit in the canvas transform pushed by render.
        super.render(g, mouseX, mouseY, partialTick);

        // ── Pied de carte : « OUVERTURE LE … ».
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Paris"));
        java.time.ZonedDateTime open = java.time.ZonedDateTime.of(2026, 11, 27, 20, 0, 0, 0,
                java.time.ZoneId.of("Europe/Paris"));
        // Three states: before the opening day, on the opening day before the opening time, and
        // afterwards.
        String txt = now.isBefore(open.toLocalDate().atStartOfDay(open.getZone()))
                ? "OUVERTURE LE 27 NOVEMBRE À 20 H"
                : now.isBefore(open) ? "OUVERTURE CE SOIR À 20 H" : "SERVEUR OUVERT";
        Component foot = WynxusStyle.wyn(txt);
        float fs = 0.7f;
        g.pose().pushPose();
        // The text is centred by its scaled width and placed 4 units below the top of the footer
        // strip.
        g.pose().translate(panelX + panelW / 2.0f - font.width(foot) * fs / 2f, panelY + panelH - FOOT_H + 4, 0);
        g.pose().scale(fs, fs, 1f);
        g.drawString(font, foot, 0, 0, 0xFFF5BF7A, false);
        g.pose().popPose();
    }

    /** Pied discret (échelle globale) : joueurs en ligne + version beta. */
    private void drawFooter(GuiGraphics g) {
        float s = 0.7f;
        int n = MenuCarte.online();
        // A negative count drops the player part; 0 and 1 both use the singular word.
        String right = (n >= 0 ? n + (n > 1 ? " joueurs" : " joueur") + " en ligne  ·  " : "") + "WYNXUS SMP  ·  BETA";
        g.pose().pushPose();
        // Right-aligned 6 pixels from the right edge using the text width scaled by 0.7.
        g.pose().translate(width - 6 - font.width(right) * s, height - 10, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, right, 0, 0, 0x99FFFFFF, false);
        g.pose().popPose();
    }

    /** Avance l'horloge des animations du fond (pas plafonné à 0,1 s). */
    private void advanceClock() {
        long now = System.nanoTime();
        // The first call only records a baseline, so time does not jump by the time spent before
        // the menu opened.
        if (lastNanos < 0) { lastNanos = now; return; }
        // A delta capped at 0.1 s means a long stall advances the animations by at most a tenth of
        // a second.
        time += Math.min((now - lastNanos) / 1_000_000_000f, 0.1f);
        lastNanos = now;
    }

    // ── Interaction : on retraduit l'écran en canvas avant de l'envoyer aux éléments.
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Every mouse handler maps screen coordinates into canvas space before delegating, so
        // widget hit tests match where the card is drawn.
        double[] v = map(mx, my); return super.mouseClicked(v[0], v[1], button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        double[] v = map(mx, my); return super.mouseReleased(v[0], v[1], button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        double[] v = map(mx, my); return super.mouseDragged(v[0], v[1], button, dx, dy);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        double[] v = map(mx, my);
        super.mouseMoved(v[0], v[1]);
    }

    /** Libère les ressources des panneaux 3D et du diorama. */
    @Override
    public void removed() {
        // Both the panel resources and the diorama are closed when this screen is removed.
        panels.close();
        MenuDiorama.close();
        super.removed();
    }

    /**
     * Bouton principal « Jouer » : connexion au serveur SMP.
     */
    public static void connectElvania(Screen parent) {
        connectTo(parent, "WYNXUS SMP", SERVER_IP);
    }

    /** Connexion à une adresse arbitraire ; le nom affiché est libre. */
    public static void connectTo(Screen parent, String name, String ip) {
        Minecraft mc = Minecraft.getInstance();
        // Builds ServerData of type OTHER from the given name and address, so nothing has to come
        // from the saved server list.
        ServerData server = new ServerData(name, ip, ServerData.Type.OTHER);
        net.minecraft.client.multiplayer.resolver.ServerAddress addr =
                net.minecraft.client.multiplayer.resolver.ServerAddress.parseString(ip);
        // parent is passed as the screen to return to when the connection is left.
        net.minecraft.client.gui.screens.ConnectScreen.startConnecting(parent, mc, addr, server, false, null);
    }

    private void openSettings() {
        Minecraft mc = Minecraft.getInstance();
        // Fond = scène du menu, avec un voile léger (la scène reste lisible).
        mc.setScreen(new net.minecraft.client.gui.screens.options.OptionsScreen(this, mc.options) {
            // Draws the same menu background, but its time comes from System.nanoTime modulo
            // 100000 s rather than from this screen's clock.
            @Override public void renderBackground(GuiGraphics gg, int mx, int my, float pt) {
                if (MenuCarte.ready(SERVER_IP))
                    MenuCarte.render(gg, width, height, (System.nanoTime() / 1_000_000_000f) % 100000f, SERVER_IP);
                else LastPanorama.drawBackground(gg, width, height);
                gg.fill(0, 0, width, height, 0x88000000); // léger voile : on voit la scène
            }
            // Closes the diorama when the options screen is removed.
            @Override public void removed() { MenuDiorama.close(); super.removed(); }
        });
    }

    private void openUrl(String url) {
        // Tries the AWT desktop browser first; any failure, including an unsupported desktop,
        // falls back to the game platform's URI opener.
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
        } catch (Exception e) {
            net.minecraft.Util.getPlatform().openUri(url);
        }
    }

    /**
     * Left empty because render draws the background itself before the panels.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float delta) { /* géré dans render */ }
    @Override protected void renderBlurredBackground(float delta) { /* pas de flou : on veut le décor net */ }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Escape does not close this screen, and it does not pause the game.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }
}
