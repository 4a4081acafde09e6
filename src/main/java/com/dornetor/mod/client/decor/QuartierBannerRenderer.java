/*
 * Draws a district banner as a cloth hanging from the top of its block: a strip of quads textured
 * with the district's banner image, swaying a little more the further it hangs from the pole. The
 * district and the size are read from the block's registry id (banniere_<quartier>, with the _xxl
 * suffix for the large one, 5 blocks tall instead of 1.3). A block with a horizontal FACING turns
 * the cloth to face that way. The large banner overhangs its block, so it keeps rendering when
 * its own block is off screen and declares a tall bounding box.
 */
package com.dornetor.mod.client.decor;

import com.dornetor.mod.block.QuartierBannerBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Bannière de quartier : toile suspendue, légèrement ondulante. */
public class QuartierBannerRenderer implements BlockEntityRenderer<QuartierBannerBlock.BE> {

    /** Hauteur de la bannière normale, en blocs ; la largeur en est la moitié. */
    private static final float HEIGHT = 1.3F;
    /** La XXL fait 5 blocs de haut. */
    private static final float XXL = 5.0F / HEIGHT;
    /** Bandes horizontales de la toile, pour l'ondulation. */
    private static final int ROWS = 8;

    public QuartierBannerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(QuartierBannerBlock.BE be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        // banniere_<quartier> or banniere_<quartier>_xxl.
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        boolean xxl = path.endsWith("_xxl");
        String base = xxl ? path.substring(0, path.length() - 4) : path;
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/block/" + base + ".png");
        float h = HEIGHT * (xxl ? XXL : 1F);
        float w = h / 2F;
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.SOUTH;
        float time = (be.getLevel() == null ? 0L : be.getLevel().getGameTime()) + partial;
        // Each banner sways on its own phase, taken from its position.
        float phase = (be.getBlockPos().getX() * 7 + be.getBlockPos().getZ() * 13) * 0.1F;

        pose.pushPose();
        // Turned about the block centre; SOUTH has a yaw of 0, so the cloth faces +Z unturned.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        PoseStack.Pose p = pose.last();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(tex));
        // Hangs from the top of the block downward.
        float top = 1.0F;
        for (int j = 0; j < ROWS; j++) {
            float v0 = j / (float) ROWS, v1 = (j + 1) / (float) ROWS;
            float z0 = sway(v0, h, time, phase), z1 = sway(v1, h, time, phase);
            float y0 = top - h * v0, y1 = top - h * v1;
            vertex(vc, p, -w / 2, y0, z0, 0F, v0, light);
            vertex(vc, p, -w / 2, y1, z1, 0F, v1, light);
            vertex(vc, p, w / 2, y1, z1, 1F, v1, light);
            vertex(vc, p, w / 2, y0, z0, 1F, v0, light);
        }
        pose.popPose();
    }

    /** Écart de la toile à la hauteur v (0 en haut, 1 en bas) : nul au mât, croissant vers le bas. */
    private static float sway(float v, float h, float time, float phase) {
        return (float) (0.04 * h * v * Math.sin(time * 0.08 + phase - v * 3.0));
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int light) {
        vc.addVertex(p, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, 0, 0, 1);
    }

    /** La XXL dépasse de son bloc : rendue même quand le bloc est hors champ. */
    @Override
    public boolean shouldRenderOffScreen(QuartierBannerBlock.BE be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(QuartierBannerBlock.BE be) {
        // Covers the XXL cloth, 5 blocks down and 1.25 to each side.
        return new AABB(be.getBlockPos()).inflate(2, 0, 2).expandTowards(0, -5, 0);
    }
}
