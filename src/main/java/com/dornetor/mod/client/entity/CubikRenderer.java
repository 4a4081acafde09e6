/*
 * Renders the cubik at 1.7 times model size and adds BoardLayer, which paints a chance grid onto
 * the chance_gui booklet bone. For that bone only, and only while CubikModel leaves it visible,
 * the layer measures the bone's north face and fits cells four to a row. For each cubee type in
 * the style's pool, it draws an icon quad with the style.chance percentage below it, coloured by
 * rarity band.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.cubees.CubeeTypes;
import com.dornetor.mod.entity.CubikEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderer for the cubik; draws on the {@code chance_gui} booklet bone a
 * grid of the cubees (icon and chance each), taken from the pool and
 * chances of the entity's style.
 */
public class CubikRenderer extends GeoEntityRenderer<CubikEntity> {

    public CubikRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CubikModel());
        withScale(1.7F);
        addRenderLayer(new BoardLayer(this));
    }

    /**
     * Layer that reads the booklet bone's cube to lay out the GUI.
     */
    private static final class BoardLayer extends GeoRenderLayer<CubikEntity> {

        BoardLayer(GeoEntityRenderer<CubikEntity> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, CubikEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, float partialTick, int packedLight,
                                  int packedOverlay)
        {
            // Called for every bone, so everything except a visible, non-empty chance_gui bone is
            // skipped; the bone is hidden while the cubik opens.
            if (!bone.getName().equals("chance_gui") || bone.isHidden() || bone.getCubes().isEmpty())
                return;

            // The board's front face (the north-facing quad)
            GeoCube cube = bone.getCubes().get(0);
            GeoQuad front = null;
            // Only the first cube is read; if several quads face north the last one wins, and a
            // cube with none draws nothing.
            for (GeoQuad quad : cube.quads())
                if (quad != null && quad.direction() == Direction.NORTH)
                    front = quad;

            if (front == null)
                return;

            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float z = 0.0F;

            for (GeoVertex vertex : front.vertices()) {
                Vector3f pos = vertex.position();

                minX = Math.min(minX, pos.x);
                maxX = Math.max(maxX, pos.x);
                minY = Math.min(minY, pos.y);
                maxY = Math.max(maxY, pos.y);
                // The face is a flat north-facing quad, so the last vertex's z serves as the board
                // depth.
                z = pos.z;
            }

            CubikEntity.Style style = animatable.getStyle();
            List<CubeeTypes.Type> pool = style.pool();

            final int cols = 4;
            final int rows = 4;

            float width = maxX - minX;
            float height = maxY - minY;

            // Sized to fill the booklet front (capped to its height)
            float cell = Math.min(width / cols, height * 0.80f / rows);
            // For a 1 x 1 face: cell = min(1/4, 0.8/4) = 0.2, slot = 0.14, the grid spans 0.8 with
            // left = 0.1, and top sits 0.035 below the upper edge.
            float slot = cell * 0.70f;
            float gridWidth = cell * cols;
            float left = (width - gridWidth) / 2.0F;
            float top = maxY - height * 0.035f;
            // Icons sit 0.03 in front of the north face, toward -z, so they draw over the booklet
            // surface instead of at its depth.
            float lineZ = z - 0.03F;

            PoseStack.Pose pose = poseStack.last();
            Font font = Minecraft.getInstance().font;

            for (int i = 0; i < pool.size(); i++) {
                // Fills row by row, four per row: pool index 5 lands at column 1, row 1.
                int col = i % cols;
                int row = i / cols;

                // columns run from the right edge, as the face is seen mirrored
                float cx = maxX - left - cell * col - cell / 2.0F;
                // Icon centre: half a slot below the row's top, nudged down a further 4% of a
                // cell.
                float cy = top - cell * row - slot / 2.0F - cell * 0.04f;

                CubeeTypes.Type type = pool.get(i);

                // icon + square
                ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                        "textures/gui/cubees/icon_" + type.id().replace("cubee_", "") + ".png");
                // The icon name drops the cubee_ prefix, so an id of cubee_fire reads
                // textures/gui/cubees/icon_fire.png; each icon texture gets its own buffer.
                VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(icon));
                float h = slot / 2.0F;

                // u runs from 0 at +x to 1 at -x, mirroring the icon to match the mirrored column
                // order.
                vertex(vc, pose, cx + h, cy + h, lineZ, 0F, 0F, packedLight);
                vertex(vc, pose, cx + h, cy - h, lineZ, 0F, 1F, packedLight);
                vertex(vc, pose, cx - h, cy - h, lineZ, 1F, 1F, packedLight);
                vertex(vc, pose, cx - h, cy + h, lineZ, 1F, 0F, packedLight);

                // taux en texte sous la case, colore selon la rarete
                double pct = style.chance(type);
                // Ten percent or more shows no decimals, lower chances show one, with the French
                // decimal comma: 12.4 gives 12 % and 4.2 gives 4,2 %.
                String txt = pct >= 10.0
                        ? String.format(Locale.FRANCE, "%.0f %%", pct)
                        : String.format(Locale.FRANCE, "%.1f %%", pct);
                final float textScale = cell * 0.18f / font.lineHeight;
                poseStack.pushPose();
                // Anchors the text just below the icon and 0.01 further forward than the icons.
                poseStack.translate(cx, cy - h - cell * 0.02f, lineZ - 0.01f);
                poseStack.scale(-textScale, -textScale, textScale); // inverted to face the spectator
                // Centred by shifting left half its width, drawn without shadow, with background 0
                // and the board's packed light.
                font.drawInBatch(txt, -font.width(txt) / 2.0f, 0, rarityColor(pct), false,
                        poseStack.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
                poseStack.popPose();
            }
        }

        /** Text colour for a chance percentage, by rarity band (rarest first). */
        private static int rarityColor(double pct) {
            // Bands are tested from the rarest up, so the first threshold passed wins: 2.5 takes
            // the first colour, 7 the third, and 9 or more the last.
            if (pct < 3.0) return 0xFFE8A33C;
            if (pct < 6.0) return 0xFFB667E8;
            if (pct < 9.0) return 0xFF4A90E2;
            return 0xFF3E4A2E;
        }

        /** A textured vertex (normal facing the spectator) for the GUI. */
        private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                                   float x, float y, float z, float u, float v, int light)
        {
            // A white vertex colour and no overlay leave the icon untinted; the normal points
            // along -z, out of the north face.
            vc.addVertex(pose, x, y, z)
                    .setColor(255, 255, 255, 255)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, 0.0F, 0.0F, -1.0F);
        }
    }
}
