// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.CustomHeadLayer): holds only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class CustomHeadLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends RenderLayer<T, M> {
    private final net.minecraft.client.model.geom.EntityModelSet modelSet;
    private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer;

    public CustomHeadLayer(net.minecraft.client.renderer.entity.RenderLayerParent<T, M> renderer,
                           net.minecraft.client.model.geom.EntityModelSet modelSet,
                           net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.modelSet = modelSet;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                       int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        net.minecraft.world.item.ItemStack head = entity.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);
        // Minecraft moves to the head, skips head armor and draws skulls as block models; here any
        // non-empty stack goes to renderItem untransformed.
        if (!head.isEmpty()) {
            itemInHandRenderer.renderItem(entity, head, net.minecraft.world.item.ItemDisplayContext.HEAD, false, pose,
                    buffers, packedLight);
        }
    }
}
