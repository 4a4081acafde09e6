// Stand-in for Minecraft (net.minecraft.client.renderer.block.BlockRenderDispatcher): holds only what this mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
        this.blockModelShaper = blockModelShaper;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public net.minecraft.client.resources.model.BakedModel getBlockModel(net.minecraft.world.level.block.state.BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public void renderSingleBlock(net.minecraft.world.level.block.state.BlockState state, com.mojang.blaze3d.vertex.PoseStack pose,
                                  net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay,
                                  net.neoforged.neoforge.client.model.data.ModelData modelData,
                                  net.minecraft.client.renderer.RenderType renderType) {
        // The model is drawn in plain white and a null render type falls back to solid, whereas
        // the game takes the tint from its block colours.
        net.minecraft.client.renderer.RenderType type = renderType != null ? renderType : net.minecraft.client.renderer.RenderType.solid();
        modelRenderer.renderModel(pose.last(), buffers.getBuffer(type), state, getBlockModel(state), 1f, 1f, 1f,
                packedLight, packedOverlay, modelData, renderType);
    }

    public void renderBatched(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos,
                              net.minecraft.world.level.BlockAndTintGetter level, com.mojang.blaze3d.vertex.PoseStack pose,
                              com.mojang.blaze3d.vertex.VertexConsumer consumer, boolean checkSides,
                              net.minecraft.util.RandomSource random, net.neoforged.neoforge.client.model.data.ModelData modelData,
                              net.minecraft.client.renderer.RenderType renderType) {
        modelRenderer.renderModel(pose.last(), consumer, state, getBlockModel(state), 1f, 1f, 1f,
                net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos),
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, modelData, renderType);
    }

    /**
     * Empty here: no fluid vertices reach the consumer, unlike the game, which tesselates the
     * fluid.
     */
    public void renderLiquid(net.minecraft.core.BlockPos pos, net.minecraft.world.level.BlockAndTintGetter level,
                             com.mojang.blaze3d.vertex.VertexConsumer consumer,
                             net.minecraft.world.level.block.state.BlockState blockState,
                             net.minecraft.world.level.material.FluidState fluidState) {
    }
}
