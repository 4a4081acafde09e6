/*
 * Draws a machine's holographic panel in world space from the state its block entity holds.
 * `render` works out an open or close easing from timestamps and finds the pointer, either the
 * local player's ray hit or a smoothed copy of a remote user's cursor. It then lays a pixel-scaled
 * card on the chosen side frame and, once the panel is mostly open, hands off to `content`,
 * `recipe` and `list`. Hover is resolved once per frame into an element id that every button and
 * slot compares against, and all element geometry is looked up by id through `el`.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.client.farming.StationLabel;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.render.HoloLate;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.mining.HoloPanel.El;
import com.dornetor.mod.mining.HoloPanel.Frame;
import com.dornetor.mod.mining.HoloPanel.Rows;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineRecipes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Renders the holographic panel of a machine on its side: its slots, its
 * generator readout, its recipe queue and, for machines that have one, the
 * recipe list beside it, all drawn from the data the block entity holds.
 */
public final class HoloPanelRenderer {

    /**
     * Only static methods; never instantiated.
     */
    private HoloPanelRenderer() {}

    /**
     * Length of the closing fade in milliseconds; the opening uses its own 280 ms duration inside
     * render.
     */
    public static final int CLOSE_MS = 240;

    public static void render(MachineBlockEntity be, float pt, PoseStack pose,
                              MultiBufferSource buffers) {
        // When HoloLate.defer accepts the call, it gets a lambda that re-enters render with its
        // own pose and buffers, so this pass returns without drawing.
        if (HoloLate.defer(pose, (p, b) -> render(be, pt, p, b))) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        Machine m = be.machine();
        long now = Util.getMillis();
        // No panel user means the panel is closing or closed. closedSide is then used instead of
        // panelSide, so the fade plays on the side the panel was last open on.
        boolean shut = be.panelUser() == null;
        Frame fr = be.frameFor(shut ? be.closedSide : be.panelSide());
        int h = HoloPanel.height(m);
        int w = 176;
        final int LW = 128;

        // ---- open / close animation ----------------------------------------------------------------------
        float ease;
        if (shut) {
            // t runs from 0 to 1 over CLOSE_MS and is clamped, so a stale panelClosedAt just gives
            // t = 1. Example: 120 ms after closing, t = 0.5 and ease = 0.25.
            float t = Mth.clamp((now - be.panelClosedAt) / (float) CLOSE_MS, 0, 1);
            ease = (1 - t) * (1 - t);   // close fades out softly
        } else {
            // A negative panelOpenedAt counts as fully open (t = 1), with no animation. Otherwise,
            // 140 ms after opening, t = 0.5 and ease = 1 - 0.125 = 0.875.
            float t = be.panelOpenedAt < 0 ? 1
                    : Mth.clamp((now - be.panelOpenedAt) / 280f, 0, 1);
            ease = 1 - (1 - t) * (1 - t) * (1 - t);      // easeOutCubic
        }
        // A finished close gives ease 0; nothing is drawn, not even the frame.
        if (ease <= 0) return;
        boolean mine = mc.player.getUUID().equals(be.panelUser());

        // ---- the pointer, in panel pixels ----------------------------------------------------------------
        double cx = -1, cy = -1;
        if (!shut) {
            if (mine) {
                // Only the panel's own user casts a ray from the eye along the view vector, with a
                // reach of 6 and the machine's left margin. A miss leaves the pointer at -1, -1.
                double[] p = fr.pick(HoloPanelClient.eye(mc, pt),
                        mc.player.getViewVector(pt), 6.0, HoloPanel.leftPx(m));
                if (p != null) { cx = p[0]; cy = p[1]; }
            } else if (be.cursorX >= 0 && now - be.cursorAt < 2500) {
                // A negative shownX means no cursor was shown last frame, so it snaps to the
                // remote position instead of gliding in from -1.
                if (be.shownX < 0) { be.shownX = be.cursorX; be.shownY = be.cursorY; }
                // Each frame closes 30% of the remaining gap. Example: shown 0, remote 100 gives
                // 30, then 51, then 65.7.
                be.shownX += (be.cursorX - be.shownX) * 0.3;   // glide the shown cursor
                be.shownY += (be.cursorY - be.shownY) * 0.3;   // toward the remote one
                cx = be.shownX; cy = be.shownY;
            } else { be.shownX = be.shownY = -1; }
        }
        // A point further left than the pickable area hovers nothing.
        El hover = cx < -HoloPanel.leftPx(m) ? null
                : HoloPanel.at(m, be.tier(), cx, cy);

        // ---- the card -------------------------------------------------------------------------------------
        pose.pushPose();
        // The frame centre is in world coordinates; subtracting the block's corner makes it
        // relative to the pose, which is expected to sit at the block origin.
        Vec3 c = fr.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        pose.translate(c.x, c.y, c.z);
        // The three frame axes become the columns of the rotation, so local x follows right, y
        // follows up and z follows the normal. setFromNormalized needs them orthonormal.
        Vec3 r = fr.right(), u = fr.up(), n = fr.normal();
        pose.mulPose(new Quaternionf().setFromNormalized(
                new Matrix3f((float) r.x, (float) r.y, (float) r.z,
                        (float) u.x, (float) u.y, (float) u.z,
                        (float) n.x, (float) n.y, (float) n.z)));
        // Unfold from the spine: full width from the first frame, only the
        // height grows with the animation.
        pose.scale(1f, 0.04f + 0.96f * ease, 1f);
        // One panel pixel is 0.01 block, so a 176-pixel card is 1.76 blocks wide. The negative y
        // makes pixel rows grow downward, as in a GUI.
        pose.scale(0.01f, -0.01f, 0.01f);
        // Moves the origin to the card's top-left corner so the frame centre sits in the middle of
        // the card.
        pose.translate(-w / 2f, -h / 2f, 0);

        // The eased value goes to HoloDraw before any shape is drawn.
        HoloDraw.begin(buffers, ease);
        Matrix4f mat = pose.last().pose();

        // The main panel, then, when the machine has one, the RECIPES panel beside it.
        HoloDraw.frame(mat, w, h, now);
        // The recipe list frame is drawn at listX0 in its own pushed pose, so the main card's
        // matrix in mat stays untouched.
        if (HoloPanel.hasList(m)) {
            pose.pushPose();
            pose.translate(HoloPanel.listX0(), 0, 0);
            HoloDraw.frame(pose.last().pose(), LW, h, now);
            pose.popPose();
        }

        // ---- content -------------------------------------------------------------------------------------
        if (ease > 0.6f) content(be, m, pose, buffers, w, h, hover);
        if (ease > 0.6f && HoloPanel.hasList(m)) {
            // The list only needs the hovered id, with an empty string meaning nothing hovered.
            list(be, m, pose, buffers, h, hover == null ? "" : hover.id());
        }

        // ---- cursor ---------------------------------------------------------------------------------------
        // Drawn last, only once the opening has settled: the holo appears as a
        // whole, not half-grown.
        if (cx > -HoloPanel.leftPx(m) && ease >= 1f) {
            HoloDraw.cursor(pose.last().pose(), (float) cx, (float) cy, mine);
        }

        pose.popPose();
    }

