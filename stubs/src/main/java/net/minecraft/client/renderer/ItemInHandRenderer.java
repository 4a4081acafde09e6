// Stand-in for Minecraft (net.minecraft.client.renderer.ItemInHandRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer;

    public ItemInHandRenderer(net.minecraft.client.renderer.entity.ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
                           net.minecraft.world.item.ItemDisplayContext context, boolean leftHand,
                           com.mojang.blaze3d.vertex.PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (!stack.isEmpty()) {
            itemRenderer.renderStatic(stack, context, packedLight,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, pose, buffers, entity.level(),
                    entity.getId() + context.ordinal());
        }
    }
}
