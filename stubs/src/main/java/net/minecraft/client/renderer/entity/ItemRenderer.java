// Stand-in for Minecraft (net.minecraft.client.renderer.entity.ItemRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
    // Nothing is drawn; a GeckoLib item still goes through its own renderer (its animations run).
    public void renderStatic(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext context,
                             int packedLight, int packedOverlay, com.mojang.blaze3d.vertex.PoseStack pose,
                             net.minecraft.client.renderer.MultiBufferSource buffers, net.minecraft.world.level.Level level,
                             int seed) {
        if (stack.getItem() instanceof software.bernie.geckolib.animatable.GeoItem) {
            net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer custom =
                    software.bernie.geckolib.animatable.client.GeoRenderProvider.of(stack.getItem()).getGeoItemRenderer();
            if (custom != null) {
                custom.renderByItem(stack, context, pose, buffers, packedLight, packedOverlay);
            }
        }
    }
}
