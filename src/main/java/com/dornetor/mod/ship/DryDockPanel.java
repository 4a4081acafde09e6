/*
 * Drives the holographic control panel of a dry dock block entity. `layout` lists the buttons the
 * current state allows, `click` carries them out on the server, and `stateText` gives the status
 * line. The panel belongs to one player at a time, recorded in `panelUser`: `use` opens or closes
 * it, and `click` ignores everyone else. In state 3 each wood family gets a row with prev and next
 * buttons. Both sides build the rows with `families`, so a row index in a button id points to the
 * same family on client and server, and wood cycling goes through `usable`.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.mining.HoloPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Projecteur holographique de la cale : déclenche le cycle d'assèchement,
 *  et change les bois du navire posé à sec. */
public final class DryDockPanel {
    private DryDockPanel() {}

    /**
     * H is the panel height passed to `HoloPanel.frontSpot`. The `Y_` values are vertical offsets
     * of the panel sections, ROW is the step between wood rows, and MAX_ROWS caps how many wood
     * rows are shown.
     */
    public static final int H = 214;
    public static final int Y_STATE = 30, Y_WOODS = 58, ROW = 19, MAX_ROWS = 6, Y_ACTION = 182, Y_FOOTER = 202;

    /** Clés des familles de bois du navire, les plus utilisées d'abord. */
    public static List<String> families(ShipEntity s) {
        List<String> l = new ArrayList<>();
        if (s == null) return l;
        // Reads `builtBlocks` when it has entries and falls back to `blocks` otherwise; `usable`
        // uses the same choice.
        List<Map.Entry<String, Integer>> fs = WoodSwap.families(s.builtBlocks().isEmpty() ? s.blocks() : s.builtBlocks());
        // Sorts by block count, highest first, with ties broken by key in alphabetical order, so
        // the order is the same on both sides. For example, birch 30, spruce 12 and oak 12 give
        // birch, oak, spruce.
        fs.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        // Only the first six families get a row, so any further family can't be changed from the
        // panel.
        for (Map.Entry<String, Integer> e : fs) if (l.size() < MAX_ROWS) l.add(e.getKey());
        return l;
    }

    /** L'entité navire liée au port : suivie côté serveur, sinon retrouvée
     *  dans un rayon de 96 blocs côté client. */
    public static ShipEntity ship(DryDockBlockEntity be) {
        if (be.getLevel() == null || be.ship() == null) return null;
        // The server returns the ship the block entity already tracks. The client has no such
        // reference, so it searches the box around the block, grown by 96 blocks on each side, for
        // a ship whose UUID matches.
        if (!be.getLevel().isClientSide()) return be.trackedShip();
        for (ShipEntity s : be.getLevel().getEntitiesOfClass(ShipEntity.class, new AABB(be.getBlockPos()).inflate(96)))
            if (s.getUUID().equals(be.ship())) return s;
        return null;
    }

    public static List<HoloPanel.El> layout(DryDockBlockEntity be) {
        List<HoloPanel.El> l = new ArrayList<>();
        // The panel is 176 wide, so the close button sits at x 154 and the next buttons at x 150.
        int w = 176;
        l.add(new HoloPanel.El("close", HoloPanel.Kind.BUTTON, 0, w - 22, 6, 14, 14));
        if (be.state() == 3) {
            List<String> fam = families(ship(be));
            for (int i = 0; i < fam.size(); i++) {
                int y = Y_WOODS + i * ROW;
                // Button ids have the form `w:<row>:<prev|next>`; `click` splits them on ':' and
                // expects exactly three parts.
                l.add(new HoloPanel.El("w:" + i + ":prev", HoloPanel.Kind.BUTTON, i, 92, y, 14, 14));
                l.add(new HoloPanel.El("w:" + i + ":next", HoloPanel.Kind.BUTTON, i, w - 26, y, 14, 14));
            }
        }
        // Only state 0 (start the cycle) and state 3 (refill) get the action button; the other
        // states are transitions with nothing to trigger.
        if (be.state() == 0 || be.state() == 3)
            l.add(new HoloPanel.El("act", HoloPanel.Kind.BUTTON, 0, 12, Y_ACTION, w - 24, 16));
        return l;
    }

    /** Clic droit : ouvre le panneau (côté face si libre) ou le ferme. */
    static void use(DryDockBlockEntity be, ServerPlayer p) {
        if (be.panelUser() == null) {
            // Prefers a free spot in front of the player; when there is none, it lets `HoloPanel`
            // pick a side using `frameFor`.
            double[] front = HoloPanel.frontSpot(be.getLevel(), new AABB(be.getBlockPos()), H, p);
            if (front != null) be.openPanelAt(p, front);
            else be.openPanel(p, HoloPanel.chooseSide(be.getLevel(), be::frameFor));
            sound(be, 1.4f);
        } else if (be.panelUser().equals(p.getUUID())) {
            be.closePanel();
            sound(be, 0.9f);
        } else {
            // Someone else holds the panel: their name is shown if they are online, otherwise a
            // generic label.
            ServerPlayer other = p.server.getPlayerList().getPlayer(be.panelUser());
            p.displayClientMessage(Component.literal("Utilisé par "
                    + (other == null ? "un autre joueur" : other.getGameProfile().getName())), true);
        }
    }

