/*
 * Client panel for the ship dock at a fixed block position. On each frame, render re-reads the
 * block entity, closes the screen when the block is gone or the player is more than 10 blocks
 * away, then lets draw repaint everything. draw clears and rebuilds the button list while
 * painting, so mouseClicked always tests the hit areas of the last drawn frame. Actions go to the
 * server as a JSON object sent through StoryClient on the "ship.dock" channel. The selected tab is
 * the only state that a click changes locally.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.ship.ShipDockBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Panneau du poste d'amarrage. Client. */
public class DockScreen extends Screen {

    /**
     * A hit rectangle with a half-open range, so x + w is outside. Buttons with on false are drawn
     * but ignored by mouseClicked.
     */
    private record Btn(int x, int y, int w, int h, boolean on, Runnable run) {
        boolean has(int mx, int my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    private final BlockPos pos;
    private String tab = "sail";
    private final List<Btn> btns = new ArrayList<>();
    /**
     * The last mouse position starts far off-screen, so nothing is hovered before the first
     * render.
     */
    private int hx = -9999, hy = -9999;

    private static final int W = 190; // largeur du panneau

    private DockScreen(BlockPos pos) {
        super(Component.literal("Poste d'amarrage"));
        this.pos = pos.immutable();
    }

    public static void open(BlockPos pos) { Minecraft.getInstance().setScreen(new DockScreen(pos)); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {} // panneau seul, pas de vignette plein écran

    /**
     * Returns null when there is no level or the block at pos is not a dock entity. render treats
     * that null as a reason to close.
     */
    private ShipDockBlockEntity be() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof ShipDockBlockEntity b ? b : null;
    }

    /**
     * Every message carries the dock position and an action code. kind and id are added only when
     * non-null, so only design selection sends them.
     */
    private void send(String action, String kind, String id) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("x", pos.getX()); o.addProperty("y", pos.getY()); o.addProperty("z", pos.getZ());
        o.addProperty("a", action);
        if (kind != null) o.addProperty("kind", kind);
        if (id != null) o.addProperty("id", id);
        com.dornetor.mod.client.story.StoryClient.send("ship.dock", o);
    }

    /** Hauteur dynamique : une ligne par design de l'onglet, plus les actions. */
    private int height(ShipDockBlockEntity be) {
        // Without a plan the panel holds just the title and a close row, 47 px. With three
        // designs, a next plan, a survival player, a complete hull and no ship: actions = 4, so
        // 12+11+20+10+66+8+68 = 195.
        if (be.plan() == null) return 12 + 11 + 24;
        int rows = com.dornetor.mod.ship.ShipDesigns.of(tab).size();
        com.dornetor.mod.ship.ShipPlans.Plan plan = com.dornetor.mod.ship.ShipPlans.get(be.plan());
        com.dornetor.mod.client.ship.ShipDockRenderer.Info info =
                com.dornetor.mod.client.ship.ShipDockRenderer.INFO.get(pos);
        boolean complete = info != null && info.plan() != null
                && info.done() >= info.plan().blocks().size() && info.wrong() == 0;
        int actions = 3 + ((plan != null && plan.next() != null && !be.hasShip()) ? 1 : 0)
                + (!be.hasShip() && (!complete || (minecraft.player != null && minecraft.player.isCreative())) ? 1 : 0);
        return 12 + 11 + 20 + 10 + rows * 22 + 8 + actions * 17;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        ShipDockBlockEntity be = be();
        // A squared distance above 100 means farther than 10 blocks from the dock centre.
        if (be == null || minecraft.player == null || minecraft.player.distanceToSqr(pos.getCenter()) > 100.0) {
            onClose();
            return;
        }
        int h = height(be);
        int x = 16, y = 14;
        // The stored mouse position feeds every hover test inside draw and action.
        hx = mx; hy = my;
        draw(g, be, x, y, h);
    }

