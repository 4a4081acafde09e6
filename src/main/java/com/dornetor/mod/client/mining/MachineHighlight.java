/*
 * Replaces the block outline for machine blocks with outlines of the zone under the crosshair
 * only, and supplies the short HUD hint for that zone. onHighlight resolves the machine's main
 * position and facing from the targeted block state. It then asks MachineZones for the zone at the
 * hit point and draws that zone's world boxes as camera-relative lines through edges. hint reads
 * the zone and the block entity's input and output counts to pick one message.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.mining.MachineBlock;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineZones;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/**
 * Contour d'une machine visée : le contour vanilla est remplacé par celui de la zone survolée seule.
 */
public final class MachineHighlight {

    private MachineHighlight() {
    }

    /**
     * Any MachineBlock cancels the vanilla outline first, so a hit outside every zone shows no
     * outline at all.
     */
    public static void onHighlight(RenderHighlightEvent.Block e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        BlockPos pos = e.getTarget().getBlockPos();
        BlockState st = mc.level.getBlockState(pos);
        if (!(st.getBlock() instanceof MachineBlock mb)) {
            return; // le contour vanilla reste, on coupe rien d'autre
        }
        e.setCanceled(true);

        // Zones are looked up from the main position and facing rather than from the block
        // actually hit.
        BlockPos main = MachineBlock.mainPos(st, pos);
        Direction f = st.getValue(MachineBlock.FACING);
        Vec3 cam = e.getCamera().getPosition();
        VertexConsumer vc = e.getMultiBufferSource().getBuffer(RenderType.lines());

        PoseStack pose = e.getPoseStack();

        // Zone visée, d'après le point touché.
        MachineZones.Def z = MachineZones.at(mb.machine(), main, f, e.getTarget().getLocation());

        // la zone survolée seule ; aucun contour hors zone.
        if (z != null) {
            for (AABB b : MachineZones.worldBoxes(z, main, f)) {
                // Boxes are in world coordinates; the -cam offset makes them camera-relative for
                // the pose stack, and inflate(0.01) sets the lines just outside the faces.
                edges(pose, vc, Shapes.create(b.inflate(0.01)), -cam.x, -cam.y, -cam.z, 0.96f, 0.75f, 0.35f, 1f);
            }
        }
    }

    /** Ce que la zone demande À CET INSTANT. Un mot, pas une procédure : le HUD n'a pas la place. */
    public static String hint(MachineBlockEntity be, MachineZones.Def z, boolean holding) {
        // A miss on every zone yields a general pointer to the three zones.
        if (z == null) {
            return "Vise le râtelier, les lames ou le rouleau";
        }
        // RACK depends on whether the player holds something and then on the input count, ROLL on
        // the output count; zones without a case get an empty string.
        return switch (z.zone()) {
            case RACK -> holding ? "Clic droit : déposer une bobine · accroupi : la pile"
                    : be.inCount() > 0 ? "Accroupi, main vide : reprendre les bobines"
                            : "Pose ici des bobines (jute, chanvre, coton)";
            case HEDDLES -> "Clic droit : changer de recette";
            case ROLL -> be.outCount() > 0 ? "Clic droit : récupérer les étoffes" : "Rien de prêt pour l'instant";
            default -> "";
        };
    }

    /** Trace les arêtes de la forme en lignes, décalées de (ox, oy, oz). */
    private static void edges(PoseStack pose, VertexConsumer vc, VoxelShape shape,
            double ox, double oy, double oz, float r, float g, float b, float a) {
        // Pose taken once, so every edge uses the same matrix.
        PoseStack.Pose p = pose.last();
        shape.forAllEdges((x1, y1, z1, x2, y2, z2) -> {
            float dx = (float) (x2 - x1), dy = (float) (y2 - y1), dz = (float) (z2 - z1);
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Degenerate edges are skipped, which also avoids dividing by zero below.
            if (len < 1e-6f) {
                return;
            }
            // Each vertex carries the unit direction of its edge as its normal, which the lines
            // render type uses to orient the line.
            dx /= len;
            dy /= len;
            dz /= len;
            vc.addVertex(p, (float) (x1 + ox), (float) (y1 + oy), (float) (z1 + oz)).setColor(r, g, b, a).setNormal(p, dx, dy, dz);
            vc.addVertex(p, (float) (x2 + ox), (float) (y2 + oy), (float) (z2 + oz)).setColor(r, g, b, a).setNormal(p, dx, dy, dz);
        });
    }
}
