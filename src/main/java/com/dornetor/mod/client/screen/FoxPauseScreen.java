/*
 * Replaces the vanilla pause screen with a custom menu of buttons. In game, it also shows a
 * clickable settings panel on the right, turns the camera to a front third-person view with the
 * HUD hidden, and draws both panels into ImmersivePanels, which captures and composites them. init
 * sizes and places everything, and render draws it. Every mouse event is first mapped through
 * panels.pick into panel coordinates before hit-testing. The settings rows store their positions
 * while rendering, and settingsClick reads them back, so a click only lands after at least one
 * frame has been drawn. Camera state saved in enterFrontView is restored in removed.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.ElvaniaSettings;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.net.ClientSend;
import com.dornetor.mod.client.reglages.ReglagesScreen;
import com.dornetor.mod.client.render.Feuillage;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.dornetor.mod.network.BecomeShopPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Menu ECHAP remplacant la pause vanilla ; en partie, un panneau de reglages
 * s'ajoute a cote du menu.
 */
public class FoxPauseScreen extends Screen {

    private static final int BTN_W = 190;
    private static final int BTN_H = 20;
    private static final int BTN_GAP = 4;
    private static final int SECTION_GAP = 10;
    private static final int FOOT_H = 16;

    /**
     * newSection adds sectionGap above this button; renderPanel draws a separator in that gap.
     */
    private record ButtonSpec(EditorForm.Btn btn, boolean newSection) {}

    /**
     * btnH, btnGap and sectionGap start at the full-size constants, but init's compaction loop
     * overwrites them.
     */
    private int panelX, panelY, panelW, panelH, contentY, btnW, btnH = BTN_H, btnGap = BTN_GAP, sectionGap = SECTION_GAP;
    /**
     * Replaced in init by 0.20 or 0.24 depending on screen height.
     */
    private float scale = 0.22f;

    public FoxPauseScreen() {
        super(Component.literal("Menu"));
    }

