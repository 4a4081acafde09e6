// Stand-in for Minecraft (net.minecraft.client.renderer.entity.ZombieRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ZombieRenderer extends HumanoidMobRenderer<net.minecraft.world.entity.monster.Zombie, net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.monster.Zombie>> {
    private static final net.minecraft.resources.ResourceLocation ZOMBIE_LOCATION =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    public ZombieRenderer(EntityRendererProvider.Context context) {
        // Minecraft bakes the zombie layer and adds armor; this bakes the player layer.
        super(context, new net.minecraft.client.model.HumanoidModel<>(context.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(net.minecraft.world.entity.monster.Zombie entity) {
        return ZOMBIE_LOCATION;
    }
}
