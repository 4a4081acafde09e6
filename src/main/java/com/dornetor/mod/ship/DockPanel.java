/*
 * Builds the clickable element list for a dock's holographic panel and routes clicks on it to
 * ShipDockBlock.act. layout reads the block entity's plan, tab, ship and completion state on every
 * call, so element ids and positions follow that state: close first, then, with a plan, four tabs,
 * design cells or cannon rows, upgrade buttons, one wide launch or moor button and a row of small
 * buttons. use opens or closes the panel for one user at a time. click accepts only that user,
 * calls touchPanel, and decodes the element id by its prefix.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.mining.HoloPanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Le panneau holographique du poste : disposition des boutons et traitement des clics.
 *
 * Onglets : voiles, proue, pavillon, canons.
 */
public final class DockPanel {
    /** Hauteur du panneau. */
    public static final int H = 246;

    // Ordonnées des zones du panneau.
    public static final int Y_PROGRESS = 30, Y_MISSING = 52, Y_TABS = 80, Y_DESIGNS = 98;
    /**
     * Y_ACTION and Y_SMALL match the literal 192 and 212 that layout passes for the action and
     * small buttons.
     */
    public static final int Y_ACTION = 192, Y_SMALL = 212, Y_FOOTER = 234;
    // Grille des dessins.
    public static final int CELL_W = 48, CELL_H = 40, CELL_GAP = 4;

    /**
     * Used both as the tab id and as the panelTab value that selects the cannon page instead of
     * the design grid.
     */
    public static final String TAB_CANNONS = "canons";
    /** Page des canons : en-tête, première ligne et pas entre les lignes. */
    public static final int Y_CANNON_HEAD = 99, Y_CANNON_ROWS = 113, CANNON_ROW = 22;
    /** Boutons d'amélioration : abscisse de départ et nombre maximal. */
    public static final int UP_X = 52, UP_MAX = 4;

    private DockPanel() {}

    /** Les éléments cliquables du panneau. */
    public static List<HoloPanel.El> layout(ShipDockBlockEntity be) {
        List<HoloPanel.El> l = new ArrayList<>();
        // Fixed width; every x position below is derived from it.
        int w = 176;
        l.add(new HoloPanel.El("close", HoloPanel.Kind.BUTTON, 0, w - 22, 6, 14, 14));
        // Without a plan, only the close button at x=154 exists.
        if (be.plan() == null) return l;
        String[] tabs = {"sail", "bow", "flag", TAB_CANNONS};
        // Tab width (176-24-3*4)/4 = 35, so tab i starts at x=12+39i.
        int tw = (w - 24 - (tabs.length - 1) * CELL_GAP) / tabs.length;
        for (int i = 0; i < tabs.length; i++)
            l.add(new HoloPanel.El("tab:" + tabs[i], HoloPanel.Kind.BUTTON, i,
                    12 + i * (tw + CELL_GAP), Y_TABS, tw, 12));
        if (TAB_CANNONS.equals(be.panelTab)) {
            cannonEls(be, l, w);
        } else {
            var ds = ShipDesigns.of(be.panelTab);
            // At most six designs, three per row; e.g. i=4 sits at x=64, y=142. The id carries
            // kind and design id for click to split.
            for (int i = 0; i < Math.min(6, ds.size()); i++) {
                var d = ds.get(i);
                l.add(new HoloPanel.El("d:" + d.kind() + ":" + d.id(), HoloPanel.Kind.BUTTON, i,
                        12 + (i % 3) * (CELL_W + CELL_GAP), Y_DESIGNS + (i / 3) * (CELL_H + CELL_GAP),
                        CELL_W, CELL_H));
            }
        }
        // Paliers d'amélioration vers le plan suivant, une fois le navire complet.
        if (!be.hasShip() && be.panelComplete) {
            // Only when no ship is out and the panel reports completion. The button count is the
            // cost-list size of the next plan, capped at UP_MAX; an unresolved next plan gives
            // none. Button i sits at x=52+26i.
            ShipPlans.Plan pl = ShipPlans.get(be.plan());
            ShipPlans.Plan nx = pl != null && pl.next() != null ? ShipPlans.get(pl.next()) : null;
            int n = nx == null ? 0 : Math.min(UP_MAX, ShipUpgrades.cost(nx.id()).size());
            for (int i = 0; i < n; i++) {
                l.add(new HoloPanel.El("up:" + i, HoloPanel.Kind.BUTTON, i, UP_X + i * 26, 52, 24, 18));
            }
        }
        // Shows moor while a ship exists, otherwise launch.
        l.add(new HoloPanel.El(be.hasShip() ? "moor" : "launch", HoloPanel.Kind.BUTTON, 0, 12, 192, w - 24, 16));
        // There is always at least one small button (forget or takeplan), so the width division
        // never divides by zero; three buttons are 48 wide each.
        java.util.List<String> small = new java.util.ArrayList<>();
        if (be.hasShip()) small.add("forget");
        else {
            small.add("takeplan");
            ShipPlans.Plan plan = ShipPlans.get(be.plan());
            if (plan != null && plan.next() != null) small.add("upgrade");
            if (!be.panelComplete) small.add("build");
        }
        int sw = (w - 24 - (small.size() - 1) * CELL_GAP) / small.size();
        for (int i = 0; i < small.size(); i++)
            l.add(new HoloPanel.El(small.get(i), HoloPanel.Kind.BUTTON, i, 12 + i * (sw + CELL_GAP), 212, sw, 13));
        return l;
    }