    /** Remplace l'ecran de pause vanilla par ce menu. */
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only a vanilla pause screen is swapped; any other screen opening passes through
        // untouched.
        if (event.getNewScreen() instanceof PauseScreen && !(event.getNewScreen() instanceof FoxPauseScreen)) {
            event.setNewScreen(new FoxPauseScreen());
        }
    }

    /**
     * Rebuilt on every call, including each frame from renderPanel, which only walks the
     * newSection flags. List order is both the button order and the separator order.
     */
    private List<ButtonSpec> buttonSpecs() {
        Minecraft mc = Minecraft.getInstance();
        return List.of(
                new ButtonSpec(EditorForm.Btn.primary("Reprendre", () -> mc.setScreen(null)), false),
                new ButtonSpec(EditorForm.Btn.of("Amis & équipe", () -> runCommand("equipe")), false),
                new ButtonSpec(EditorForm.Btn.of("Se transformer en boutique", this::becomeShop), true),
                new ButtonSpec(EditorForm.Btn.of("Options", () -> mc.setScreen(new OptionsScreen(this, mc.options))), false),
                new ButtonSpec(EditorForm.Btn.of("Réglages WYNXUS",
                        () -> mc.setScreen(new ReglagesScreen(false))), false),
                new ButtonSpec(EditorForm.Btn.of("Commandes", () -> mc.setScreen(new ControlsScreen(this, mc.options))), false),
                new ButtonSpec(EditorForm.Btn.of("Statistiques",
                        () -> mc.setScreen(new StatsScreen(this, mc.player.getStats()))), false),
                new ButtonSpec(EditorForm.Btn.danger("Déconnexion", this::disconnect), true),
                new ButtonSpec(EditorForm.Btn.danger("Quitter le jeu", mc::stop), false));
    }

    private void becomeShop() {
        // When toServer returns true, the method stops here and the menu stays open. Otherwise the
        // menu closes and a red chat line is shown.
        if (ClientSend.toServer(new BecomeShopPacket())) return;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        if (mc.player != null) mc.player.displayClientMessage(
                Component
                    .literal("Les boutiques ne sont pas encore actives sur ce serveur.")
                    .withStyle(ChatFormatting.RED), false);
    }

    private static void runCommand(String command) {
        Minecraft mc = Minecraft.getInstance();
        // The screen closes first. The command is then sent without a leading slash, and only when
        // a player exists.
        mc.setScreen(null);
        if (mc.player != null) mc.player.connection.sendCommand(command);
    }

    private void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        // Libere le monde avant de quitter.
        if (mc.level != null) mc.level.disconnect();
        // The level is disconnected before the client, and the main menu is opened last so it
        // replaces whatever screen the disconnect leaves.
        mc.disconnect();
        mc.setScreen(new MainMenuScreen());
    }

    /** Vrai en partie (pas sur le menu titre). */
    private boolean inGame() {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().level != null;
    }

    /** Camera face joueur, HUD masque ; restaure a la fermeture. */
    private CameraType savedCamera;
    private boolean savedHideGui;
    private float savedPitch;
    private void enterFrontView() {
        Minecraft mc = Minecraft.getInstance();
        // init runs again on every resize, so this guard keeps the first saved camera, HUD and
        // pitch instead of saving the already-changed front view.
        if (!inGame() || savedCamera != null) return;
        savedCamera = mc.options.getCameraType();
        savedHideGui = mc.options.hideGui;
        savedPitch = mc.player.getXRot();
        mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        mc.options.hideGui = true;
        mc.player.setXRot(0f);       // visage face camera
        // The previous-tick pitch is set too, so interpolation does not blend from the old angle
        // for one frame.
        mc.player.xRotO = 0f;
    }
    /** Panneaux immersifs utilises en partie. */
    private final ImmersivePanels panels = new ImmersivePanels();
    private int setX;

    private void layout3d() {
        panels.sideFactor = 1.85f;
        panels.yCenter = 0f;
        // The multiplier is zero, so dome is always 2. Both rects grow 3 px on the left, right and
        // bottom and dome px on top; for example, panelW 200 gives a rect 206 wide.
        float dome = 0f * scale + 2f;
        panels.layout(
                new ImmersivePanels
                        .Rect(panelX - 3, panelY - dome, panelW + 6, panelH + dome + 3),
                new ImmersivePanels
                        .Rect(setX - 3, panelY - dome, panelW + 6, panelH + dome + 3),
                null);
    }

    /** Ramene une position souris ecran dans le repere des panneaux. */
    private double[] map(double mx, double my) {
        if (!inGame()) return new double[]{mx, my};
        layout3d();
        // The layout is refreshed before picking so the mapping follows the current panel sizes.
        return panels.pick(mx, my, width, height);
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        // Restores only if enterFrontView saved state. Clearing savedCamera lets a later init save
        // again.
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            mc.options.hideGui = savedHideGui;
            if (mc.player != null) { mc.player.setXRot(savedPitch); mc.player.xRotO = savedPitch; }
            savedCamera = null;
        }
        panels.close();
        HoloPauseMenu.close();
        super.removed();
    }

    /**
     * Starts far off screen so the foliage row cannot match a click before the first
     * renderSettings call sets it.
     */
    private int feuilY = -1000;

    private int margin() { return KitGui.inset(scale) + 4; }

    private static final String[] ZOOMS = {"Proche", "Normal", "Large", "Très large"};

    /**
     * Same 16 px tall box that row highlights: from cy-3 to cy+13, widened 4 px beyond the margins
     * on each side.
     */
    private boolean rowHover(int mx, int my, int cy) {
        int m = margin();
        return mx >= setX + m - 4 && mx < setX + panelW - m + 4 && my >= cy - 3 && my < cy + 13;
    }

    /** Panneau REGLAGES joueur, cliquable. */
    private void renderSettings(GuiGraphics g, int mx, int my) {
        int x = setX, y = panelY, w = panelW, h = panelH;
        int m = margin();
        KitGui.panel(g, font, x, y, w, h, scale, "RÉGLAGES", null);
        ElvaniaSettings.Data st = ElvaniaSettings.get();
        int gold = 0xFFE2B062, cream = 0xFFF3E6CF;
        // Every y below is relative to contentY, which init computes, so the right panel lines up
        // with the menu panel.
        int cy = contentY + 10;
        // SON
        WynxusStyle.label(g, font, "SON", x + m, cy - 10);
        g.drawString(font, "Musique", x + m, cy, cream, false);
        // For example, ambientMusic 0.375 rounds to "38 %".
        String pct = Math.round(st.ambientMusic * 100) + " %";
        g.drawString(font, pct, x + w - m - font.width(pct), cy, gold, false);
        // The slider bounds are stored so settingsClick can hit-test and convert clicks into a
        // volume.
        musicBarX0 = x + m; musicBarX1 = x + w - m; musicBarY = cy + 13;
        WynxusStyle.slider(g, musicBarX0, musicBarX1, musicBarY, st.ambientMusic);
        cy += 26;
        WynxusStyle.separator(g, x + m, cy, w - 2 * m); cy += 14;
        // AFFICHAGE
        WynxusStyle.label(g, font, "AFFICHAGE", x + m, cy - 8); cy += 6;
        // Each row's y is recorded just before it is drawn; settingsClick toggles by these values.
        partyY = cy;
        row(g, mx, my, cy, "Équipe", st.partyHud ? "Affichée" : "Masquée", st.partyHud); cy += 18;
        lookY = cy;
        row(g, mx, my, cy, "Bloc visé", st.lookInfo ? "Affiché" : "Masqué", st.lookInfo); cy += 18;
        zoomY = cy;
        // Clamped to 0..3 so ZOOMS cannot be indexed out of range; the chip reads as on for Large
        // and Very large.
        int zl = Math.max(0, Math.min(3, st.minimapZoom));
        row(g, mx, my, cy, "Minicarte", ZOOMS[zl], zl >= 2); cy += 18;
        trackY = cy;
        row(g, mx, my, cy, "Suivi précis (site)", st.preciseTracking ? "Activé" : "Désactivé", st.preciseTracking);
        cy += 22;
        WynxusStyle.separator(g, x + m, cy, w - 2 * m); cy += 14;
        // GRAPHISMES
        WynxusStyle.label(g, font, "GRAPHISMES", x + m, cy - 8); cy += 6;
        feuilY = cy;
        row(g, mx, my, cy, "Feuillage touffu", st.feuillage ? "Activé" : "Désactivé", st.feuillage);
    }
    private int partyY, lookY, zoomY, trackY;

    /** Ligne de reglage : libelle + puce de valeur, surlignee au survol. */
    private void row(GuiGraphics g, int mx, int my, int cy, String label, String chip, boolean on) {
        int m = margin();
        if (rowHover(mx, my, cy))
            g.fill(setX + m - 4, cy - 3, setX + panelW - m + 4, cy + 13, 0x22E88A1E);
        g.drawString(font, label, setX + m, cy + 1, 0xFFF3E6CF, false);
        WynxusStyle.chip(g, font, chip, setX + panelW - m, cy + 1, on);
    }

    /** Regle la musique ou bascule la ligne cliquee ; true si un reglage a ete touche. */
    private boolean settingsClick(double mx, double my, boolean press) {
        if (!inGame()) return false;
        ElvaniaSettings.Data st = ElvaniaSettings.get();
        // Once a drag has started, every update moves the volume even when the pointer leaves the
        // bar's hit box.
        if (dragMusic || (press && mx >= musicBarX0 - 4 && mx <= musicBarX1 + 4
                && my >= musicBarY - 6 && my <= musicBarY + 9)) {
            dragMusic = true;
            // Linear position along the bar, clamped to 0..1. With x0 10, x1 110 and mx 60 this
            // gives 0.5. Math.max(1, …) avoids dividing by zero on a zero-width bar.
            st.ambientMusic = (float) Math.max(0, Math.min(1,
                    (mx - musicBarX0) / (double) Math.max(1, musicBarX1 - musicBarX0)));
            // Nothing is saved during the drag; mouseReleased saves once.
            return true;   // sauve au relachement
        }
        // A drag update that did not hit the slider never toggles rows.
        if (!press) return false;
        int ix = (int) mx, iy = (int) my;
        if (rowHover(ix, iy, partyY)) st.partyHud = !st.partyHud;
        else if (rowHover(ix, iy, lookY)) st.lookInfo = !st.lookInfo;
        else if (rowHover(ix, iy, zoomY)) st.minimapZoom = (Math.max(0, Math.min(3, st.minimapZoom)) + 1) % 4;
        else if (rowHover(ix, iy, trackY)) st.preciseTracking = !st.preciseTracking;
        else if (rowHover(ix, iy, feuilY)) { st.feuillage = !st.feuillage; Feuillage.refresh(); }
        else return false;
        // Reached only when a row was toggled; the settings are saved and a click sound plays.
        ElvaniaSettings.save();
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK, 1.0f));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        double[] v = map(mx, my);
        // Left clicks go to the settings panel first; anything unhandled reaches the buttons with
        // mapped coordinates.
        if (button == 0 && settingsClick(v[0], v[1], true)) return true;
        return super.mouseClicked(v[0], v[1], button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        double[] v = map(mx, my);
        // While dragging the slider, drag events never reach the widgets.
        if (dragMusic) { settingsClick(v[0], v[1], false); return true; }   // glisser = régler
        return super.mouseDragged(v[0], v[1], button, dx, dy);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        double[] v = map(mx, my);
        super.mouseMoved(v[0], v[1]);
    }

    private boolean dragMusic;
    private int musicBarX0, musicBarX1, musicBarY;

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing ends a slider drag and saves; that release is not forwarded to widgets.
        if (dragMusic) { dragMusic = false; ElvaniaSettings.save(); return true; }
        double[] v = map(mx, my);
        return super.mouseReleased(v[0], v[1], button);
    }

    @Override
    protected void init() {
        enterFrontView();    // camera face joueur
        List<ButtonSpec> specs = buttonSpecs();
        // Counts buttons that start a section (two in the current list), each adding one
        // sectionGap.
        int sections = (int) specs.stream().filter(ButtonSpec::newSection).count();
        scale = height < 300 ? 0.20f : 0.24f;
        int header = KitGui.headerH(scale), inset = KitGui.inset(scale);
        // Compacte jusqu'a tenir dans l'ecran (sinon les derniers boutons
        // depassent sous le footer).
        int[][] sizes = {{20, 4, 10}, {15, 2, 5}, {13, 1, 3}};
        for (int[] sz : sizes) {
            btnH = sz[0]; btnGap = sz[1]; sectionGap = sz[2];
            if (header + 8 + buttonsH(specs.size(), sections) + 6 + FOOT_H + inset <= height - 14) break;
        }
        // Uses whichever size the loop settled on.
        panelH = header + 8 + buttonsH(specs.size(), sections) + 6 + FOOT_H + inset;
        // En partie : menu a gauche, reglages a droite.
        int full = BTN_W + 2 * KitGui.inset(scale) + 12;
        // In game, each panel is capped at (width-110)/2 so the two panels sit side by side with
        // room between them.
        panelW = inGame() ? Math.min(full, (width - 110) / 2) : full;
        btnW = panelW - 2 * KitGui.inset(scale) - 10;
        panelX = inGame() ? 5 : (width - panelW) / 2;
        // The settings panel is right-aligned 5 px from the edge and shares the menu's width.
        setX = width - 5 - panelW;
        // Centred a little low, but never above y 8.
        panelY = Math.max(8, (height - panelH) / 2 + 2);
        contentY = panelY + header + 8;

        int y = contentY, x = panelX + (panelW - btnW) / 2;
        // This y progression must match renderPanel's loop, or the separators will drift off the
        // gaps.
        for (ButtonSpec spec : specs) {
            if (spec.newSection()) y += sectionGap;
            addRenderableWidget(new KitGui.Button(x, y, btnW, btnH, spec.btn(), false));
            y += btnH + btnGap;
        }
    }

    private int buttonsH(int n, int sections) {
        // Gaps sit only between buttons; for example, 9 buttons, height 20, gap 4 and 2 sections
        // of 10 give 180 + 32 + 20 = 232.
        return n * btnH + (n - 1) * btnGap + sections * sectionGap;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning true lets the game pause while the menu is open in single player.
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        backdrop(g);
        if (!inGame()) { renderPanel(g, mouseX, mouseY, partialTick); return; }
        // En partie : les deux panneaux sont captures puis composes en immersif.
        layout3d();
        // The same mapping as the mouse events, so hover highlights match what clicks will hit.
        double[] v = panels.pick(mouseX, mouseY, width, height);
        // Flushes first so earlier drawing, such as the backdrop, is not captured into the panels.
        g.flush();
        panels.beginCapture();
        renderPanel(g, (int) v[0], (int) v[1], partialTick);
        renderSettings(g, (int) v[0], (int) v[1]);
        // Flushes again so all panel drawing reaches the capture before it ends.
        g.flush();
        panels.endCapture();
        panels.composite(width, height);
    }

    /** Le panneau MENU, ses separateurs, ses boutons et le pied de page. */
    private void renderPanel(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        KitGui.panel(g, font, panelX, panelY, panelW, panelH, scale, "MENU", "WYNXUS SMP");
        int m = margin();
        // Separateurs de sections.
        int y = contentY;
        for (ButtonSpec spec : buttonSpecs()) {
            if (spec.newSection()) {
                // Centred in the gap that init left above the button, shifted up by half a button
                // gap.
                WynxusStyle.separator(g, panelX + m + 6, y + sectionGap / 2 - btnGap / 2, panelW - 2 * m - 12);
                y += sectionGap;
            }
            y += btnH + btnGap;
        }

        // Draws the buttons added in init.
        super.render(g, mouseX, mouseY, partialTick);

        Minecraft mc = Minecraft.getInstance();
        int footY = panelY + panelH - KitGui.inset(scale) - FOOT_H + 4;
        WynxusStyle.separator(g, panelX + m, footY - 3, panelW - 2 * m);
        // The call at the origin with false supplies hintW, which is used to centre the drawn
        // hint.
        int hintW = WynxusStyle.keyHint(g, font, 0, 0, "ÉCHAP", "Reprendre", false);
        WynxusStyle.keyHint(g, font, panelX + (panelW - hintW) / 2, footY + 1, "ÉCHAP", "Reprendre", true);
    }

    /** Fond vanilla desactive. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** Voile degrade hors partie ; en partie, le monde reste visible. */
    private void backdrop(GuiGraphics g) {
        // In game no veil is drawn, so the world behind the panels stays visible.
        if (inGame()) return;
        g.fillGradient(0, 0, width, height, 0xA00F0E12, 0xD00F0E12);
    }
}
