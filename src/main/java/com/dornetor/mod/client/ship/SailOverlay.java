/*
 * Draws sails and flags as grids of textured quads whose out-of-plane offset is worked out per
 * vertex from the wind and time arguments, then adds stripped spruce log bars through the block
 * renderer. The cell-based overload reduces a set of cells to a centre and size and hands off to
 * the flat-sail overload. mastSail shrinks the same grid by a deploy fraction and adds a rolled
 * box built by rollBox. Every surface is emitted twice, with opposite normals and a small Z
 * offset, so both faces are lit, and an unknown design falls back to "classique". No state is kept
 * between calls, so the animation depends only on the time passed in.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipDesigns;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Voiles et pavillons dessinés en OVERLAY : une grille de quads texturés
 * dont la forme ondule au vent (gonflement bombé + sinusoïde déphasée dans
 * le temps). Les blocs du navire dessous ne bougent pas.
 *
 * Paramètre {@code wind} ∈ 0..1 : creux du vent → plein vent (plus bombé).
 */
public final class SailOverlay {
    /**
     * The grid has 14 × 9 = 126 quads per face, so a sail costs 252 quads plus its bars.
     */
    private static final int NU = 14; // colonnes (largeur)
    private static final int NV = 9;  // rangées (hauteur)

    /** Voile couvrant la boîte englobante des cellules données. */
    public static void sail(PoseStack pose, MultiBufferSource buffers, int light,
            Collection<BlockPos> cells, String design, float wind, float time) {
        // With no cells, the bounds would stay at MAX_VALUE/MIN_VALUE and the width and centre
        // arithmetic below would be meaningless.
        if (cells.isEmpty()) {
            return;
        }
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        // Only the Z of the last cell iterated is kept, so the cells are treated as lying in one
        // plane.
        int z = 0;
        for (BlockPos c : cells) {
            x0 = Math.min(x0, c.getX());
            x1 = Math.max(x1, c.getX());
            y0 = Math.min(y0, c.getY());
            y1 = Math.max(y1, c.getY());
            z = c.getZ();
        }
        // Centre and size span whole blocks: cells at X 3..5 give centre (3+5+1)/2 = 4.5 and width
        // 3, which covers the block edges 3 to 6.
        sail(pose, buffers, light, (x0 + x1 + 1) / 2f, (y0 + y1 + 1) / 2f, z,
                x1 - x0 + 1, y1 - y0 + 1, design, wind, time);
    }