    /** La page des canons : déblocage, puis une ligne par palier (case, retirer, monter). */
    private static void cannonEls(ShipDockBlockEntity be, List<HoloPanel.El> l, int w) {
        ShipPlans.Plan plan = ShipPlans.get(be.plan());
        // The unlock button appears only for a plan with cannons that are still locked.
        if (plan != null && !plan.cannons().isEmpty() && !be.cannonsUnlocked())
            l.add(new HoloPanel.El("cannons", HoloPanel.Kind.BUTTON, 0, w - 12 - 72, 97, 72, 12));
        // Rows for tiers 1 to 3 at y=113, 135 and 157: cs square at x=12, cm at x=118, cp at
        // x=152.
        for (int t = 1; t <= 3; t++) {
            int ry = Y_CANNON_ROWS + (t - 1) * CANNON_ROW;
            l.add(new HoloPanel.El("cs:" + t, HoloPanel.Kind.BUTTON, t,
                    12, ry, 18, 18));
            l.add(new HoloPanel.El("cm:" + t, HoloPanel.Kind.BUTTON, t,
                    w - 12 - 46, ry + 3, 12, 12));
            l.add(new HoloPanel.El("cp:" + t, HoloPanel.Kind.BUTTON, t,
                    w - 12 - 12, ry + 3, 12, 12));
        }
    }

    /**
     * With no current user, the owner check applies only when a plan is set, so a dock without a
     * plan opens for anyone. Without a front spot facing the player, the side comes from
     * chooseSide. The same user toggles the panel shut; anyone else only gets told who holds it.
     */
    static void use(ShipDockBlockEntity be, ServerPlayer p) {
        if (be.panelUser() == null) {
            if (be.plan() != null && !be.ownedBy(p.getUUID())) {
                msg(p, "\u00a7cCe poste appartient \u00e0 " + be.owner()); return;
            }
            // Face tournée vers le joueur si possible, sinon un côté choisi.
            double[] front = HoloPanel.frontSpot(be.getLevel(), new AABB(be.getBlockPos()), H, p);
            if (front != null) be.openPanelAt(p, front);
            else be.openPanel(p, HoloPanel.chooseSide(be.getLevel(), be::frameFor));
            be.refreshAboard();
            sound(be, 1.4f);
        } else if (be.panelUser().equals(p.getUUID())) {
            be.closePanel();
            sound(be, 0.9f);
        } else {
            ServerPlayer other = p.server.getPlayerList().getPlayer(be.panelUser());
            msg(p, "Utilis\u00e9 par " + (other == null ? "un autre joueur" : other.getGameProfile().getName()));
        }
    }

