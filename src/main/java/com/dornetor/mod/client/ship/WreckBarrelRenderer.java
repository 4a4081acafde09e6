/*
 * Draws the decorative wreck barrel entity as the vanilla barrel block model facing north. The
 * model is turned to the entity's yaw, rocked with a slow roll and pitch, and scaled to 85%, all
 * inside one push/pop. The base renderer then runs outside that transform, and the texture
 * location points at the block atlas.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.WreckBarrelEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Rendu procédural du baril décoratif : orientation de l'entité et balancement en flottaison. */
public class WreckBarrelRenderer extends EntityRenderer<WreckBarrelEntity> {

    public WreckBarrelRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(WreckBarrelEntity e, float yaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Game ticks plus the partial tick, so the sway moves smoothly between ticks.
        float t = e.tickCount + pt;
        pose.pushPose();
        // Orientation de l'entité
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // Balancement de houle : roulis + tangage faibles, déphasés pour sembler organiques
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.08f) * 8f));
        pose.mulPose(Axis.XP.rotationDegrees(Mth.cos(t * 0.06f) * 6f));
        pose.scale(0.85f, 0.85f, 0.85f);
        // The shift happens after scaling, so half a scaled block centres the 0..1 model on the
        // entity in x and z, with its base at the entity's feet.
        pose.translate(-0.5, 0.0, -0.5);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
            Blocks.BARREL.defaultBlockState()
                .setValue(BarrelBlock.FACING, Direction.NORTH),
            pose, buffers, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        pose.popPose();
        // Runs after popPose, so the base renderer draws in the entity's unrotated frame.
        super.render(e, yaw, pt, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(WreckBarrelEntity e) {
        // The block atlas, where the barrel model's textures come from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
