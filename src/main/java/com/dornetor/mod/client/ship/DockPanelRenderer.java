/*
 * Draws a ship dock's holographic panel in the world each frame. render works out an open or close
 * easing from the block entity's timestamps and reads build progress from ShipDockRenderer.INFO
 * and the plan. It finds the cursor, ray-picked for the panel's own user and smoothed for
 * onlookers, then fits the pose onto the panel frame and calls content. content draws the header,
 * progress or status block, design tabs and grid, the cannon tab, the action buttons and a footer
 * tip, finding every element by id in the list from DockPanel.layout. render writes panelComplete
 * onto the block entity before content reads it, so that order must hold.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.mining.HoloPanelClient;
import com.dornetor.mod.client.render.HoloLate;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.ship.DockPanel;
import com.dornetor.mod.ship.ShipCannonBlock;
import com.dornetor.mod.ship.ShipDesigns;
import com.dornetor.mod.ship.ShipDockBlockEntity;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipPlans;
import com.dornetor.mod.ship.ShipUpgrades;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Holographic panel of a ship dock: build progress, design tabs, cannons and
 * ship actions.
 */
public final class DockPanelRenderer {
    // Opening / closing animation : the panel unrolls out of the block and
    // rolls back into it (vertical scale from a thin line, fast ease-out).
    private static final long OPEN_MS = 280;
    /**
     * Both durations are in Util.getMillis() milliseconds; render divides the elapsed time by them
     * and clamps to 0..1, so 120 ms after closing gives t = 0.5.
     */
    private static final long CLOSE_MS = 240;

    private DockPanelRenderer() {}

