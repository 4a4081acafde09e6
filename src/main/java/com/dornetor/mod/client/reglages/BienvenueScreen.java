/*
 * A welcome screen that does not pause the game. init sizes a centred panel from the wrapped
 * height of the paragraphs and places one close button at its foot. render redraws the panel, then
 * the paragraphs, then the widgets on every frame. paras() is rebuilt on each call, so the team
 * key shown always follows the player's current binding. open() is the entry point.
 */
package com.dornetor.mod.client.reglages;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.story.editor.EditorForm;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Écran d'accueil dans l'Olympe : présente l'archipel et la touche d'équipe, se ferme sur « En route ». */
public final class BienvenueScreen extends Screen {

    /**
     * These hold the panel origin and size (px, py, pw, ph) and the text column's x and width (cx,
     * cw). init sets them all and render reads them. k is the frame factor that KitGui derives
     * from the panel height.
     */
    private int px, py,pw, ph, cx, cw;
    private float k;

    public BienvenueScreen() {
        super(Component.literal("Bienvenue dans l'Olympe"));
    }

    @Override public boolean isPauseScreen() { return false; }

    /** Pas de voile sombre : le décor reste visible derrière le panneau. */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /** Les paragraphes. La touche d'équipe s'écrit d'après le raccourci réel du joueur. */
    private List<String> paras() {
        String key = KeyBindings.OPEN_TEAM.getTranslatedKeyMessage().getString();
        return List.of(
                "Tu as entendu Odin. En bas, l'archipel a besoin de quelqu'un pour réparer ce qui a été brisé : "
                + "les morts relevés, les failles ouvertes, une mer qui a changé de camp.",
                "Tu n'es pas seul à t'éveiller ici. D'autres voyageurs arrivent dans l'Olympe en ce moment même. "
                + "Tu peux descendre seul, ou à plusieurs : à trois, on traverse ce qu'un seul ne traverserait pas.",
                "Parle-leur : le chat vocal est ouvert. Ajoute-les en amis et forme ton équipe avec la touche "
                + "« " + key + " » (ou « Amis & équipe » dans le menu Échap).",
                "Quand tu es prêt, jette-toi dans le gouffre, sur la petite place de l'entrée.",
                "À bientôt sur les terres d'en bas.");
    }

    @Override
    protected void init() {
        clearWidgets();
        // The width is 440 on wide windows and otherwise keeps 20 pixels of margin on each side,
        // so a 400-pixel window gives 360.
        pw = Math.min(440, width - 40);
        // Hauteur du texte, mesurée avec un cadre provisoire.
        int textH = 0;
        // ph is not known yet, so the column width is first taken from a 300-pixel frame. Each
        // paragraph adds its wrapped line count times WRAP, plus GAP, which is the same amount
        // render advances.
        cw = pw - 2 * KitGui.inset(KitGui.frameK(300)) - 16;
        for (String s : paras()) textH += font.split(Component.literal(s), cw).size() * WRAP + GAP;
        k = KitGui.frameK(300);
        // The height adds the header, 20 pixels of padding, the text and 46 pixels for the button
        // row, capped to leave 10 pixels above and below. k is then recomputed from the real
        // height, and cx and cw from its inset.
        ph = Math.min(height - 20, KitGui.headerH(k) + 20 + textH + 46);
        k = KitGui.frameK(ph);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        cx = px + KitGui.inset(k) + 8;
        cw = pw - 2 * KitGui.inset(k) - 16;
        int bw = 140;
        // The 140×22 button is centred, with its bottom edge 4 pixels above the inner frame, and
        // its action closes the screen.
        addRenderableWidget(new KitGui.Button(px + (pw - bw) / 2, py + ph - KitGui.inset(k) - 26, bw, 22,
                new EditorForm.Btn("En route", this::onClose, 1), false));
    }

    /**
     * Line pitch and paragraph spacing, shared by the measurement in init and the drawing in
     * render.
     */
    private static final int WRAP = 10, GAP = 7;

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        KitGui.panel(g, font, px, py, pw, ph, k, "Bienvenue dans l'Olympe", "");
        int y = py + KitGui.headerH(k) + 12;
        List<String> ps = paras();
        for (int i = 0; i < ps.size(); i++) {
            boolean last = i == ps.size() - 1;
            // Le dernier paragraphe passe par HoloDraw.wyn, en or et avec ombre.
            for (FormattedCharSequence l : font.split(last ? HoloDraw.wyn(ps.get(i)) : Component.literal(ps.get(i)), cw)) {
                // The OR forces full opacity onto the RGB colour. The last argument turns on the
                // shadow only for the gold closing line.
                g.drawString(font, l, cx, y, 0xFF000000 | (last ? 0xE2B062 : 0xF3E6CF), last); y += WRAP;
            }
            y += GAP;
        }
        // This is called last so the button is drawn over the panel and text.
        super.render(g, mx, my, pt);
    }

    /**
     * Replaces whatever screen is open. Nothing is saved or sent here.
     */
    public static void open() { Minecraft.getInstance().setScreen(new BienvenueScreen()); }
}
