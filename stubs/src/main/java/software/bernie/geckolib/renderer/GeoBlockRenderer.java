// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoBlockRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoBlockRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity & software.bernie.geckolib.animatable.GeoAnimatable> implements net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T>, GeoRenderer<T> {
    protected final software.bernie.geckolib.model.GeoModel<T> model;
    protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
    protected T animatable;

    public GeoBlockRenderer(software.bernie.geckolib.model.GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public software.bernie.geckolib.model.GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public long getInstanceId(T animatable) {
        return animatable.getBlockPos().hashCode();
    }

    @Override
    public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoBlockRenderer<T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @Override
    public void render(T animatable, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        this.animatable = animatable;
        defaultRender(poseStack, animatable, bufferSource, null, null, 0f, partialTick, packedLight);
    }

    @Override
    public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                          software.bernie.geckolib.cache.object.BakedGeoModel model,
                          net.minecraft.client.renderer.MultiBufferSource bufferSource,
                          com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        this.animatable = animatable;
    }

    @Override
    public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                               software.bernie.geckolib.cache.object.BakedGeoModel model,
                               net.minecraft.client.renderer.RenderType renderType,
                               net.minecraft.client.renderer.MultiBufferSource bufferSource,
                               com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        if (!isReRender) {
            software.bernie.geckolib.animation.AnimationState<T> state =
                    new software.bernie.geckolib.animation.AnimationState<>(animatable, 0f, 0f, partialTick, false);
            this.model.handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
        }
        // GeckoLib centres and rotates the block only when isReRender is false. This stub does
        // both on every pass, so re-rendered layers are moved and rotated as well.
        poseStack.translate(0.5, 0, 0.5);
        rotateBlock(getFacing(animatable), poseStack);
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    protected void rotateBlock(net.minecraft.core.Direction facing, com.mojang.blaze3d.vertex.PoseStack poseStack) {
        switch (facing) {
            case SOUTH -> poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f));
            case WEST -> poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(90f));
            case EAST -> poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(270f));
            case UP -> poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90f));
            case DOWN -> poseStack.mulPose(com.mojang.math.Axis.XN.rotationDegrees(90f));
        }
    }

    protected net.minecraft.core.Direction getFacing(T blockEntity) {
        net.minecraft.world.level.block.state.BlockState state = blockEntity.getBlockState();
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
        }
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)) {
            return state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING);
        }
        return net.minecraft.core.Direction.NORTH;
    }
}