    // ==================================================================================================
    //  panel content
    // ==================================================================================================

    private static void content(MachineBlockEntity be, Machine m, PoseStack pose,
                                MultiBufferSource buf, int w, int h, El hover) {
        // Every element below compares its id with hoverId, so a single string comparison gives
        // each one its highlight.
        Matrix4f mat = pose.last().pose();
        Rows rr = HoloPanel.rows(m);
        String hoverId = hover == null ? "" : hover.id();

        // title bar
        HoloDraw.gem(mat, 15, 13, 5.5f);
        // Working shows the remaining time as a clock; otherwise a fixed stopped label.
        String state = be.working() ? "EN COURS  " + StationLabel.clock(be.remainingTicks()) : "À L'ARRÊT";
        Component title = HoloDraw.wyn(m.label.toUpperCase(Locale.ROOT) + "  T" + be.tier());
        Font tf = Minecraft.getInstance().font;
        // Space left for the title between its x of 25 and the state text, which is right-aligned
        // at w - 28 and drawn at scale 0.55. Example: w 176 and state width 60 give 176 - 28 - 33
        // - 4 - 25 = 86.
        float room = w - 28 - tf.width(state) * 0.55f - 4 - 25;   // 25 = the title's own x
        // The title scale is capped at 0.78 and shrinks to fit room. With room 86 and a title
        // width of 150, the scale is about 0.57. Max(1, …) guards against a zero width.
        HoloDraw.text(pose, buf, title, 25, 9.9f, Math.min(0.78f, room / Math.max(1, tf.width(title))),
                0xF4F4F6, false);
        HoloDraw.textRight(pose, buf, Component.literal(state), w - 28, 11.2f, 0.55f,
                be.working() ? 0xFE8C01 : 0x9A9AA6);
        // el throws if the machine's layout has no element with this id, so each machine's layout
        // must provide a close button.
        HoloDraw.button(mat, pose, buf, el(m, "close"), "×", hoverId.equals("close"), false, 1f);

        // input
        if (m == Machine.STEAM_ENGINE) {   // no input: it shows its water and the blocks it drives
            int iy0 = rr.input();
            HoloDraw.label(pose, buf, "EAU", 12, iy0 - 8);
            HoloDraw.text(pose, buf, HoloDraw.wyn(be.water() ? "PLEINE" : "VIDE"), 12, iy0 + 2, 0.7f,
                    be.water() ? 0x7FB2FF : 0xFFB35C, false);
            if (!be.water()) HoloDraw.text(pose, buf, Component.literal("verse un seau d'eau"),
                    12, iy0 + 10, 0.45f, 0x9A9AA6, false);
            HoloDraw.label(pose, buf, "ENTRAÎNE", 12, iy0 + 20);
            // steamLinked is negative when too many blocks are linked and shows TROP; only a
            // positive count is drawn green.
            int n = be.steamLinked();
            HoloDraw.text(pose, buf, HoloDraw.wyn(n < 0 ? "TROP" : n + " / 32"),
                    12, iy0 + 30, 0.7f, n > 0 ? 0x7BD88F : 0xFFB35C, false);
            HoloDraw.text(pose, buf, Component.literal(n < 0 ? "trop de blocs reliés" : "blocs (arbres, tapis)"),
                    12, iy0 + 38, 0.45f, 0x9A9AA6, false);
        } else {
        HoloDraw.label(pose, buf, m == Machine.BLAST_FURNACE ? "MINERAI BRUT" : "ENTRÉE",
                12, rr.input() - 8);
        }
        // Slot positions come from the tier-aware layout. Each slot kind reads the matching
        // container at the element's index; other kinds are drawn elsewhere.
        for (El e : HoloPanel.layout(m, be.tier())) switch (e.kind()) {
            case IN -> HoloDraw.slot(mat, pose, buf, e, be.input.getItem(e.index()),
                    hoverId.equals(e.id()));
            case FUEL -> HoloDraw.slot(mat, pose, buf, e, be.fuelBox.getItem(e.index()),
                    hoverId.equals(e.id()));
            case OUT -> HoloDraw.slot(mat, pose, buf, e, be.output.getItem(e.index()),
                    hoverId.equals(e.id()));
            default -> {}
        }

        // generator
        int iy = rr.input();
        // Exactly one generator readout is drawn, in priority order: fuel, stored energy, water,
        // blower.
        if (m.fuel) {
            HoloDraw.label(pose, buf, "CHARBON", 96, iy - 8);
            int ops = be.fuelOps();
            // Heated machines show their temperature instead of an operation count. It is green
            // once hot, amber while fuel remains, orange otherwise.
            if (m.heated()) {
                int c = Math.round(be.heat());
                HoloDraw.textRight(pose, buf, HoloDraw.wyn(c + " °C"), w - 12, iy - 9, 0.6f,
                        be.hot() ? 0x7BD88F : ops > 0 ? 0xFFAF05 : 0xFFB35C);
            } else HoloDraw.textRight(pose, buf,
                    Component.literal(ops + (ops > 1 ? " opérations" : " opération")), w - 12, iy - 8, 0.5f,
                    ops > 0 ? 0x9A9AA6 : 0xFFB35C);
        } else if (be.capacity() > 0) {
            HoloDraw.label(pose, buf, "COURANT", 132, iy - 8);
            HoloDraw.text(pose, buf, HoloDraw.wyn(be.energy() + " FE"), 132, iy + 2, 0.7f,
                    be.energy() > 0 ? 0x7FD3FF : 0xFFB35C, false);
            HoloDraw.text(pose, buf, Component.literal("sur " + be.capacity()), 132, iy + 9, 0.5f,
                    0x9A9AA6, false);
            // Fill fraction of the 32-pixel bar, capped at 1. Example: 500 of 2000 FE gives 0.25,
            // an 8-pixel fill.
            float f = Math.min(1f, (float) be.energy() / Math.max(1, be.capacity()));
            HoloDraw.roundRect(mat, 132, iy + 17, 164, iy + 20, 1.5f, 0.25f,
                    HoloDraw.argb(0x22, 0xFFFFFF), HoloDraw.argb(0x22, 0xFFFFFF));
            // Fills under 2% are skipped so the rounded bar never draws a sliver.
            if (f > 0.02f) HoloDraw.hgradRound(mat, 132, iy + 17, 132 + 32 * f, iy + 20, 0.4f,
                    HoloDraw.argb(0xFF, 0x3A8EF0), HoloDraw.argb(0xFF, 0x9ADCFF));
            if (!be.hasProducers()) HoloDraw.text(pose, buf, Component.literal("aucun générateur relié"),
                    132, iy + 25, 0.45f, 0xFFB35C, false);
        } else if (m.needsWater()) {
            HoloDraw.label(pose, buf, "EAU", 132, iy - 8);
            HoloDraw.text(pose, buf, HoloDraw.wyn(be.water() ? "PLEIN" : "VIDE"), 132, iy + 2, 0.7f,
                    be.water() ? 0x7FB2FF : 0xFFB35C, false);
            if (!be.water()) HoloDraw.text(pose, buf, Component.literal("verse un seau d'eau"),
                    132, iy + 10, 0.45f, 0x9A9AA6, false);
        } else if (m == Machine.CONVERTER) {
            HoloDraw.label(pose, buf, "SOUFFLERIE", 132, iy - 8);
            HoloDraw.text(pose, buf,
                    HoloDraw.wyn(be.blowerLinked() ? "RELIÉE" : "ABSENTE"), 132, iy + 2,
                    0.7f, be.blowerLinked() ? 0x7BD88F : 0xFFB35C, false);
            if (!be.blowerLinked()) HoloDraw.text(pose, buf, Component.literal("colle une soufflerie"),
                    132, iy + 10, 0.45f, 0x9A9AA6, false);
        }

        // recipe rows (queued)
        if (m.queued()) recipe(be, m, pose, buf, mat, rr, w, hoverId);

        // progress
        int py = rr.progress();
        String what;
        int col;
        // The steam engine reports how many blocks it drives; a status text overrides the idle
        // label and turns the line orange.
        if (m == Machine.STEAM_ENGINE) {
            what = be.working()
                    ? "En marche · la vapeur entraîne " + Math.max(0, be.steamLinked()) + " blocs"
                    : !be.status().isEmpty() ? be.status() : "À l'arrêt";
            col = be.working() && be.status().isEmpty() ? 0x7BD88F : 0xFFB35C;
        } else if (be.working()) {
            what = m.verb + " · " + StationLabel.clock(be.remainingTicks());
            col = 0xF4F4F6;
        } else if (!be.status().isEmpty()) { what = be.status(); col = 0xFFB35C; }
        else { what = m.queued() && be.queue().isEmpty()
                ? "Ajoute une commande à la file" : "En attente de matières"; col = 0x9A9AA6; }
        // The item being worked on, to the left of the line.
        float tx = 12;
        // An item icon takes the first 12 pixels, so the text moves from x 12 to 24 and gains the
        // item's name.
        if (be.working() && !be.current().isEmpty()) {
            HoloDraw.item(pose, buf, be.current(), 12, py - 2, 9);
            tx = 24;
            what = what + "  ·  " + be.current().getHoverName().getString();
        }
        // Text scale, capped at 0.7, is fitted so the line ends by x 130, short of the
        // right-aligned percentage.
        float ts = Math.min(0.7f, (130 - tx) / Math.max(1, Minecraft.getInstance().font.width(what)));
        HoloDraw.text(pose, buf, Component.literal(what), tx, py, ts, col, false);
        float prog = be.progress(0);
        if (be.working()) HoloDraw.textRight(pose, buf,
                Component.literal(Math.round(prog * 100) + " %"), w - 12, py, 0.7f, 0xFE8C01);

        // The track spans 12 to w - 12. The fill below is inset by 1.6 pixels on each side and
        // grows with prog. Example: w 176 and prog 0.5 end it at 13.6 + 148.8 × 0.5 = 88.
        Kit.nine(mat, buf, Kit.BAR_TRACK, 12, py + 9, w - 12, py + 15, 0.1764706f, 0.25f,
                HoloDraw.argb(0xFF, 0xFFFFFF));
        if (prog > 0.01f) {
            float x1 = 13.6f + (w - 27.2f) * prog;
            Kit.fill(mat, buf, Kit.BAR_ORANGE, 13.6f, py + 10.4f, x1, py + 13.6f, 0.4f,
                    HoloDraw.argb(0xFF, 0xFFFFFF));
        }

        // output
        if (m.kind != Machine.Kind.GENERATOR) {
            HoloDraw.label(pose, buf, "SORTIE", 12, rr.output() - 10);
            HoloDraw.button(mat, pose, buf, el(m, "take"), "TOUT PRENDRE",
                    hoverId.equals("take"), false, 0.55f);
        }

        // footer: the readout of whatever the cursor is on
        String foot = be.note();
        int fc = 0xF4F4F6;
        if (foot.isEmpty() && hover != null && hover.kind() != HoloPanel.Kind.BUTTON) {
            ItemStack s = stackOf(be, hover);
            if (!s.isEmpty()) {
                foot = s.getHoverName().getString()
                        + (s.getCount() > 1 ? "  × " + s.getCount() : "");
                fc = 0xFFAF05;
            }
        }
        // Hovering a recipe in the list shows what it costs and what it makes.
        if (foot.isEmpty() && hover != null && hover.kind() == HoloPanel.Kind.PICK) {
            List<MachineRecipes.Alloy> all = MachineRecipes.alloys(m);
            // List rows are indexed within a page of 13, so the page offset gives the recipe
            // index. The bounds check covers rows past the end of the list.
            int i = be.listPage() * 13 + hover.index();
            if (i >= 0 && i < all.size()) {
                MachineRecipes.Alloy r = all.get(i);
                StringBuilder sb = new StringBuilder();
                sb.append(r.countA()).append("× ").append(new ItemStack(r.a().get()).getHoverName().getString());
                if (r.two()) sb.append(" + ").append(r.countB()).append("× ")
                        .append(new ItemStack(r.b().get()).getHoverName().getString());
                sb.append(" → ").append(r.count()).append("× ")
                        .append(MachineRecipes.result(r).getHoverName().getString());
                // A recipe the machine may not run names the tier it needs, and its footer turns
                // orange.
                if (!be.allows(r)) sb.append("  (T").append(MachineRecipes.tier(m, r)).append(" requis)");
                foot = sb.toString();
                fc = be.allows(r) ? 0xFFAF05 : 0xFFB35C;
            }
        }
        if (!foot.isEmpty()) {
            // Long footers (over 50 characters) start smaller, and any footer shrinks further to
            // fit w - 16 pixels.
            float fs = Math.min(foot.length() > 50 ? 0.5f : 0.62f,
                    (w - 16) / Math.max(1f, Minecraft.getInstance().font.width(foot)));
            HoloDraw.textCenter(pose, buf, Component.literal(foot), w / 2f, rr.footer(), fs, fc);
        }
    }

