/*
 * Draws tree-cutting nodes through LogNodeModel with the same facing turns as the ore node
 * renderer, followed by NodeHitFx and GeckoLib's own rotations.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.LogNodeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the tree-cutting node, rotating the upright model so it matches the
 * node's facing.
 */
public class LogNodeRenderer extends GeoEntityRenderer<LogNodeEntity> {

    public LogNodeRenderer(EntityRendererProvider.Context context) {
        super(context, new LogNodeModel());
    }

    @Override
    protected void applyRotations(LogNodeEntity ent, PoseStack pose, float age, float bodyYaw,
                                  float partialTick, float nativeScale) {
        Direction facing = ent.getFacing();
        // Each case points the model's up axis along the facing; UP falls to the default and stays
        // upright.
        switch (facing) {
            case DOWN -> {
                // Flip upside down about X and lift by the bounding-box height.
                pose.translate(0, ent.getBbHeight(), 0);
                pose.mulPose(Axis.XP.rotationDegrees(180));
            }
            // An X turn of -90 points the top to -Z, north; SOUTH's +90 points it to +Z.
            case NORTH -> pose.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> pose.mulPose(Axis.XP.rotationDegrees(90));
            // Vertices take the X tilt first, pointing the top north, then the Y turn swings it
            // east with -90 or west with +90.
            case EAST -> { pose.mulPose(Axis.YP.rotationDegrees(-90)); pose.mulPose(Axis.XP.rotationDegrees(-90)); }
            case WEST -> { pose.mulPose(Axis.YP.rotationDegrees(90)); pose.mulPose(Axis.XP.rotationDegrees(-90)); }
            default -> { }
        }
        // Placed after the facing turn and before super, so its transform acts in the turned
        // frame.
        NodeHitFx.apply(pose, ent.getId());
        // Pushed last, GeckoLib's yaw and death rotation turn the model about its own up axis
        // before the facing tilt.
        super.applyRotations(ent, pose, age, bodyYaw, partialTick, nativeScale);
    }
}
