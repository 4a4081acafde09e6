// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoObjectRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

/**
 * Draws a GeckoLib object by holding its model, render layers and the current animatable: render
 * records the object and passes it to the shared GeoRenderer path, and actuallyRender runs the
 * model's animations before drawing, skipping them on re-renders.
 */
public class GeoObjectRenderer<T extends software.bernie.geckolib.animatable.GeoAnimatable> implements GeoRenderer<T> {
    protected final software.bernie.geckolib.model.GeoModel<T> model;
    protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
    protected T animatable;

    public GeoObjectRenderer(software.bernie.geckolib.model.GeoModel<T> model) {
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
        return animatable.hashCode();
    }

    @Override
    public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource,
                       net.minecraft.client.renderer.RenderType renderType, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                       int packedLight, float partialTick) {
        this.animatable = animatable;
        defaultRender(poseStack, animatable, bufferSource, renderType, buffer, 0f, partialTick, packedLight);
    }

    @Override
    public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                               software.bernie.geckolib.cache.object.BakedGeoModel model,
                               net.minecraft.client.renderer.RenderType renderType,
                               net.minecraft.client.renderer.MultiBufferSource bufferSource,
                               com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, int colour) {
        if (!isReRender) {
            software.bernie.geckolib.animation.AnimationState<T> state =
                    new software.bernie.geckolib.animation.AnimationState<>(animatable, 0f, 0f, partialTick, false);
            this.model.handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
        }
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }
}