    /** RECIPE / QUANTITY / +ADD / QUEUE with its rows, under the slots. */
    private static void recipe(MachineBlockEntity be, Machine m, PoseStack pose,
                               MultiBufferSource buf, Matrix4f mat, Rows rr, int w, String hoverId) {
        // Layout positions for the recipe, quantity and queue rows all come from Rows, so these y
        // values stay in step with the hit areas.
        int ry = rr.recipe();
        HoloDraw.label(pose, buf, "RECETTE", 12, ry - 8);
        HoloDraw.button(mat, pose, buf, el(m, "prev"), "‹", hoverId.equals("prev"), false, 1f);
        HoloDraw.button(mat, pose, buf, el(m, "next"), "›", hoverId.equals("next"), false, 1f);
        HoloDraw.roundRect(mat, 28, ry, w - 28, ry + 24, 3, 0.25f,
                HoloDraw.argb(24, 0xFFFFFF), HoloDraw.argb(16, 0xFFFFFF));
        MachineRecipes.Alloy r = be.selectedRecipe();
        if (r != null) {
            boolean ok = be.allows(r);
            HoloDraw.item(pose, buf, MachineRecipes.result(r), 31, ry + 4, 16);
            String nm = r.name();
            // The name scale fits the space from x 51 to the right edge of the box, less 4 pixels.
            float ns = Math.min(0.68f, (w - 28 - 51 - 4) / Math.max(1f, Minecraft.getInstance().font.width(nm)));
            HoloDraw.text(pose, buf, Component.literal(nm), 51, ry + 3.5f, ns,
                    ok ? 0xF4F4F6 : 0x9A9AA6, false);
            if (!ok) HoloDraw.textRight(pose, buf,
                    HoloDraw.wyn("T" + MachineRecipes.tier(m, r) + " REQUIS"), w - 31, ry + 14, 0.5f, 0xFFB35C);
            float x = 51;
            // Ingredients are gathered as supplier and count pairs. The first ingredient, the
            // optional second and each extra (counted as 1) share one drawing loop.
            List<Object[]> parts = new ArrayList<>();
            parts.add(new Object[]{ r.a(), r.countA() });
            if (r.two()) parts.add(new Object[]{ r.b(), r.countB() });
            for (Supplier<Item> s : r.more()) parts.add(new Object[]{ s, 1 });
            for (Object[] o : parts) {
                Item it =
                        ((Supplier<Item>) o[0]).get();
                int need = (Integer) o[1];
                // Each count turns green when the machine already holds at least that many of the
                // item.
                int have = be.count(it);
                String t = need + "×";
                HoloDraw.text(pose, buf, Component.literal(t), x, ry + 14, 0.6f,
                        have >= need ? 0x7BD88F : 0xFFB35C, false);
                // x advances by the scaled width of the count text plus 1, then by 12 past the
                // 9-pixel icon, so entries never overlap.
                x += Minecraft.getInstance().font.width(t) * 0.6f + 1;
                HoloDraw.item(pose, buf, new ItemStack(it), x, ry + 12, 9);
                x += 12;
            }
        }
        int cy = rr.count();
        HoloDraw.label(pose, buf, "QUANTITÉ", 12, cy + 2.5f);
        HoloDraw.button(mat, pose, buf, el(m, "minus"), "−", hoverId.equals("minus"), false, 1f);
        HoloDraw.button(mat, pose, buf, el(m, "plus"), "+", hoverId.equals("plus"), false, 1f);
        // The chosen quantity is centred at x 98, between the minus and plus buttons.
        HoloDraw.textCenter(pose, buf, HoloDraw.wyn("× " + be.panelCount()),
                98, cy + 2, 0.85f, 0xF4F4F6);
        HoloDraw.button(mat, pose, buf, el(m, "add"), "AJOUTER", hoverId.equals("add"),
                true, 0.6f);

        int qy = rr.queue();
        HoloDraw.label(pose, buf, "FILE", 12, qy + 4.5f);
        List<MachineBlockEntity.Order> q = be.queue();
        if (q.isEmpty()) HoloDraw.text(pose, buf, Component.literal("vide"),
                44, qy + 4.5f, 0.6f, 0x9A9AA6, false);
        for (int i = 0; i < q.size(); i++) {
            // Each order needs a matching q:i element in the layout; el throws for an index the
            // layout does not define.
            El e = el(m, "q:" + i);
            boolean hv = hoverId.equals(e.id());
            HoloDraw.roundRect(mat, e.x(), e.y(), e.x() + e.w(), e.y() + e.h(), 2.5f, 0.25f,
                    HoloDraw.argb(hv ? 0x40 : 0x1C, hv ? 0xE5484D : 0xFFFFFF),
                    HoloDraw.argb(hv ? 0x30 : 0x12, hv ? 0xE5484D : 0xFFFFFF));
            // Only the first order gets the orange ring while the machine works.
            if (i == 0 && be.working())
                HoloDraw.ring(mat, e.x(), e.y(), e.x() + e.w(), e.y() + e.h(), 2.5f, 0.7f, 0.4f,
                        HoloDraw.argb(0xFF, 0xFE8C01), HoloDraw.argb(0xFF, 0xD25000));
            // Each order shows the item it makes; the label gives its count.
            MachineRecipes.Alloy a = MachineRecipes.alloy(m, q.get(i).alloy);
            // An order whose recipe id no longer resolves keeps its box and count but has no icon.
            if (a != null)
                HoloDraw.item(pose, buf, new ItemStack(a.out().get()), e.x() + 1, e.y() + 1, 11);
            // A hovered order shows × in place of its count and is tinted red.
            HoloDraw.textRight(pose, buf,
                    Component.literal(hv ? "×" : String.valueOf(q.get(i).count)),
                    e.x() + e.w() - 1, e.y() + e.h() - 6.5f, 0.55f,
                    hv ? 0xFFFFFF : 0xF4F4F6);
        }
    }