    /** Switches the shown tab locally. */
    public static void tab(BlockPos pos, String kind) {
        // Only the client-side panelTab field changes; if no level is loaded or no dock sits at
        // pos, nothing happens, and the next render draws the chosen tab.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof ShipDockBlockEntity be) {
            be.panelTab = kind;
        }
    }

    /**
     * Runs once per frame with partial tick pt; the pose is positioned at the block's lower
     * corner, which is why the frame centre is made relative to the block position below.
     */
    public static void render(ShipDockBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers) {
        // HoloLate.defer gets a lambda that re-enters render with the pose and buffers it
        // supplies; when it returns true this pass draws nothing.
        if (HoloLate.defer(pose, (p, b) -> render(be, pt, p, b))) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        long now = Util.getMillis();
        // A null panelUser means nobody holds the panel, but it is still drawn while the close
        // animation runs, anchored on closedSide instead of the live side.
        boolean closing = be.panelUser() == null; // still closing locally
        HoloPanel.Frame fr = be.frameFor(closing ? be.closedSide : be.panelSide());
        int w = 176;
        int h = 246;
        float ease;
        if (closing) {
            // Closing eases quadratically from 1 down to 0: halfway, t = 0.5, gives ease 0.25.
            float t = Mth.clamp((now - be.panelClosedAt) / (float) CLOSE_MS, 0f, 1f);
            ease = (1f - t) * (1f - t);
        } else {
            // A negative panelOpenedAt counts as fully open; otherwise the cubic ease-out rises
            // fast, so t = 0.5 already gives ease 0.875.
            float t = be.panelOpenedAt < 0 ? 1f : Mth.clamp((now - be.panelOpenedAt) / (float) OPEN_MS, 0f, 1f);
            ease = 1f - (1f - t) * (1f - t) * (1f - t);
        }
        // Ease reaches 0 once the close animation ends, and from then on nothing is drawn.
        if (ease <= 0f) return;

        // Build progress, then the cursor: picked for the user, smoothed for
        // onlookers, and the element under it.
        ShipDockRenderer.Info live = ShipDockRenderer.INFO.get(be.getBlockPos());
        ShipPlans.Plan plan = be.plan() == null ? null : ShipPlans.get(be.plan());
        // Without a plan, total is 0 and ready stays false; without live info, done and wrong read
        // as 0.
        int total = plan == null ? 0 : plan.blocks().size();
        int done = live == null ? 0 : live.done();
        int wrong = live == null ? 0 : live.wrong();
        boolean ready = plan != null && done >= total && wrong == 0;
        // These fields are written back every frame so that content and the block entity can use
        // the current state; content reads panelComplete rather than ready.
        be.panelComplete = ready;
        be.panelCreative = mc.player.isCreative();
        // panelUser may be null, which simply makes mine false.
        boolean mine = mc.player.getUUID().equals(be.panelUser());
        double mx = -1;
        double my = -1;
        if (!closing && mine) {
            // The ray reaches 6 blocks from the eye; pick returns null when the view misses the
            // panel, which leaves the cursor at -1.
            double[] uv = fr.pick(HoloPanelClient.eye(mc, pt), mc.player.getViewVector(pt), 6.0);
            if (uv != null) {
                mx = uv[0];
                my = uv[1];
            }
        } else if (!closing && be.cursorX >= 0 && now - be.cursorAt < 2500) {
            // A negative shownX means no smoothed position yet, so it snaps to the cursor instead
            // of gliding in from -1.
            if (be.shownX < 0) {
                be.shownX = be.cursorX;
                be.shownY = be.cursorY;
            }
            // Each frame closes 30% of the gap: cursor at 100 and shown at 50 gives 65, then 75.5.
            be.shownX += (be.cursorX - be.shownX) * 0.3;
            be.shownY += (be.cursorY - be.shownY) * 0.3;
            mx = be.shownX;
            my = be.shownY;
        }
        // String.valueOf turns a null element into the text "null", which matches no id and so
        // acts as no hover; a negative mx gives an empty string.
        String hover = mx < 0 ? "" : String.valueOf(be.panelElementAt(mx, my));

        pose.pushPose();
        Vec3 c = fr.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        pose.translate(c.x, c.y, c.z);
        Vec3 r = fr.right();
        Vec3 u = fr.up();
        Vec3 n = fr.normal();
        // The rows are the frame's right, up and normal vectors, so panel x follows right and
        // panel y follows up; setFromNormalized expects them to be unit and orthogonal.
        pose.mulPose(new Quaternionf().setFromNormalized(new Matrix3f(
                (float) r.x, (float) r.y, (float) r.z,
                (float) u.x, (float) u.y, (float) u.z,
                (float) n.x, (float) n.y, (float) n.z)));
        pose.scale(1f, 0.04f + 0.96f * ease, 1f); // unroll / roll back
        // One panel unit is a hundredth of a block, so the 176-unit width spans 1.76 blocks, and
        // the negative y scale makes panel y grow downward like screen space.
        pose.scale(1f / 100f, -1f / 100f, 1f / 100f);
        pose.translate(-w / 2f, -h / 2f, 0f); // centre the panel on the frame
        HoloDraw.begin(buffers, ease);
        Matrix4f mat = pose.last().pose();
        HoloDraw.frame(mat, w, h, now);
        // Content appears only past 60% of the unroll, and the cursor only once the panel is fully
        // open.
        if (ease > 0.6f) {
            content(be, plan, live, total, done, wrong, pose, buffers, mat, w, hover);
        }
        if (mx >= 0 && ease >= 1f) HoloDraw.cursor(pose.last().pose(), (float) mx, (float) my, mine);
        pose.popPose();
    }

    /**
     * Draws everything inside the frame in panel units; hover is the id of the element under the
     * cursor, or an empty string.
     */
    private static void content(
        ShipDockBlockEntity be, ShipPlans.Plan plan, ShipDockRenderer.Info info, int total, int done, int wrong,
        PoseStack pose, MultiBufferSource buf, Matrix4f mat, int w, String hover
    ) {
        // Elements used with el must be present in this layout, or the frame throws; elements
        // fetched with find are optional and skipped when absent.
        var els = DockPanel.layout(be);
        HoloDraw.gem(mat, 15, 13, 5.5f);
        // The level suffix is hidden only for a level-1-or-lower plan with no next plan; a level 2
        // plan named X reads "X  2".
        var title = plan == null
            ? "POSTE D'AMARRAGE"
            : plan.name().toUpperCase(Locale.ROOT) + (plan.level() <= 1 && plan.next() == null ? "" : "  " + plan.level());
        HoloDraw.text(pose, buf, HoloDraw.wyn(title), 25, 9.9f, 0.78f, 0xF4F4F6, false);
        // Status priority: a recall under way, then a ship at sea, then a complete build, else
        // still building.
        var state = plan == null
            ? ""
            : be.recalling()
            ? "EN ROUTE"
            : be.hasShip() ? "EN MER" : be.panelComplete ? "PRÊT" : "EN CHANTIER";
        HoloDraw.textRight(pose, buf, Component.literal(state), w - 28, 11.2f, 0.55f, be.hasShip() ? 0x7FD3FF : be.panelComplete ? 0x7BD88F : 0xFE8C01);
        HoloDraw.button(mat, pose, buf, el(els, "close"), "×", hover.equals("close"), false, 1f);
        // With no plan only the instructions are drawn; everything after this reads plan fields.
        if (plan == null) {
            HoloDraw.textCenter(pose, buf, Component.literal("Pose un plan de bateau dans ce poste"), w / 2f, 60, 0.7f, 0x9A9AA6);
            HoloDraw.textCenter(pose, buf, Component.literal("(clic droit sur le poste avec le plan en main)"), w / 2f, 72, 0.55f, 0x9A9AA6);
            return;
        }
        int py = 30;
        // ─── Progress ────────────────────────────────────────────────────
        HoloDraw.label(pose, buf, "AVANCEMENT", 12, py);
        // done is capped at total, so 130 placed blocks of a 120-block plan reads 120 / 120.
        HoloDraw.textRight(pose, buf, Component.literal(Math.min(done, total) + " / " + total + " blocs"), w - 12, py - 0.5f, 0.62f, be.panelComplete ? 0x7BD88F : 0xF4F4F6);
        HoloDraw.roundRect(mat, 12, py + 9, w - 12, py + 13, 2, 0.25f, HoloDraw.argb(34, 0xFFFFFF), HoloDraw.argb(34, 0xFFFFFF));
        // 30 of 120 blocks gives 0.25, and the fill spans 12 to 12 + 152 × 0.25 = 50; below 1% no
        // fill is drawn.
        float prog = total == 0 ? 0 : Math.min(1, (float) done / total);
        if (prog > 0.01f) {
            HoloDraw.hgradRound(mat, 12, py + 9, 12 + (w - 24) * prog, py + 13, 0.4f, HoloDraw.argb(0xFF, be.panelComplete ? 0x3FA65A : 0xD25000), HoloDraw.argb(0xFF, be.panelComplete ? 0x7BD88F : 0xFFAF05));
        }
        // Top of the status block under the progress bar; each branch below draws in this same
        // area.
        int my = 52;
        if (be.recalling()) {
            long left = be.recallLeftMs();
            HoloDraw.text(pose, buf, Component.literal(be.recallStuck()
                ? "Ta place au poste est encombrée : dégage-la, ton navire s'amarrera"
                : left > 0
                ? "Ton navire revient : " + ShipDockBlockEntity.duration(left)
                : "Ton navire arrive au port…"), 12, my + 4, 0.55f, be.recallStuck() ? 0xFFB35C : 0x7FD3FF, false);
        } else if (be.hasShip()) {
            HoloDraw
                .text(pose, buf, Component.literal(shipNear(be)
                ? "Ton navire est là : amarre-le"
                : "Ton navire est en mer : fais-le revenir, il rentre tout seul"), 12, my + 4, 0.5f, 0x7FD3FF, false);
        } else if (be.panelComplete && upgradeParts(be, plan, els, pose, buf, mat, my)) {
            // The upgrade block drew its parts and status line.
        } else if (be.panelComplete) {
            HoloDraw.text(pose, buf, Component.literal("Le bateau est complet : il peut prendre la mer"), 12, my + 4, 0.6f, 0x7BD88F, false);
        } else if (info != null) {
            List<Map.Entry<Block, int[]>> left = new ArrayList<>();
            // counts maps each block to a pair of placed and needed counts; only blocks still
            // short are kept.
            for (var e : info.counts().entrySet()) if (e.getValue()[0] < e.getValue()[1]) left.add(e);
            // Sorted by shortfall, largest first: 10 of 40 planks (30 missing) comes before 0 of 5
            // of another block (5 missing).
            left.sort((a, b) -> (b.getValue()[1] - b.getValue()[0]) - (a.getValue()[1] - a.getValue()[0]));
            float x = 12;
            // At most six 24-unit tiles, 26 units apart; the rest are summed up as "+n" after the
            // last tile.
            for (int i = 0; i < Math.min(6, left.size()); i++) {
                var e = left.get(i);
                int miss = e.getValue()[1] - e.getValue()[0];
                HoloDraw.roundRect(mat, x, my, x + 24, my + 18, 2.5f, 0.25f, HoloDraw.argb(28, 0xFFFFFF), HoloDraw.argb(16, 0xFFFFFF));
                HoloDraw.item(pose, buf, new ItemStack(e.getKey().asItem()), x + 1, my + 1, 12);
                HoloDraw.textRight(pose, buf, Component.literal(String.valueOf(miss)), x + 23, my + 11.5f, 0.5f, 0xF4F4F6, 2.6f);
                x += 26;
            }
            if (left.size() > 6) HoloDraw.text(pose, buf, Component.literal("+" + (left.size() - 6)), x + 1, my + 6, 0.6f, 0x9A9AA6, false);
            if (wrong > 0) HoloDraw.text(pose, buf, Component.literal(wrong + (wrong > 1 ? " blocs mal placés (en rouge)" : " bloc mal placé (en rouge)")), 12, my + 21, 0.5f, 0xFFB35C, false);
        }
        // ─── Design tabs ────────────────────────────────────────────────
        String[][] tabs = { { "sail", "VOILE" }, { "bow", "PROUE" }, { "flag", "DRAPEAU" }, { "canons", "CANONS" } };
        for (String[] t : tabs) {
            var e = el(els, "tab:" + t[0]);
            boolean on = be.panelTab.equals(t[0]);
            HoloDraw.button(mat, pose, buf, e, t[1], hover.equals(e.id()), on, 0.5f);
        }
        String cannonTip = "";
        // Only the cannon tab draws the cannon rows; its returned tip joins the footer priority
        // below.
        if ("canons".equals(be.panelTab)) {
            cannonTip = cannons(be, plan, els, pose, buf, mat, w, hover);
        }
        // ─── Design grid ────────────────────────────────────────────────
        String chosen = be.panelTab.equals("sail") ? be.sail() : be.panelTab.equals("flag") ? be.flag() : be.bow();
        var mc = Minecraft.getInstance();
        String hoverName = "";
        for (var d : ShipDesigns.of(be.panelTab)) {
            // Element ids follow the form "d:kind:id"; designs the layout did not place are
            // skipped.
            var e = find(els, "d:" + d.kind() + ":" + d.id());
            if (e == null) continue;
            boolean own = ShipDesigns.owns(mc.player, d);
            boolean on = d.id().equals(chosen);
            boolean hv = hover.equals(e.id());
            // The hovered design's name becomes the footer text and outranks every other tip.
            if (hv) hoverName = d.name() + (own ? "" : " · verrouillé");
            float x0 = e.x();
            float y0 = e.y();
            float x1 = x0 + e.w();
            float y1 = y0 + e.h();
            HoloDraw.roundRect(mat, x0, y0, x1, y1, 3, 0.25f, HoloDraw.argb(on ? 52 : 22, on ? 0xFE8C01 : 0xFFFFFF), HoloDraw.argb(on ? 34 : 12, on ? 0xFE8C01 : 0xFFFFFF));
            float ix0 = x0 + 3;
            float iy0 = y0 + 3;
            float ix1 = x1 - 3;
            // The thumbnail is 60% as tall as its inner width: a 40-wide cell gives 34 by 20.4.
            float iy1 = y0 + 3 + (e.w() - 6) * 0.6f;
            if (d.texture() != null) {
                HoloDraw.image(mat, d.texture(), ix0, iy0, ix1, iy1, 0.4f);
            } else {
                HoloDraw.roundRect(mat, ix0, iy0, ix1, iy1, 2, 0.4f, HoloDraw.argb(0xFF, 0x3A3540), HoloDraw.argb(0xFF, 0x26232B));
                HoloDraw.textCenter(pose, buf, HoloDraw.wyn(d.name().substring(0, 1)), (ix0 + ix1) / 2, (iy0 + iy1) / 2 - 4, 1f, 0xFFAF05);
            }
            // Designs the player does not own get a dark overlay on the thumbnail and a dimmer
            // name.
            if (!own) HoloDraw.roundRect(mat, ix0, iy0, ix1, iy1, 2, 0.5f, HoloDraw.argb(176, 0x0F0E12), HoloDraw.argb(176, 0x0F0E12));
            HoloDraw.textCenter(pose, buf, Component.literal(fit(d.name(), 15)), (x0 + x1) / 2, iy1 + 2.5f, 0.45f, own ? 0xF4F4F6 : 0x9A9AA6);
            if (on || hv) HoloDraw.ring(mat, x0, y0, x1, y1, 3, on ? 1f : 0.7f, 0.45f, HoloDraw.argb(0xFF, 0xFFAF05), HoloDraw.argb(0xFF, 0xD25000));
        }
        var main = find(els, "launch");
        if (main != null) HoloDraw.button(mat, pose, buf, main, be.panelComplete ? "METTRE À L'EAU" : "METTRE À L'EAU (INCOMPLET)", hover.equals("launch"), be.panelComplete, 0.62f);
        // ─── Bottom actions ─────────────────────────────────────────────
        String armed = be.confirmPending();
        main = find(els, "moor");
        if (main != null) {
            boolean ask = "recall".equals(armed);
            // A recall in progress decides the label first; otherwise a pending confirmation, then
            // whether the ship is near enough to moor directly.
            String label = be.recalling()
                ? be.recallStuck() ? "PLACE ENCOMBRÉE" : be.recallLeftMs() > 0 ? "REVIENT : " + ShipDockBlockEntity.duration(be.recallLeftMs()).toUpperCase(Locale.ROOT) : "ARRIVE AU PORT…"
                : ask ? "CONFIRMER ?" : shipNear(be) ? "AMARRER LE NAVIRE" : "FAIRE REVENIR LE NAVIRE";
            // The moor button shows as active unless a recall is under way; a pending confirmation
            // also shows it as hovered.
            HoloDraw.button(mat, pose, buf, main, label, ask || hover.equals("moor"), !be.recalling(), 0.62f);
        }
        String[][] small = { { "takeplan", "REPRENDRE LE PLAN" }, { "upgrade", "AMÉLIORER" }, { "build", "CONSTRUIRE" }, { "forget", "RAPPELER LE NAVIRE" } };
        for (String[] s : small) {
            var e = find(els, s[0]);
            boolean ask = s[0].equals(armed);
            // Small actions are drawn only when laid out; an armed one shows both hovered and
            // active.
            if (e != null) HoloDraw.button(mat, pose, buf, e, ask ? "CONFIRMER ?" : s[1], ask || hover.equals(s[0]), ask, 0.45f);
        }
        // upgradeTip is only non-empty while an "up:" box is hovered.
        String upTip = upgradeTip(plan, hover);
        String s;
        // Footer priority: design name, cannon tip, upgrade part tip, then the hovered action's
        // help.
        if (!hoverName.isEmpty()) {
            s = hoverName;
        } else if (!cannonTip.isEmpty()) {
            s = cannonTip;
        } else if (!upTip.isEmpty()) {
            s = upTip;
        } else {
            s = switch (hover) {
                // Without a next plan the upgrade button gets no tip.
                case "upgrade" -> plan.next() == null
                ? ""
                : "Niveau suivant avec les pièces ci-dessus (prises dans ton inventaire)";
                case "takeplan" -> armed != null && armed.equals("takeplan")
                ? "Clic droit encore : le plan est repris, le poste libéré"
                : "Reprendre le plan (seulement si le navire n'est pas construit) — 2 clics";
                case "build" -> "Le navire se remonte tout seul, couche par couche (gratuit)";
                case "forget" -> armed != null && armed.equals("forget")
                ? "Clic droit encore pour confirmer"
                : "Ramener le navire au poste, en blocs (trop loin : l'oublier) — 2 clics";
                case "moor" -> be.recalling()
                ? "Ton navire rentre seul au port : il s'amarrera tout seul"
                : "recall".equals(armed)
                ? "Clic droit encore : il rentre seul, en quelques minutes"
                : shipNear(be) ? "Le navire redevient des blocs à sa place au poste" : "Il rentre tout seul au port (temps selon la distance) — 2 clics";
                default -> "";
            };
        }
        String foot = s;
        // Tips longer than 48 characters use the smaller 0.5 scale to stay inside the 176-unit
        // width.
        if (!foot.isEmpty()) HoloDraw.textCenter(pose, buf, Component.literal(foot), w / 2f, 234, foot.length() > 48 ? 0.5f : 0.6f, 0xFFAF05);
    }

    // Is the dock's ship loaded within 20 blocks of it?
    private static boolean shipNear(ShipDockBlockEntity be) {
        // Only ship entities loaded in the client level are seen, so a ship in an unloaded area
        // counts as not near.
        Minecraft mc = Minecraft.getInstance();
        UUID id = be.shipId();
        if (id == null || mc.level == null) return false;
        Vec3 c = Vec3.atCenterOf(be.getBlockPos());
        // The box reaches 24 blocks around the dock, wider than the 20-block test, and 400 is 20
        // squared, measured from the dock's centre.
        for (ShipEntity s : mc.level.getEntitiesOfClass(ShipEntity.class, new AABB(be.getBlockPos()).inflate(24))) {
            if (id.equals(s.getUUID()) && s.distanceToSqr(c) <= 400.0) return true;
        }
        return false;
    }


    /**
     * The upgrade block on a complete station: the next level's part boxes
     * (item + needed count, red while missing) and a status line. False when
     * there is nothing to upgrade.
     */
    private static boolean upgradeParts(
        ShipDockBlockEntity be, ShipPlans.Plan plan, List<HoloPanel.El> els, PoseStack pose, MultiBufferSource buf, Matrix4f mat,
        int my
    ) {
        // Returns false, having drawn nothing, when the plan has no next level or that level has
        // no cost.
        ShipPlans.Plan next = plan.next() == null ? null : ShipPlans.get(plan.next());
        if (next == null) return false;
        List<ShipUpgrades.Part> parts = ShipUpgrades.cost(next.id());
        if (parts.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        HoloDraw.label(pose, buf, "NIVEAU " + next.level(), 12, my + 6);
        for (int i = 0; i < parts.size(); i++) {
            var el = find(els, "up:" + i);
            // Parts are matched by index to "up:i" boxes; parts with no box are counted only in
            // the "+n" text.
            if (el == null) continue; // only the laid-out boxes are drawn
            ShipUpgrades.Part pt = parts.get(i);
            // A count is flagged as met when the held amount reaches it; with no player it is
            // never met.
            boolean ok = mc.player != null && ShipUpgrades.have(mc.player, pt.item()) >= pt.count();
            HoloDraw.roundRect(mat, el.x(), el.y(), el.x() + el.w(), el.y() + el.h(), 2.5f, 0.25f, HoloDraw.argb(28, 0xFFFFFF), HoloDraw.argb(16, 0xFFFFFF));
            HoloDraw.item(pose, buf, new ItemStack(pt.item()), el.x() + 1, el.y() + 1, 12);
            HoloDraw.textRight(pose, buf, Component.literal(String.valueOf(pt.count())), el.x() + el.w() - 1, el.y() + 11.5f, 0.5f, ok ? 0x7BD88F : 0xFFB35C, 2.6f);
        }
        // Parts past the fourth are summed up as "+n", so seven parts show "+3".
        if (parts.size() > 4) HoloDraw.text(pose, buf, Component.literal("+" + (parts.size() - 4)), 157, my + 6, 0.6f, 0x9A9AA6, false);
        boolean creative = mc.player != null && mc.player.isCreative();
        boolean all = mc.player != null && ShipUpgrades.missing(mc.player, next.id()).isEmpty();
        // Creative mode outranks the parts check, since the upgrade costs nothing there.
        String line = creative
            ? "Créatif : l'amélioration ne coûte rien"
            : all
            ? "Pièces réunies : « Améliorer » monte le niveau " + next.level()
            : "Il manque des pièces : vois le capitaine D'artagnan";
        HoloDraw.text(pose, buf, Component.literal(line), 12, my + 21, 0.5f, creative || all ? 0x7BD88F : 0xFFB35C, false);
        return true;
    }

    /** Footer text of the hovered upgrade part box: held / needed count. */
    private static String upgradeTip(ShipPlans.Plan plan, String hover) {
        // Box ids look like "up:2"; the index after the three-character prefix picks the part, and
        // a non-number or out-of-range index gives no tip.
        if (!hover.startsWith("up:") || plan.next() == null) return "";
        List<ShipUpgrades.Part> parts = ShipUpgrades.cost(plan.next());
        int i;
        try {
            i = Integer.parseInt(hover.substring(3));
        } catch (NumberFormatException e) {
            return "";
        }
        if (i < 0 || i >= parts.size()) return "";
        ShipUpgrades.Part pt = parts.get(i);
        var mc = Minecraft.getInstance();
        int have = mc.player == null ? 0 : ShipUpgrades.have(mc.player, pt.item());
        // The held count is capped at the need: holding 9 of a part that needs 4 reads "4 / 4".
        return new ItemStack(pt.item()).getHoverName().getString() + " : " + Math.min(have, pt.count()) + " / " + pt.count() + " sur toi";
    }

    /**
     * CANONS tab body: the station's cannon reserve, the unlock button and a
     * row per tier to mount or remove cannons. Returns the footer tip.
     */
    private static String cannons(
        ShipDockBlockEntity be, ShipPlans.Plan plan, List<HoloPanel.El> els, PoseStack pose, MultiBufferSource buf, Matrix4f mat,
        int w, String hover
    ) {
        // Returns the footer tip for whichever cannon element is hovered, or an empty string.
        Minecraft mc = Minecraft.getInstance();
        int slots = plan.cannons().size();
        // cannonsMounted is indexed by tier minus one; aboard sums all three tiers.
        int[] on = be.cannonsMounted();
        int aboard = on[0] + on[1] + on[2];
        int free = be.cannonSlotsFree();
        boolean sea = be.hasShip();
        // Locked only when the plan has cannon slots and they are not unlocked yet; a plan with no
        // slots is never locked.
        boolean locked = slots > 0 && !be.cannonsUnlocked();
        int y0 = 99;
        // Reserve line : the unlock button, or the slot tally once open.
        HoloDraw.label(pose, buf, "RÉSERVE DU POSTE", 12, y0 + 1);
        // When the layout includes the "cannons" unlock button it replaces the slot tally.
        var un = find(els, "cannons");
        if (un != null) {
            HoloDraw.button(mat, pose, buf, un, "DÉBLOQUER (" + slots + ")", hover.equals("cannons"), true, 0.45f);
        } else {
            HoloDraw.textRight(pose, buf, Component.literal(slots == 0
                ? "aucun emplacement" : (sea ? "en mer : " : "à bord : ") + aboard + " / " + slots), w - 12, y0 + 0.5f, 0.55f, sea ? 0x7FD3FF : aboard > 0 ? 0x7BD88F : 0x9A9AA6);
        }
        // The tips treat a positive tier as a cannon held in the main hand.
        int held = mc.player == null ? 0 : ShipCannonBlock.tierOf(mc.player.getMainHandItem());
        String tip = "";
        for (int t = 1; t <= 3; t++) {
            var cell = find(els, "cs:" + t);
            var mi = find(els, "cm:" + t);
            var pl = find(els, "cp:" + t);
            // A tier row is drawn only when its tile and both buttons are laid out.
            if (cell == null || mi == null || pl == null) continue;
            int ry = cell.y();
            int stock = be.cannonStock(t);
            int n = on[t - 1];
            // The tile is a drop zone: hold a cannon, click to stow
            // (shift : the whole stack of it).
            HoloDraw.slot(mat, pose, buf, cell, ItemStack.EMPTY, hover.equals(cell.id()));
            HoloDraw.item(pose, buf, ShipCannonBlock.item(t, 1), cell.x() + 1, ry + 1, cell.w() - 2);
            // An empty tier dims its tile; otherwise the stock count sits in the tile's corner.
            if (stock == 0) HoloDraw.roundRect(mat, cell.x() + 1.5f, ry + 1.5f, cell.x() + cell.w() - 1.5f, ry + cell.h() - 1.5f, 2, 0.5f, HoloDraw.argb(168, 0x0F0E12), HoloDraw.argb(168, 0x0F0E12));
            else HoloDraw.textRight(pose, buf, Component.literal(String.valueOf(stock)), cell.x() + cell.w() - 0.5f, ry + cell.h() - 5.5f, 0.55f, 0xFFFFFF, 0.65f);
            HoloDraw.text(pose, buf, HoloDraw.wyn("CANON T" + t), 36, ry + 2.5f, 0.6f, 0xF4F4F6, false);
            HoloDraw.text(pose, buf, Component.literal(stock == 0 ? "aucun en réserve" : stock + " en réserve"), 36, ry + 11, 0.45f, 0x9A9AA6, false);
            // [-]  ×n  [+] — greyed when the action is unavailable.
            boolean canMinus = !sea && n > 0;
            // Mounting needs the ship docked, slots unlocked and present, stock of this tier and a
            // free slot; unmounting needs only the ship docked and one mounted.
            boolean canPlus = !sea && !locked && slots > 0 && stock > 0 && free > 0;
            small(mat, pose, buf, mi, "−", hover.equals(mi.id()), canMinus);
            small(mat, pose, buf, pl, "+", hover.equals(pl.id()), canPlus);
            // The count sits midway between the minus button's right edge and the plus button's
            // left: minus at 100 with width 10 and plus at 130 gives 120.
            HoloDraw.textCenter(pose, buf, HoloDraw.wyn("× " + n), (mi.x() + mi.w() + pl.x()) / 2f, ry + 5, 0.75f, n > 0 ? 0xF4F4F6 : 0x9A9AA6);
            if (hover.equals(cell.id())) tip = held > 0
                ? "Clic : ranger ce canon T" + held + " (Maj : toute la pile)"
                : stock > 0 ? "Main vide : reprendre un canon T" + t + " (Maj : tous)" : "Clic avec un canon en main : le ranger ici";
            else if (hover.equals(mi.id())) tip = sea ? "Navire en mer : amarre-le pour changer ses canons" : n > 0 ? "Démonter un canon T" + t + " : il revient dans la réserve" : "Aucun canon T" + t + " monté sur le navire";
            else if (hover.equals(pl.id())) tip = sea ? "Navire en mer : amarre-le pour changer ses canons" : slots == 0 ? "Ce bateau n'a pas d'emplacement de canon" : locked ? "Débloque d'abord les emplacements (en haut)" : stock == 0 ? "Aucun canon T" + t + " en réserve : range-en un" : free == 0 ? "Tous les emplacements sont pris (" + slots + " / " + slots + ")" : "Monter un canon T" + t + " sur le navire (Maj : tous)";
        }
        // Hovering the unlock button overrides any row tip.
        if (hover.equals("cannons")) tip = "Débloquer les " + slots + " emplacements de canon du navire";
        return tip;
    }

    /** A −/+ button: a live one when enabled, otherwise the disabled kit piece. */
    private static void small(Matrix4f mat, PoseStack pose, MultiBufferSource buf, HoloPanel.El e, String t, boolean hover, boolean on) {
        // An enabled button is drawn like any other button, never shown as active.
        if (on) {
            HoloDraw.button(mat, pose, buf, e, t, hover, false, 1f);
            return;
        }
        Kit.Piece kit = Kit.BTN_DISABLED;
        // The disabled nine-slice is scaled to the element's height: a 12-high element with a
        // 16-high kit piece gives 0.75.
        Kit.nine(mat, HoloDraw.src, kit, e.x(), e.y(), e.x() + e.w(), e.y() + e.h(), (float) e.h() / kit.h(), 0.25f, HoloDraw.argb(0xFF, 0xFFFFFF));
        HoloDraw.textCenter(pose, buf, Component.literal(t), e.x() + e.w() / 2f, e.y() + e.h() / 2f - 4, 1f, 0x9A9AA6);
    }

    /**
     * Longer strings keep n − 1 characters plus an ellipsis, n in all: a 20-character name with n
     * = 15 keeps 14 characters and the "…".
     */
    private static String fit(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    /**
     * Linear scan that returns the first element with a matching id, or null.
     */
    private static HoloPanel.El find(List<HoloPanel.El> els, String id) {
        for (var e : els) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    /**
     * For elements that must exist: a missing id throws IllegalArgumentException carrying that id,
     * which ends the frame's drawing.
     */
    private static HoloPanel.El el(List<HoloPanel.El> els, String id) {
        var e = find(els, id);
        if (e == null) throw new IllegalArgumentException(id);
        return e;
    }
}
