// Stand-in for GeckoLib (software.bernie.geckolib.renderer.layer.GeoRenderLayer): holds only what this mod calls.
package software.bernie.geckolib.renderer.layer;

/**
 * Base for an extra render pass on a GeckoLib renderer: it keeps the renderer it was built with
 * and asks it for the model and texture, while render and renderForBone do nothing unless a
 * subclass overrides them.
 */
public abstract class GeoRenderLayer<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    protected final software.bernie.geckolib.renderer.GeoRenderer<T> renderer;

    public GeoRenderLayer(software.bernie.geckolib.renderer.GeoRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public software.bernie.geckolib.model.GeoModel<T> getGeoModel() {
        return renderer.getGeoModel();
    }

    public software.bernie.geckolib.renderer.GeoRenderer<T> getRenderer() {
        return renderer;
    }

    protected net.minecraft.resources.ResourceLocation getTextureResource(T animatable) {
        return renderer.getTextureLocation(animatable);
    }

    public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                       software.bernie.geckolib.cache.object.BakedGeoModel bakedModel,
                       net.minecraft.client.renderer.RenderType renderType,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource,
                       com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay) {
    }

    public void renderForBone(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                              software.bernie.geckolib.cache.object.GeoBone bone,
                              net.minecraft.client.renderer.RenderType renderType,
                              net.minecraft.client.renderer.MultiBufferSource bufferSource,
                              com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight,
                              int packedOverlay) {
    }
}