    /** Voile d'un petit mât (plat, face +Z interne). */
    public static void sail(PoseStack pose, MultiBufferSource buffers, int light,
            float cx, float cy, int z, float w, float h, String design,
            float wind, float time) {
        ShipDesigns.Design d = ShipDesigns.get("sail", design);
        if (d == null) {
            d = ShipDesigns.get("sail", "classique");
        }
        // The cloth is inset 0.05 from each side and 0.12 from top and bottom: for cx 4.5 and w 3,
        // it runs from a = 3.05 to b = 5.95.
        float a = cx - w / 2f + 0.05f, b = cx + w / 2f - 0.05f;
        float lo = cy - h / 2f + 0.12f, hi = cy + h / 2f - 0.12f;
        float base = z - 0.25f; // plan neutre
        // Wider sails billow more, up to a cap reached at w = 7. For w = 3, k = 0.6, so at full
        // wind bulge = 0.73 × 0.6 ≈ 0.44 blocks.
        float k = Math.min(1.4f, w / 5f);
        float bulge = (0.18f + 0.55f * wind) * k; // ample au vent plein
        // Flutter goes from 0.10 at wind 0 down to 0.05 at wind 1, the opposite direction to the
        // bulge.
        float flutter = (0.05f + 0.05f * (1f - wind)); // frémit davantage par vent faible
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(
                ResourceLocation.parse(d.texture())));
        PoseStack.Pose p = pose.last();
        // Side 0 is pushed +0.012 with a +Z normal and side 1 is pushed −0.012 with a −Z normal,
        // so the two faces never share a depth.
        for (int side = 0; side < 2; side++) {
            float off = side == 0 ? 0.012f : -0.012f;
            for (int i = 0; i < NU; i++) {
                for (int j = 0; j < NV; j++) {
                    float u0 = i / (float) NU, u1 = (i + 1) / (float) NU;
                    float v0 = j / (float) NV, v1 = (j + 1) / (float) NV;
                    float[][] q = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
                    // The back face lists the same corners in mirrored U order, reversing its
                    // winding relative to the front.
                    if (side == 1) {
                        q = new float[][] {{u1, v0}, {u0, v0}, {u0, v1}, {u1, v1}};
                    }
                    for (float[] uv : q) {
                        float u = uv[0], v = uv[1];
                        // The bulge term is zero at the top and bottom edges (sin πv = 0) and
                        // largest at mid-height, and it is weighted 0.6 at the side edges and 1.0
                        // in the centre. The flutter wave is also damped by sin πv, so the edges
                        // stay pinned. At u = v = 0.5, the bulge term equals bulge exactly.
                        float dz = (float) (bulge * Math.pow(Math.sin(Math.PI * v), 0.7)
                                * (0.6 + 0.4 * Math.sin(Math.PI * u))
                                + flutter * Math.sin(time * 0.35 + u * 7 + v * 3)
                                * Math.sin(Math.PI * v));
                        // On the back face, U is mirrored so the texture reads the right way round
                        // when seen from behind.
                        float tu = side == 0 ? u : 1f - u;
                        // Grid v runs from lo to hi, and texture V is 1 − v so the top of the
                        // image lands at hi.
                        vc.addVertex(p, a + (b - a) * u, lo + (hi - lo) * v, base + dz + off)
                                .setColor(-1)
                                .setUv(tu, 1f - v)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(light)
                                .setNormal(p, 0, 0, side == 0 ? 1 : -1);
                    }
                }
            }
        }
        // Deux barres d'épicéa écorcé couchées en X, en haut et en bas de la voile.
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
        // The log axis is set to X so that the grain runs along the sail's width.
        BlockState log = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        // One bar sits just under the top edge and one sits 0.1 below the bottom edge.
        for (float yy : new float[] {hi - 0.06f, lo - 0.1f}) {
            pose.pushPose();
            // The unit block is scaled to b − a + 0.5 and shifted 0.25 left, so it overhangs the
            // cloth by 0.25 at each end. In depth it spans base − 0.18 to base + 0.02.
            pose.translate(a - 0.25f, yy, base - 0.18f);
            pose.scale(b - a + 0.5f, 0.18f, 0.2f);
            br.renderSingleBlock(log, pose, buffers, light, OverlayTexture.NO_OVERLAY,
                    ModelData.EMPTY, null);
            pose.popPose();
        }
    }

    /**
     * Voile carrée pendue sous la vergue, plus ou moins déployée.
     * {@code deploy} : 1 = voile entièrement descendue, 0 = roulée sous la vergue.
     */
    public static void mastSail(PoseStack pose, MultiBufferSource buffers, int light,
            float cx, float yard, float planeZ, float w, float h, float deploy,
            String design, float wind, float time) {
        ShipDesigns.Design d = ShipDesigns.get("sail", design);
        if (d == null) {
            d = ShipDesigns.get("sail", "classique");
        }
        float a = cx - w / 2f + 0.05f, b = cx + w / 2f - 0.05f;
        // deploy is clamped to 0..1, so out-of-range values neither invert nor overextend the
        // sail.
        float shown = Math.max(0f, Math.min(1f, deploy));
        // Bord haut sous la vergue ; le bord bas remonte à mesure qu'on replie.
        float hi = yard - 0.1f;
        // The top edge is fixed under the yard and only the bottom rises. For yard 10, h 4 and
        // shown 0.5: hi = 9.9 and lo = 9.9 − 3.8 × 0.5 = 8.0.
        float lo = hi - (h - 0.2f) * shown;
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();

        // Below 3% deployment, no cloth grid is drawn, and the roll and yard bar below stand in
        // for it.
        if (shown > 0.03f) { // voile texturée (absente si trop repliée)
            // Bulge and flutter are multiplied by shown, so a half-furled sail billows half as
            // much.
            float k = Math.min(1.4f, w / 5f) * shown;
            float bulge = (0.18f + 0.55f * wind) * k;
            float flutter = (0.05f + 0.05f * (1f - wind)) * shown;
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(
                    ResourceLocation.parse(d.texture())));
            PoseStack.Pose p = pose.last();
            for (int side = 0; side < 2; side++) {
                float off = side == 0 ? 0.012f : -0.012f;
                for (int i = 0; i < NU; i++) {
                    for (int j = 0; j < NV; j++) {
                        float u0 = i / (float) NU, u1 = (i + 1) / (float) NU;
                        float v0 = j / (float) NV, v1 = (j + 1) / (float) NV;
                        float[][] q = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
                        if (side == 1) {
                            q = new float[][] {{u1, v0}, {u0, v0}, {u0, v1}, {u1, v1}};
                        }
                        for (float[] uv : q) {
                            float u = uv[0], v = uv[1];
                            float dz = (float) (bulge * Math.pow(Math.sin(Math.PI * v), 0.7)
                                    * (0.6 + 0.4 * Math.sin(Math.PI * u))
                                    + flutter * Math.sin(time * 0.35 + u * 7 + v * 3)
                                    * Math.sin(Math.PI * v));
                            // With shown 0.5, texture V runs from 0 at hi to 0.5 at lo, so only
                            // the upper half of the image is used.
                            float tu = side == 0 ? u : 1f - u;
                            // v réduit à la portion montrée : la texture ne
                            // s'étire pas quand la voile est en partie repliée
                            vc.addVertex(p, a + (b - a) * u, lo + (hi - lo) * v,
                                    planeZ + dz + off)
                                    .setColor(-1)
                                    .setUv(tu, (1f - v) * shown)
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(light)
                                    .setNormal(p, 0, 0, side == 0 ? 1 : -1);
                        }
                    }
                }
            }
        }

        BlockState log = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        // Voile roulée sous la vergue : un boudin texturé, d'autant plus épais
        // que la voile est repliée.
        float t = 1f - shown;
        // The roll appears once deploy drops below 0.95. Its thickness grows from 0.12 to 0.34
        // when fully furled.
        if (t > 0.05f) {
            float th = 0.12f + 0.22f * t; // épaisseur du boudin
            // The box spans a to b in X, sits with its top 0.08 under hi, and is centred on planeZ
            // + 0.06.
            rollBox(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(
                    ResourceLocation.parse(d.texture()))), light, a,
                    hi - 0.08f - th, planeZ - th / 2f + 0.06f,
                    b, hi - 0.08f, planeZ + th / 2f + 0.06f);
        }
        // Barres : vergue + bôme si la voile est déployée, vergue seule sinon.
        for (float yy : (shown > 0.03f
                ? new float[] {hi - 0.06f, lo - 0.1f}
                : new float[] {hi - 0.06f})) {
            // With the cloth hidden there is no bottom bar, because lo then sits right up against
            // hi.
            pose.pushPose();
            // The bar spans planeZ − 0.12 to planeZ + 0.08 in depth, straddling the cloth plane.
            pose.translate(a - 0.25f, yy, planeZ - 0.12f);
            pose.scale(b - a + 0.5f, 0.18f, 0.2f);
            br.renderSingleBlock(log, pose, buffers, light, OverlayTexture.NO_OVERLAY,
                    ModelData.EMPTY, null);
            pose.popPose();
        }
    }

    /**
     * Boîte à 6 faces (rouleau de voile), texturée avec une bande étroite de
     * la texture de voile.
     */
    private static void rollBox(PoseStack pose, VertexConsumer vc, int light,
            float x0, float y0, float z0, float x1, float y1, float z1) {
        PoseStack.Pose p = pose.last();
        // Every face samples only the top 14% band of the sail texture.
        float v0 = 0f, v1 = 0.14f;
        // Each face holds four corners followed by its normal as a fifth entry. The order is
        // front, back, top, bottom, −X, +X, so the two ends are indices 4 and 5.
        float[][][] faces = {
                // {4 coins (x,y,z), normale}
                {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {0, 0, 1}}, // avant
                {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {0, 0, -1}}, // arrière
                {{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}, {0, 1, 0}},
                {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}, {0, -1, 0}},
                {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {-1, 0, 0}},
                {{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {1, 0, 0}},
        };
        // UV des coins, dans l'ordre du quad
        float[][] uv = {{0f, v1}, {1f, v1}, {1f, v0}, {0f, v0}};
        for (int f = 0; f < faces.length; f++) {
            float[] n = faces[f][4];
            boolean end = f >= 4;
            for (int i = 0; i < 4; i++) {
                float[] q = faces[f][i];
                // les bouts (±X) ne prennent qu'une bande étroite de la texture
                float u = end ? uv[i][0] * 0.06f : uv[i][0];
                float v = uv[i][1];
                vc.addVertex(p, q[0], q[1], q[2])
                        .setColor(-1)
                        .setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(p, n[0], n[1], n[2]);
            }
        }
    }

    /**
     * Pavillon flottant au vent depuis la cellule du mât ; l'ondulation est
     * nulle au mât et croît vers le bout libre.
     */
    public static void flag(PoseStack pose, MultiBufferSource buffers, int light,
            BlockPos cell, String design, float wind, float time) {
        ShipDesigns.Design d = ShipDesigns.get("flag", design);
        if (d == null) {
            d = ShipDesigns.get("flag", "classique");
        }
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(
                ResourceLocation.parse(d.texture())));
        PoseStack.Pose p = pose.last();
        // The flag starts at the cell's centre and extends toward −Z, from pz − 0.05 out to pz −
        // 1.30.
        float px = cell.getX() + 0.5f, pz = cell.getZ() + 0.5f;
        float top = cell.getY() + 0.7f; // haut du pavillon
        float h = 0.72f, len = 1.25f;
        // Flapping amplitude runs from 0.10 in calm air to 0.20 in full wind.
        float amp = 0.10f + 0.10f * wind;
        // Ten segments along the length and two rows in height give 20 quads per face.
        int N = 10;
        for (int side = 0; side < 2; side++) {
            float off = side == 0 ? 0.01f : -0.01f;
            for (int i = 0; i < N; i++) {
                for (int j = 0; j < 2; j++) {
                    float s0 = i / (float) N, s1 = (i + 1) / (float) N;
                    float v0 = j / 2f, v1 = (j + 1) / 2f;
                    // Side 1 takes the corners in reverse S order, mirroring the winding of side
                    // 0.
                    float[][] q = side == 0
                            ? new float[][] {{s0, v0}, {s0, v1}, {s1, v1}, {s1, v0}}
                            : new float[][] {{s1, v0}, {s1, v1}, {s0, v1}, {s0, v0}};
                    for (float[] sv : q) {
                        float s = sv[0], v = sv[1];
                        // Sideways sway is scaled by s, so it is zero at the mast and reaches ±amp
                        // at the free end. The phase falls with s, so the wave travels outward
                        // from the mast.
                        float dx = (float) (amp * s * Math.sin(time * 0.5 - s * 6 + v));
                        float tu = side == 0 ? s : s;
                        // Height goes from top − 0.72 at v = 0 to top at v = 1, plus a small
                        // vertical ripple that is also zero at the mast.
                        vc.addVertex(p, px + dx + off,
                                top - h * (1f - v) + (float) (0.03 * s * Math.sin(time * 0.4 - s * 4)),
                                pz - 0.05f - len * s)
                                .setColor(-1)
                                .setUv(side == 0 ? tu : 1f - tu, 1f - v)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(light)
                                .setNormal(p, side == 0 ? 1 : -1, 0, 0);
                    }
                }
            }
        }
    }
}
