/*
 * Replaces vanilla screens through onScreenOpening, which has to be called from a
 * ScreenEvent.Opening handler. A disconnect screen becomes this panel, carrying the reason read
 * from it. init wraps the reason at 260 px, sizes the panel from at most six lines, centres it and
 * places two buttons at its bottom. render paints the backdrop, panel, banner and lines, then lets
 * super draw the buttons on top.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.editor.EditorForm;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Écran de déconnexion stylisé. Remplace {@link DisconnectedScreen} (la raison est lue par réflexion)
 * et redirige {@link JoinMultiplayerScreen} vers {@link MainMenuScreen}.
 *
 * <p>Panneau avec bannière, raison de la déconnexion (6 lignes au plus) et deux boutons :
 * « Se reconnecter » et « Retour au menu ».</p>
 */
public class FoxDisconnectedScreen extends Screen {

    private static final int BTN_W = 160;
    private static final int BTN_H = 20;
    private static final int PANEL_W = 300;

    private final Component reason;
    private List<FormattedCharSequence> lines = List.of();
    private int panelX, panelY, panelH;

    public FoxDisconnectedScreen(Component reason) {
        super(Component.literal("Déconnecté"));
        this.reason = reason;
    }

    /** Appelé depuis le handler {@link ScreenEvent.Opening} : substitue les écrans vanilla. */
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        if (next instanceof DisconnectedScreen ds) {
            event.setNewScreen(new FoxDisconnectedScreen(reasonOf(ds)));
        } else if (next instanceof JoinMultiplayerScreen) {
            event.setNewScreen(new MainMenuScreen());
        }
    }

    private static Component reasonOf(DisconnectedScreen ds) {
        try {
            // Reads the private details field. Any reflective or runtime failure, or a value of
            // another type, falls back to the screen title.
            Field f = DisconnectedScreen.class.getDeclaredField("details");
            f.setAccessible(true);
            Object details = f.get(ds);
            if (details instanceof DisconnectionDetails d) return d.reason();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fallback ci-dessous
        }
        return ds.getTitle();
    }

    @Override
    protected void init() {
        lines = this.font.split(reason, 260);
        int shown = Math.min(lines.size(), 6);
        // 14 + 14 + 6 = 34 px reserved for the banner.
        int bannerH = 14 + Math.round(14.0f) + 6;
        // With two reason lines: 14 + 34 + 18 + 22 + 18 + 40 + 6 + 16 = 168 px.
        panelH = 14 + bannerH + 18 + shown * 11 + 18 + BTN_H * 2 + 6 + 16;
        panelX = (this.width - PANEL_W) / 2;
        // When the panel is taller than the window, it stays at least 6 px from the top instead of
        // going negative.
        panelY = Math.max(6, (this.height - panelH) / 2);

        // The button pair sits 16 px above the panel bottom, with 6 px between the two buttons.
        int by = panelY + panelH - 16 - BTN_H * 2 - 6;
        int bx = (this.width - BTN_W) / 2;
        addRenderableWidget(new EditorForm.StyledButton(bx, by, BTN_W, BTN_H,
                EditorForm.Btn.primary("Se reconnecter", () -> MainMenuScreen.connectElvania(new MainMenuScreen()))));
        addRenderableWidget(new EditorForm.StyledButton(bx, by + BTN_H + 6, BTN_W, BTN_H,
                EditorForm.Btn.of("Retour au menu", () -> Minecraft.getInstance().setScreen(new MainMenuScreen()))));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // écran modal
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Fond de l'écran de chargement, assombri. */
    private void backdrop(GuiGraphics g) {
        LoadingScreenDecor.renderBackground(g, this.width, this.height);
        // Assombrit le fond.
        g.fill(0, 0, this.width, this.height, 0x80060A12);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        backdrop(g);
        g.fill(panelX - 1, panelY - 1, panelX + PANEL_W + 1, panelY + panelH + 1, 0xE0060910);
        g.fillGradient(panelX, panelY, panelX + PANEL_W, panelY + panelH, 0xF0151B28, 0xF00B0F18);
        g.renderOutline(panelX, panelY, PANEL_W, panelH, 0xA0F5BF7A);

        int bh = PageStyle.banner(g, this.font, panelX + 10, panelY + 14, PANEL_W - 20,
                "CONNEXION", 0xFFE08070, "DÉCONNECTÉ", 1.4f);

        // Text starts from the height PageStyle.banner actually returned, plus 18 px.
        int y = panelY + 14 + bh + 18;
        // Uses the same six-line cap as init, so the text fits the height computed there.
        for (int i = 0; i < Math.min(lines.size(), 6); i++) {
            FormattedCharSequence l = lines.get(i);
            g.drawString(this.font, l, (this.width - this.font.width(l)) / 2, y, 0xFFC9CFDA, false);
            y += 11;
        }
        // Called last so the buttons are drawn over the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }
}
