// Stand-in for Minecraft (net.minecraft.client.renderer.block.ModelBlockRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
    // Drawing call: nothing is drawn.
    public void renderModel(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                            net.minecraft.world.level.block.state.BlockState state,
                            net.minecraft.client.resources.model.BakedModel model, float red, float green, float blue,
                            int packedLight, int packedOverlay, net.neoforged.neoforge.client.model.data.ModelData modelData,
                            net.minecraft.client.renderer.RenderType renderType) {
    }
}
