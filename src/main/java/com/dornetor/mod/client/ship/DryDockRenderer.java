/*
 * Renders the dry dock's holographic control panel at the block. render keeps
 * HoloPanel.CLIENT_OPEN in step with whether someone holds the panel, and it draws the panel while
 * open or while its close animation runs. panel derives an open/close "bloom" factor from
 * timestamps on the block entity. It takes the cursor from the local player's gaze or from a
 * smoothed copy of another player's cursor, orients the pose on the panel frame, and calls
 * content. content draws title, state, progress bar, per-family wood selectors and the action
 * button, matching element ids from DryDockPanel.layout against the hover id.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.mining.HoloPanelClient;
import com.dornetor.mod.client.render.HoloLate;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.ship.DryDockBlockEntity;
import com.dornetor.mod.ship.DryDockPanel;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.WoodSwap;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Rendu du panneau holographique de la cale sèche. */
public class DryDockRenderer implements BlockEntityRenderer<DryDockBlockEntity> {
    public DryDockRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void render(DryDockBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null) return;
        BlockPos pos = be.getBlockPos();
        // Tient à jour la liste client des panneaux ouverts.
        if (be.panelUser() != null) {
            // An immutable copy is stored, since the set keeps the position as a key.
            HoloPanel.CLIENT_OPEN.add(pos.immutable());
        } else {
            HoloPanel.CLIENT_OPEN.remove(pos);
        }
        if (be.panelUser() != null || be.panelClosing()) {
            DryDockRenderer.panel(be, pt, pose, buffers);
        }
    }

    private static void panel(DryDockBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers) {
        // Rendu différé en fin de frame quand HoloLate le prend en charge.
        if (HoloLate.defer(pose, (q, b) -> panel(be, pt, q, b))) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        long now = Util.getMillis();
        boolean closing = be.panelUser() == null;
        // While closing, the panel stays on the side recorded at close.
        HoloPanel.Frame f = be.frameFor(closing ? be.closedSide : be.panelSide());
        int w = 176;
        int h = 214;
        float bloom;
        if (closing) {
            // Closing fades over 240 ms as (1−k)²: at 120 ms k = 0.5 and bloom = 0.25. Opening
            // eases out over 280 ms as 1−(1−k)³, so 140 ms gives 0.875. A negative open time means
            // fully open at once.
            float k = Mth.clamp((now - be.panelClosedAt) / 240f, 0, 1);
            bloom = (1 - k) * (1 - k);
        } else {
            float k = be.panelOpenedAt < 0
                    ? 1 : Mth.clamp((now - be.panelOpenedAt) / 280f, 0, 1);
            bloom = 1 - (1 - k) * (1 - k) * (1 - k);
        }
        if (bloom <= 0) {
            return;
        }
        boolean mine = mc.player.getUUID()
                .equals(be.panelUser());
        double mx = -1;
        double my = -1;
        // The local holder aims with the eye ray, picked up to 6 blocks away, giving panel
        // coordinates.
        if (!closing && mine) {
            double[] hit = f.pick(HoloPanelClient.eye(mc, pt),
                mc.player.getViewVector(pt), 6.0);
            if (hit != null) {
                mx = hit[0];
                my = hit[1];
            }
        } else if (!closing && be.cursorX >= 0
                && now - be.cursorAt < 2500) {
            // Curseur d'un autre joueur, lissé vers sa dernière position reçue.
            if (be.shownX < 0) {
                be.shownX = be.cursorX;
                be.shownY = be.cursorY;
            }
            be.shownX += (be.cursorX - be.shownX) * 0.3;
            be.shownY += (be.cursorY - be.shownY) * 0.3;
            mx = be.shownX;
            my = be.shownY;
        }
        // With no cursor, hover is empty, and no element id compares equal to it.
        String hover = mx < 0 ? "" : String.valueOf(be.panelElementAt(mx, my));
        // Panneau orienté sur le cadre (voir HoloPanel.Frame).
        pose.pushPose();
        Vec3 corner = f.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        pose.translate(corner.x, corner.y, corner.z);
        Vec3 ax = f.right();
        Vec3 ay = f.up();
        Vec3 az = f.normal();
        // The rotation is built from the frame's right, up and normal axes, so panel X and Y lie
        // in the frame plane.
        pose.mulPose(new Quaternionf().setFromNormalized(new Matrix3f(
            (float) ax.x, (float) ax.y, (float) ax.z, (float) ay.x, (float) ay.y, (float) ay.z,
            (float) az.x, (float) az.y, (float) az.z)));
        // Le panneau se déploie verticalement depuis son centre.
        pose.scale(1, 0.04f + 0.96f * bloom, 1);
        // One panel unit is 0.01 block, so 176×214 units is about 1.76×2.14 blocks. The flipped Y
        // makes coordinates grow downward like a GUI.
        pose.scale(0.01f, -0.01f, 0.01f);
        pose.translate(-w / 2f, -h / 2f, 0);
        HoloDraw.begin(buffers, bloom);
        Matrix4f mat = pose.last().pose();
        HoloDraw.frame(mat, w, h, now);
        // Content appears only past 60% bloom, and the cursor only when fully open.
        if (bloom > 0.6f) {
            DryDockRenderer.content(be, pose, buffers, mat, w, hover);
        }
        if (mx >= 0 && bloom >= 1) {
            HoloDraw.cursor(pose.last().pose(), (float) mx, (float) my, mine);
        }
        pose.popPose();
    }

    /** Contenu du panneau : titre, état, progression, bois du navire et action. */
    private static void content(DryDockBlockEntity be, PoseStack pose,
                                MultiBufferSource buf, Matrix4f mat, int w, String hover) {
        List<HoloPanel.El> els = DryDockPanel.layout(be);
        HoloDraw.gem(mat, 15, 13, 5.5f);
        HoloDraw.text(pose, buf, HoloDraw.wyn("CALE SÈCHE"),
            25, 9.9f, 0.78f, 0xF4F4F6, false);
        HoloPanel.El x = DryDockRenderer.find(els, "close");
        if (x != null) {
            HoloDraw.button(mat, pose, buf, x, "×", hover.equals("close"), false, 1);
        }
        // State 3 is shown in green, 0 in white, and every other state in orange.
        int state = be.state();
        HoloDraw.label(pose, buf, "ÉTAT", 12, 30);
        HoloDraw.text(pose, buf, Component.literal(DryDockPanel.stateText(be)), 12, 40, 0.6f,
            state == 3 ? 0x7BD88F : state == 0 ? 0xF4F4F6 : 0xFFAF05, false);
        // States 1 and 5 measure gate travel against lift, and 2 and 4 measure layers done. A zero
        // denominator gives 0 instead of dividing by zero.
        float prog = switch (state) {
            case 1, 5 -> be.lift() == 0 ? 0
                    : (float) be.gateOff() / be.lift();
            case 2, 4 -> be.layers() == 0 ? 0
                    : (float) be.layer() / be.layers();
            case 3 -> 1;
            default -> 0;
        };
        int barY = 52;
        HoloDraw.roundRect(mat, 12, barY, w - 12, barY + 3, 1.5f,
            0.25f, HoloDraw.argb(34, 0xFFFFFF),
            HoloDraw.argb(34, 0xFFFFFF));
        // The fill spans at most 12..w−12 and is skipped below 1% so no sliver is drawn.
        if (prog > 0.01f) {
            HoloDraw.hgradRound(mat, 12, barY, 12 + (w - 24) * prog, barY + 3,
                0.4f, HoloDraw.argb(255, 0xD25000), HoloDraw.argb(255, 0xFFAF05));
        }
        String foot = "";
        if (state == 3) {
            ShipEntity ship = DryDockPanel.ship(be);
            List<String> fam = DryDockPanel.families(ship);
            // A missing ship shows a message, and the ship check in the loop condition stops any
            // rows from being drawn.
            if (ship == null) {
                HoloDraw.text(pose, buf, Component.literal("Navire introuvable"),
                    12, 62, 0.6f, 0x9A9AA6, false);
            }
            for (int i = 0; i < fam.size() && ship != null; i++) {
                String key = fam.get(i);
                // Rows start at 58 and are 19 units apart.
                int y = 58 + i * 19;
                String cur = ship.woods().getString(key);
                // With no stored wood, the family's default is the key's part before "/".
                if (cur.isEmpty()) {
                    cur = key.split("/")[0];
                }
                WoodSwap.Wood wd = WoodSwap.wood(cur);
                // Icône : un bloc de la famille converti dans le bois courant.
                BlockState sample = DryDockRenderer.sample(ship, key);
                if (sample != null) {
                    BlockState withBois = WoodSwap.convert(sample, cur);
                    HoloDraw.item(pose, buf,
                        new ItemStack(withBois.getBlock().asItem()), 12, y - 1, 14);
                }
                // Les deux parties du libellé de la famille, de part et d'autre du « · ».
                String famLbl = WoodSwap.label(key);
                // The species text is what follows "·" and its space, cut to 15 characters by fit.
                String espece = DryDockRenderer.fit(
                    famLbl.substring(famLbl.indexOf('·') + 2), 15);
                HoloDraw.text(pose, buf, Component.literal(espece),
                    29, y + 1, 0.5f, 0x9A9AA6, false);
                HoloDraw.text(pose, buf, Component.literal(DryDockRenderer.fit(
                    WoodSwap.label(key).split(" · ")[0], 15)),
                    29, y + 7.5f, 0.5f, 0xF4F4F6, false);
                HoloPanel.El prev = DryDockRenderer.find(els, "w:" + i + ":prev");
                HoloPanel.El next = DryDockRenderer.find(els, "w:" + i + ":next");
                if (prev != null) {
                    HoloDraw.button(mat, pose, buf, prev, "‹",
                        hover.equals(prev.id()), false, 1);
                }
                if (next != null) {
                    HoloDraw.button(mat, pose, buf, next, "›",
                        hover.equals(next.id()), false, 1);
                }
                // A wood that differs from the family default is highlighted in orange.
                boolean modifie = !cur.equals(key.split("/")[0]);
                // The wood name is centred between x = 106 and w − 26, that is at 128.
                HoloDraw.textCenter(pose, buf, HoloDraw.wyn(wd == null ? cur : wd.name().toUpperCase(Locale.ROOT)),
                    (106 + w - 26) / 2f, y + 3.5f, 0.55f,
                    modifie ? 0xFFAF05 : 0xF4F4F6);
                if (hover.startsWith("w:" + i + ":")) {
                    foot = "Change tout le bois de cette famille, en direct";
                }
            }
        } else if (state == 0) {
            HoloDraw.textCenter(pose, buf, Component.literal("Entre dans le bassin, arrête-toi,"),
                w / 2f, 78, 0.6f, 0x9A9AA6);
            HoloDraw.textCenter(pose, buf, Component.literal("puis ferme la porte : l'eau se vide"),
                w / 2f, 88, 0.6f, 0x9A9AA6);
            HoloDraw.textCenter(pose, buf, Component.literal("et tu changes les bois du navire."),
                w / 2f, 98, 0.6f, 0x9A9AA6);
        } else {
            HoloDraw.textCenter(pose, buf,
                Component.literal("Patiente…"), w / 2f, 88, 0.7f, 0x9A9AA6);
        }
        HoloPanel.El act = DryDockRenderer.find(els, "act");
        if (act != null) {
            // The action's label and hint follow the state: relaunch in state 3, otherwise close
            // and drain.
            String t = state == 3 ? "REMETTRE À L'EAU" : "FERMER LA PORTE ET VIDER";
            HoloDraw.button(mat, pose, buf, act, t, hover.equals("act"), true, 0.62f);
            if (hover.equals("act")) {
                foot = state == 3
                        ? "Le bassin se remplit, puis la porte s'ouvre"
                        : "Réservé au capitaine du navire qui est dans le bassin";
            }
        }
        if (!foot.isEmpty()) {
            HoloDraw.textCenter(pose, buf, Component.literal(foot),
                w / 2f, 202, 0.5f, 0xFFAF05);
        }
    }

    /** Un bloc du navire appartenant à cette famille, pour l'icône. */
    private static BlockState sample(ShipEntity ship, String key) {
        // Built blocks are preferred when present. Blocks with no item form are skipped because
        // they would give an empty icon.
        var blocks = ship.builtBlocks().isEmpty() ? ship.blocks() : ship.builtBlocks();
        for (var e : blocks.values()) {
            String[] fam = WoodSwap.familyOf(e);
            if (fam != null && WoodSwap.key(fam).equals(key)
                    && e.getBlock().asItem() != Items.AIR) {
                return e;
            }
        }
        return null;
    }

    private static String fit(String s, int n) {
        // Longer strings keep n−1 characters plus "…": a 20-character label with n = 15 becomes 14
        // characters and the ellipsis.
        return s.length() <= n ? s : s.substring(0, n - 1) + "…";
    }

    /**
     * Linear search by id; null when no element has it.
     */
    private static HoloPanel.El find(List<HoloPanel.El> els, String id) {
        for (HoloPanel.El e : els) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public boolean shouldRenderOffScreen(DryDockBlockEntity be) {
        // Drawn even when the block itself is off screen, since the panel extends beyond it.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(DryDockBlockEntity be) {
        // The render box reaches 4 blocks around the dock to cover the panel.
        return new AABB(be.getBlockPos()).inflate(4);
    }
}