    public static void click(ServerPlayer p, DryDockBlockEntity be, String id) {
        // Only the current panel holder may click, and only within 7 blocks, since 49 is 7
        // squared.
        if (be.panelUser() == null || !be.panelUser().equals(p.getUUID())) return;
        if (p.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) > 49) return; // 7 blocs
        be.touchPanel();
        if (id.equals("close")) { be.closePanel(); sound(be, 0.9f); return; }
        if (id.equals("act")) {
            // The configured check runs before both starting and refilling.
            if (!be.configured()) {
                p.displayClientMessage(Component.literal("§cCale pas encore réglée (porte, bassin)"), true);
                return;
            }
            if (be.state() == 0) be.start(p);
            else if (be.state() == 3) be.refill(p);
        } else if (id.startsWith("w:") && be.state() == 3) {
            String[] k = id.split(":");
            ShipEntity s = be.trackedShip();
            if (s == null || k.length != 3) return;
            // A ship with no owner can be changed by anyone, and creative players skip the owner
            // check.
            if (s.owner != null && !s.owner.equals(p.getUUID()) && !p.isCreative()) {
                p.displayClientMessage(Component.literal("§cSeul le capitaine peut changer les bois"), true);
                return;
            }
            List<String> fam = families(s);
            // Rebuilds the family list on the server and checks that the row index is within it; a
            // row part that isn't a number makes `parseInt` throw.
            int i = Integer.parseInt(k[1]);
            if (i < 0 || i >= fam.size()) return;
            String key = fam.get(i);
            // The part of the key before '/' is the family's original wood. A missing entry in
            // `woods()` means that original wood is in use.
            String base = key.split("/")[0];
            String cur = s.woods().getString(key);
            if (cur.isEmpty()) cur = base;
            List<WoodSwap.Wood> ws = usable(s, key);
            int at = 0;
            // Looks up the current wood in the usable list; if it isn't found, the index stays at
            // 0.
            for (int j = 0; j < ws.size(); j++) if (ws.get(j).id().equals(cur)) at = j;
            // `floorMod` wraps in both directions. With 4 woods, prev from index 0 gives 3, and
            // next from index 3 gives 0.
            at = Math.floorMod(at + (k[2].equals("next") ? 1 : -1), ws.size());
            String to = ws.get(at).id();
            s.setWood(key, to.equals(base) ? null : to); // retour au bois d'origine = sans entrée
            be.getLevel().playSound(null, s.getX(), s.getY() + 2, s.getZ(),
                    SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1f, 0.9f);
        }
        // This click sound follows every accepted click that doesn't return early, so it plays
        // after the action button, after wood changes and after unknown ids.
        be.getLevel().playSound(null, be.getBlockPos(), SoundEvents.UI_BUTTON_CLICK.value(),
                SoundSource.BLOCKS, 0.12f, 1.6f);
    }

    /** Bois choisissables pour un réglage : ceux qui convertissent la famille,
     *  plus le bois d'origine, toujours présent pour revenir en arrière. */
    public static List<WoodSwap.Wood> usable(ShipEntity s, String key) {
        BlockState sample = null;
        // Takes the first block whose family key matches as a sample to test conversions against.
        for (var st : (s.builtBlocks().isEmpty() ? s.blocks() : s.builtBlocks()).values()) {
            String[] f = WoodSwap.familyOf(st);
            if (f != null && WoodSwap.key(f).equals(key)) { sample = st; break; }
        }
        List<WoodSwap.Wood> l = new ArrayList<>();
        String base = key.split("/")[0];
        // Keeps the original wood, keeps every wood when no sample exists, and otherwise keeps a
        // wood only if `convert` returns a state other than the very same sample object.
        for (WoodSwap.Wood w : WoodSwap.woods())
            if (w.id().equals(base) || sample == null
                    || WoodSwap.convert(sample, w.id()) != sample) l.add(w);
        return l;
    }

    public static String stateText(DryDockBlockEntity be) {
        // States 1 to 5 run in order: the gate closes, the basin drains, the ship is dry, the
        // basin fills, the gate opens. Their counters show progress, and any other state falls to
        // the idle text.
        return switch (be.state()) {
            case 1 -> "La porte se ferme… " + be.gateOff() + " / " + be.lift();
            case 2 -> "Le bassin se vide… " + be.layer() + " / " + be.layers();
            case 3 -> "À sec : change les bois du navire";
            case 4 -> "Le bassin se remplit… " + be.layer() + " / " + be.layers();
            case 5 -> "La porte s'ouvre… " + be.gateOff() + " / " + be.lift();
            default -> be.configured() ? "Porte ouverte, bassin en eau" : "Cale pas encore réglée";
        };
    }

    /**
     * A chime at volume 0.6; `use` calls it with pitch 1.4 on opening and 0.9 on closing.
     */
    private static void sound(DryDockBlockEntity be, float pitch) {
        be.getLevel().playSound(null, be.getBlockPos(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.6f, pitch);
    }
}
