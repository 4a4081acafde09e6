/*
 * Draws ore nodes through IronOreNodeModel, turning the upright model so its top points along the
 * node's facing before NodeHitFx and GeckoLib's own rotations are applied.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.IronOreNodeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class IronOreNodeRenderer extends GeoEntityRenderer<IronOreNodeEntity> {

    public IronOreNodeRenderer(EntityRendererProvider.Context context) {
        super(context, new IronOreNodeModel());
    }

    @Override
    protected void applyRotations(IronOreNodeEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        Direction facing = entity.getFacing();

        // Turn the upright model to match its facing; for DOWN it is flipped and
        // lifted by the entity's bounding-box height.
        switch (facing) {
            case DOWN -> {
                // The flipped model hangs below its origin, so lifting by the box height puts it
                // back within the same 0 to height span.
                poseStack.translate(0, entity.getBbHeight(), 0);
                poseStack.mulPose(Axis.XP.rotationDegrees(180));
            }
            // An X turn of -90 tips the model's up axis to -Z, so its top points north; SOUTH's
            // +90 points it to +Z.
            case NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(90));
            case EAST -> {
                // Vertices take these turns in reverse order: the -90 X tilt points the top north,
                // then the -90 Y turn swings it to +X, east; WEST's +90 swings it to -X.
                poseStack.mulPose(Axis.YP.rotationDegrees(-90));
                poseStack.mulPose(Axis.XP.rotationDegrees(-90));
            }
            case WEST -> {
                poseStack.mulPose(Axis.YP.rotationDegrees(90));
                poseStack.mulPose(Axis.XP.rotationDegrees(-90));
            }
            // UP, like any facing not listed, leaves the model upright.
            default -> { }
        }

        // Called after the facing turn and before GeckoLib's rotations, so its transform sits
        // between the two.
        NodeHitFx.apply(poseStack, entity.getId());
        // Pushed last, GeckoLib's yaw and death rotation act about the model's own up axis before
        // the facing tilt.
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
    }
}