    public static void click(ServerPlayer p, ShipDockBlockEntity be, String id) {
        click(p, be, id, false, false);
    }

    /** {@code attack} : clic gauche ; seuls les dessins et les cases de canons y réagissent. */
    public static void click(ServerPlayer p, ShipDockBlockEntity be, String id, boolean sneak, boolean attack) {
        // Ignores anyone but the current panel user, including every click while the panel is
        // closed.
        if (be.panelUser() == null || !be.panelUser().equals(p.getUUID())) return;
        be.touchPanel();
        if (id.equals("close")) { be.closePanel(); sound(be, 0.9f); return; }
        // Left clicks only act on design cells and cannon buttons.
        if (attack && !id.startsWith("cs:") && !id.startsWith("cm:") && !id.startsWith("cp:") && !id.startsWith("d:")) return;
        if (id.startsWith("d:")) {
            // The limit of 3 keeps further colons inside the last part: "d:sail:a:b" gives kind
            // "sail" and id "a:b". Shorter ids do nothing.
            String[] k = id.split(":", 3);
            if (k.length == 3) ShipDockBlock.act(p, be.getBlockPos(), "design", k[1], k[2]);
        } else if (id.length() == 4 && id.charAt(2) == ':' && (id.startsWith("cs") || id.startsWith("cm") || id.startsWith("cp"))) {
            // Matches exactly four characters with a colon at index 2, e.g. "cs:2"; the tier digit
            // is checked in cannonClick.
            cannonClick(p, be, id, sneak, attack);
        } else if (List.of("launch", "moor", "forget", "takeplan", "upgrade", "build", "cannons").contains(id)) {
            // Listed ids pass straight through as the action name, with empty arguments.
            ShipDockBlock.act(p, be.getBlockPos(), id, "", "");
            // Plan repris : plus rien à afficher.
            if (id.equals("takeplan") && be.plan() == null) be.closePanel();
        }
        // Played for every accepted click other than close, even unknown ids or a cannon click
        // that returned early.
        be.getLevel().playSound(null, be.getBlockPos(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.12f, 1.6f);
    }

    /**
     * Cases de canons : « cm » retire, « cp » monte ; la case « cs » range le canon
     * tenu en main (clic droit) ou en reprend un. Accroupi : tous à la fois.
     */
    private static void cannonClick(ServerPlayer p, ShipDockBlockEntity be, String id, boolean sneak, boolean attack) {
        // Turns the digit character into the tier; anything outside 1 to 3, e.g. "cs:x", returns
        // silently.
        int t = id.charAt(3) - '0';
        if (t < 1 || t > 3) return;
        String kind;
        if (id.startsWith("cm")) {
            kind = sneak ? "unmountall" : "unmount";
        } else if (id.startsWith("cp")) {
            kind = sneak ? "mountall" : "mount";
        } else {
            // A right click holding a cannon stores it under the held cannon's own tier, whichever
            // row was clicked. A left click or an empty hand takes one from row t; a right click
            // with any other item only shows a message.
            ItemStack held = p.getMainHandItem();
            int ht = ShipCannonBlock.tierOf(held);
            if (!attack && ht > 0) {
                kind = sneak ? "putall" : "put";
                t = ht; // le palier du canon tenu
            } else {
                if (!attack && !held.isEmpty()) {
                    msg(p, "\u00a77Seuls les canons se rangent ici \u00a78(main vide : en reprendre un)");
                    return;
                }
                kind = sneak ? "takeall" : "take";
            }
        }
        // The tier travels as text, as the third argument of the "cannon" action.
        ShipDockBlock.act(p, be.getBlockPos(), "cannon", kind, String.valueOf(t));
    }

    private static void sound(ShipDockBlockEntity be, float pitch) {
        // Pitch 1.4 marks opening and 0.9 closing.
        be.getLevel().playSound(null, be.getBlockPos(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, pitch);
    }

    private static void msg(ServerPlayer p, String s) {
        // The true flag shows the text in the action bar, not in chat.
        p.displayClientMessage(Component.literal(s), true);
    }
}
