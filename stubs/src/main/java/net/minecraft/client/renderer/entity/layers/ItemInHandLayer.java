// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.ItemInHandLayer): holds only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends RenderLayer<T, M> {
    private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(net.minecraft.client.renderer.entity.RenderLayerParent<T, M> renderer,
                           net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                       int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Minecraft follows the entity's main arm and moves to it first; here the main hand is
        // always right and no transform is applied.
        net.minecraft.world.item.ItemStack main = entity.getMainHandItem();
        if (!main.isEmpty()) {
            itemInHandRenderer.renderItem(entity, main, net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    false, pose, buffers, packedLight);
        }
        net.minecraft.world.item.ItemStack off = entity.getOffhandItem();
        if (!off.isEmpty()) {
            itemInHandRenderer.renderItem(entity, off, net.minecraft.world.item.ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    true, pose, buffers, packedLight);
        }
    }
}
