// Stand-in for Minecraft (net.minecraft.client.renderer.entity.SkeletonRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class SkeletonRenderer extends HumanoidMobRenderer<net.minecraft.world.entity.monster.AbstractSkeleton, net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.monster.AbstractSkeleton>> {
    private static final net.minecraft.resources.ResourceLocation SKELETON_LOCATION =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");

    public SkeletonRenderer(EntityRendererProvider.Context context) {
        // Bakes the player layer; Minecraft uses the skeleton model layer and also adds armor.
        super(context, new net.minecraft.client.model.HumanoidModel<>(context.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(net.minecraft.world.entity.monster.AbstractSkeleton entity) {
        return SKELETON_LOCATION;
    }
}
