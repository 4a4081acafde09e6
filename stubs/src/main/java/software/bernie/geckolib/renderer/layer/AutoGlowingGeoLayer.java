// Stand-in for GeckoLib (software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer): holds only what this mod calls.
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.animatable.GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(software.bernie.geckolib.renderer.GeoRenderer<T> renderer) {
        super(renderer);
    }

    protected net.minecraft.client.renderer.RenderType getRenderType(T animatable) {
        net.minecraft.resources.ResourceLocation texture = getTextureResource(animatable);
        return net.minecraft.client.renderer.RenderType.eyes(texture.withPath(texture.getPath().replace(".png", "_glowmask.png")));
    }

    @Override
    public void render(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                       software.bernie.geckolib.cache.object.BakedGeoModel bakedModel,
                       net.minecraft.client.renderer.RenderType renderType,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource,
                       com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay) {
        net.minecraft.client.renderer.RenderType glow = getRenderType(animatable);
        // The colour is fixed to white here, whereas GeckoLib passes the renderer's getRenderColor
        // result.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow),
                partialTick, net.minecraft.client.renderer.LightTexture.FULL_SKY, packedOverlay, 0xFFFFFFFF);
    }
}