    /**
     * The RECIPES panel beside the machine: the recipes it can make, paged,
     * with the selected one highlighted and each one's required tier.
     */
    private static void list(MachineBlockEntity be, Machine m, PoseStack pose,
                             MultiBufferSource buf, int h, String hoverId) {
        // All x positions are offset by listX0, the same offset render used for this panel's
        // frame.
        Matrix4f mat = pose.last().pose();
        int x0 = HoloPanel.listX0();
        int lw = 128;
        HoloDraw.gem(mat, x0 + 15, 13, 5.5f);
        HoloDraw.text(pose, buf, HoloDraw.wyn("RECETTES"), x0 + 25, 9.9f, 0.78f, 0xF4F4F6, false);

        List<MachineRecipes.Alloy> all = MachineRecipes.alloys(m);
        // Pages hold 13 recipes, rounded up with at least one page. Example: 27 recipes give 3
        // pages, and 0 recipes give 1 empty page.
        int pages = Math.max(1, (all.size() + 13 - 1) / 13);
        // A stored page past the end is clamped to the last page.
        int page = Math.min(be.listPage(), pages - 1);
        MachineRecipes.Alloy sel = be.selectedRecipe();
        Font font = Minecraft.getInstance().font;

        for (int i = 0; i < 13; i++) {
            int idx = page * 13 + i;
            // The last page may have fewer than 13 rows; the loop stops at the end of the list.
            if (idx >= all.size()) break;
            MachineRecipes.Alloy r = all.get(idx);
            El e = el(m, "pick:" + i);
            boolean ok = be.allows(r);
            boolean hv = hoverId.equals(e.id());
            // The selected recipe is matched by reference, not by value.
            boolean on = r == sel;
            // The selected row gets an orange fill and ring, and a hovered row gets a faint white
            // fill.
            if (on || hv) HoloDraw.roundRect(mat, e.x(), e.y(), e.x() + e.w(), e.y() + e.h(),
                    2, 0.25f, HoloDraw.argb(on ? 0x38 : 0x22, on ? 0xFE8C01 : 0xFFFFFF),
                    HoloDraw.argb(on ? 0x28 : 0x16, on ? 0xFE8C01 : 0xFFFFFF));
            if (on) HoloDraw.ring(mat, e.x(), e.y(), e.x() + e.w(), e.y() + e.h(),
                    2, 0.6f, 0.4f, HoloDraw.argb(0xFF, 0xFE8C01), HoloDraw.argb(0xFF, 0xD25000));

            HoloDraw.item(pose, buf, MachineRecipes.result(r), e.x() + 1, e.y() + 1, 10);
            // Tier tag at the extreme right, the name between it and the icon;
            // the name shrinks to fit rather than overlapping them.
            String tt = "T" + MachineRecipes.tier(m, r);
            float tw = font.width(tt) * 0.5f;
            String nm = r.name();
            // Space for the name between the 14-pixel icon column and the tier tag, with a 4-pixel
            // gap. The scale is capped at 0.55.
            float room = e.w() - 14 - tw - 4;
            float s = Math.min(0.55f, room / Math.max(1f, font.width(nm)));
            HoloDraw.text(pose, buf, Component.literal(nm), e.x() + 14, e.y() + 3.5f, s,
                    ok ? (on ? 0xF4F4F6 : 0xD8D8DE) : 0x6A6A74, false);
            HoloDraw.textRight(pose, buf, Component.literal(tt),
                    e.x() + e.w() - 2, e.y() + 3.5f, 0.5f, ok ? 0xE2B062 : 0xFFB35C);
        }
        // pager buttons and page counter
        HoloDraw.button(mat, pose, buf, el(m, "lprev"), "‹", hoverId.equals("lprev"), false, 1f);
        HoloDraw.button(mat, pose, buf, el(m, "lnext"), "›", hoverId.equals("lnext"), false, 1f);
        // The page counter is placed at the height of the previous-page button so it sits between
        // the two pager buttons.
        El pb = el(m, "lprev");
        HoloDraw.textCenter(pose, buf, HoloDraw.wyn((page + 1) + " / " + pages),
                x0 + lw / 2f, pb.y() + 4, 0.6f, 0xF4F4F6);
        HoloDraw.textCenter(pose, buf, Component.literal("tier de la machine : " + be.tier()),
                x0 + lw / 2f, h - 12, 0.45f, 0x9A9AA6);
    }

    /**
     * Maps a hovered slot element to the stack it shows. Any non-slot kind gives the empty stack,
     * which the footer then ignores.
     */
    private static ItemStack stackOf(MachineBlockEntity be, El e) {
        return switch (e.kind()) {
            case IN -> be.input.getItem(e.index());
            case FUEL -> be.fuelBox.getItem(e.index());
            case OUT -> be.output.getItem(e.index());
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Linear search of the machine's layout by id, without a tier. An unknown id throws
     * IllegalArgumentException carrying that id, so a missing element fails the whole frame
     * instead of being drawn at a guessed spot.
     */
    private static El el(Machine m, String id) {
        for (El e : HoloPanel.layout(m))
            if (e.id().equals(id)) return e;
        throw new IllegalArgumentException(id);
    }
}
