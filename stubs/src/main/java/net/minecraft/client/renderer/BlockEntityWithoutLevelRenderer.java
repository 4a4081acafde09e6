// Stand-in for Minecraft (net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
    // Drawing call: nothing is drawn for a plain item.
    public void renderByItem(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext context,
                             com.mojang.blaze3d.vertex.PoseStack pose, MultiBufferSource buffers, int packedLight,
                             int packedOverlay) {
    }
}