    private void draw(GuiGraphics g, ShipDockBlockEntity be, int x, int y, int h) {
        Font font = minecraft.font;
        // Cleared first so buttons from the previous frame, or from another tab, can't be clicked.
        btns.clear();
        DockStyle.frame(g, x, y, W, h);
        com.dornetor.mod.client.ship.ShipDockRenderer.Info info =
                com.dornetor.mod.client.ship.ShipDockRenderer.INFO.get(pos);
        // The block entity's plan and the renderer's info both have to be present; otherwise only
        // the placeholder message and Close are shown.
        boolean hasPlan = be.plan() != null && info != null && info.plan() != null;
        int cy = DockStyle.title(g, font, hasPlan ? info.plan().title().toUpperCase() : "POSTE D'AMARRAGE", x, y, W);
        if (!hasPlan) {
            g.drawString(font, "Pose un plan de bateau dans ce poste", x, cy, DockStyle.DIM, true);
            action(g, font, x, cy + 12, "Fermer", true, this::onClose);
            return;
        }
        int total = info.plan().blocks().size();
        // Complete needs every block placed and no misplaced block; e.g. 40/40 with 1 wrong is not
        // complete.
        boolean complete = info.done() >= total && info.wrong() == 0;
        String pr = info.done() + " / " + total + " blocs";
        g.drawString(font, be.hasShip() ? "Navire en mer" : "Avancement",
                x, cy, be.hasShip() ? DockStyle.NOTE : DockStyle.DIM, true);
        g.drawString(font, pr, x + W - font.width(pr), cy, complete ? DockStyle.DONE : DockStyle.TEXT, true);
        // Math.max(1, total) avoids dividing by zero for an empty plan; 30 of 40 blocks fills 0.75
        // of the 190 px bar.
        DockStyle.bar(g, x, cy + 10, W,
                (float) Math.min(info.done(), total) / Math.max(1, total),
                complete ? DockStyle.DONE : DockStyle.ACCENT);
        cy += 20;
        String[][] tabs = {{"sail", "VOILE"}, {"bow", "PROUE"}, {"flag", "DRAPEAU"}};
        int tx = x;
        for (String[] t : tabs) {
            String k = t[0];
            int tw = font.width(t[1]) + 14;
            boolean act = tab.equals(k);
            boolean hov = hx >= tx && hx < tx + tw && hy >= cy - 2 && hy < cy + 12;
            if (act) { DockStyle.diamond(g, tx + 3, cy + 3, 2, DockStyle.ACCENT); g.fill(tx, cy + 11, tx + tw - 4, cy + 12, DockStyle.ACCENT); }
            g.drawString(font, t[1], tx + 9, cy, act ? DockStyle.TITLE : (hov ? DockStyle.TEXT : DockStyle.DIM), true);
            // k is captured per tab, so a click switches tabs locally without any message; the
            // next frame redraws the new list.
            btns.add(new Btn(tx, cy - 2, tw, 14, true, () -> tab = k));
            tx += tw + 6;
        }
        cy += 18;
        // Any tab other than sail or flag reads the bow design.
        String current = tab.equals("sail") ? be.sail() : tab.equals("flag") ? be.flag() : be.bow();
        for (com.dornetor.mod.ship.ShipDesigns.Design d : com.dornetor.mod.ship.ShipDesigns.of(tab)) {
            boolean own = com.dornetor.mod.ship.ShipDesigns.owns(minecraft.player, d);
            boolean chosen = d.id().equals(current);
            // Locked or already chosen designs never highlight, matching the rows that get a
            // button.
            boolean hov = own && !chosen && hx >= x - 4 && hx < x + W + 4 && hy >= cy && hy < cy + 20;
            if (chosen || hov) g.fill(x - 4, cy, x + W + 4, cy + 20, chosen ? 0x38F5BF7A : 0x20FFFFFF);
            if (chosen) g.fill(x - 4, cy, x - 2, cy + 20, DockStyle.ACCENT);
            if (d.texture() != null) {
                // vignette du design : texture 320×192 réduite à 24×14
                g.blit(net.minecraft.resources.ResourceLocation.parse(d.texture()), x + 2, cy + 3, 24, 14,
                        0, 0, 320, 192, 320, 192);
            } else {
                g.fill(x + 2, cy + 3, x + 26, cy + 17, 0xFFEAE4D4);
            }
            g.drawString(font, d.name(), x + 32, cy + 6, own ? DockStyle.TEXT : DockStyle.FAINT, true);
            String st = chosen ? "Choisi" : (own ? "Choisir" : "Verrouillé");
            g.drawString(font, st, x + W - font.width(st), cy + 6,
                    chosen ? DockStyle.ACCENT : (own ? DockStyle.DIM : DockStyle.FAINT), true);
            // Only owned, unselected designs are clickable, sending their kind and id; the screen
            // stays open.
            if (own && !chosen) btns.add(new Btn(x - 4, cy, W + 8, 20, true, () -> send("design", d.kind(), d.id())));
            cy += 22;
        }
        DockStyle.filet(g, x, cy + 2, W);
        cy += 8;
        if (be.hasShip()) {
            action(g, font, x, cy, "Amarrer le navire", true, () -> { send("moor", null, null); onClose(); });
            action(g, font, x, cy + 17, "Oublier le navire", true, () -> { send("forget", null, null); onClose(); });
        } else {
            action(g, font, x, cy, complete ? "Mettre à l'eau" : "Mettre à l'eau (bateau incomplet)", complete,
                    () -> { send("launch", null, null); onClose(); });
            action(g, font, x, cy + 17, "Reprendre le plan", true, () -> { send("takeplan", null, null); onClose(); });
            // The rebuild row shows when the ship is incomplete or the player is in creative, but
            // is enabled only when incomplete. Each extra row advances cy by 17 so the rows below
            // move down.
            if (!complete || minecraft.player.isCreative()) {
                cy += 17;
                action(g, font, x, cy + 17,
                        complete ? "Construire (déjà construit)" : "Reconstruire le navire (tout seul)", !complete,
                        () -> { send("build", null, null); onClose(); });
            }
            // The upgrade row is disabled until the current level is complete. Its callback does
            // not close the screen, unlike the other actions.
            if (info.plan().next() != null) {
                cy += 17;
                com.dornetor.mod.ship.ShipPlans.Plan next =
                        com.dornetor.mod.ship.ShipPlans.get(info.plan().next());
                action(g, font, x, cy + 17,
                        complete ? "Améliorer : niveau " + next.level() + " (tier " + next.tier() + ")"
                                 : "Améliorer (termine d'abord le niveau " + info.plan().level() + ")",
                        complete, () -> send("upgrade", null, null));
            }
        }
        // Close sits two rows below cy, after the optional rows have shifted it.
        action(g, font, x, cy + 34, "Fermer", true, this::onClose);
    }

