// Stand-in for Minecraft (net.minecraft.client.renderer.entity.VillagerRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class VillagerRenderer extends LivingEntityRenderer<net.minecraft.world.entity.npc.Villager, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.npc.Villager>> {
    private static final net.minecraft.resources.ResourceLocation VILLAGER_BASE_SKIN =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public VillagerRenderer(EntityRendererProvider.Context context) {
        // Minecraft bakes the villager layer and adds head and profession layers; here the player
        // layer, no layers.
        super(context, new VillagerModel(context.bakeLayer(net.minecraft.client.model.geom.ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(net.minecraft.world.entity.npc.Villager entity) {
        return VILLAGER_BASE_SKIN;
    }

    private static final class VillagerModel extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.npc.Villager> {
        VillagerModel(net.minecraft.client.model.geom.ModelPart root) {
            super(root);
        }
    }
}