    /** Ligne d'action « » : texte brut (pas de bouton). */
    private void action(GuiGraphics g, Font font, int x, int y, String label, boolean on, Runnable run) {
        // Disabled rows never highlight. The 15 px hit box spans y − 2 to y + 13 and is widened 4
        // px on each side.
        boolean hov = on && hx >= x - 4 && hx < x + W + 4 && hy >= y - 2 && hy < y + 13;
        if (hov) g.fill(x - 4, y - 2, x + W + 4, y + 13, 0x26F5BF7A);
        g.drawString(font, "»", x, y + 1, on ? DockStyle.ACCENT : DockStyle.FAINT, true);
        g.drawString(font, label, x + 10, y + 1,
                on ? (hov ? DockStyle.TITLE : DockStyle.TEXT) : DockStyle.FAINT, true);
        btns.add(new Btn(x - 4, y - 2, W + 8, 15, on, run));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return super.mouseClicked(mx, my, button);
        // Iterates a snapshot, so changes to btns while a callback runs can't disturb the loop.
        for (Btn b : List.copyOf(btns)) {
            // The first enabled button under the cursor wins; coordinates are truncated to whole
            // pixels.
            if (b.on() && b.has((int) mx, (int) my)) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                b.run().run();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void removed() {
        super.removed();
    }
}
