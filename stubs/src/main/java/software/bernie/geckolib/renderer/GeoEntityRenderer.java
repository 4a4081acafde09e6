// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoEntityRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements GeoRenderer<T> {
    protected final software.bernie.geckolib.model.GeoModel<T> model;
    protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
    protected T animatable;
    protected float scaleWidth = 1f;
    protected float scaleHeight = 1f;

    public GeoEntityRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context,
                             software.bernie.geckolib.model.GeoModel<T> model) {
        super(context);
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
        return animatable.getId();
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureLocation(T animatable) {
        return GeoRenderer.super.getTextureLocation(animatable);
    }

    @Override
    public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        // GeckoLib's entity renderer also hands on to the vanilla entity render afterwards, which
        // draws the name tag, and renders any leash. This stub runs only the GeckoLib pass, so
        // neither appears.
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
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
            float ageInTicks = animatable.tickCount + partialTick;
            float yaw = animatable.getYRot();
            float nativeScale = 1f;
            float limbSwing = 0f;
            float limbSwingAmount = 0f;
            if (animatable instanceof net.minecraft.world.entity.LivingEntity living) {
                yaw = living.yBodyRot;
                nativeScale = living.getScale();
                limbSwing = living.walkAnimation.position();
                limbSwingAmount = Math.min(living.walkAnimation.speed(partialTick), 1f);
            }
            applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick, nativeScale);
            boolean moving = limbSwingAmount > 0.015f || animatable.getDeltaMovement().horizontalDistanceSqr() > 1.0e-6;
            software.bernie.geckolib.animation.AnimationState<T> state = new software.bernie.geckolib.animation.AnimationState<>(
                    animatable, limbSwing, limbSwingAmount, partialTick, moving);
            this.model.handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
        }
        // GeckoLib applies this scale in preRender and only when isReRender is false; here it is
        // applied on every pass.
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    protected void applyRotations(T animatable, com.mojang.blaze3d.vertex.PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // Only the yaw and the death tilt are applied here. Like the vanilla living renderer,
        // GeckoLib also shakes freezing entities and handles sleeping, spin attacks and the
        // upside-down name rule.
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - rotationYaw));
        if (animatable instanceof net.minecraft.world.entity.LivingEntity living && living.deathTime > 0) {
            float f = (float) Math.sqrt((living.deathTime + partialTick - 1f) / 20f * 1.6f);
            poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(Math.min(f, 1f) * getDeathMaxRotation(animatable)));
        }
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90f;
    }

    @Override
    public boolean shouldShowName(T animatable) {
        return super.shouldShowName(animatable);
    }

    @Override
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        boolean hurt = animatable instanceof net.minecraft.world.entity.LivingEntity living
                && (living.hurtTime > 0 || living.deathTime > 0);
        return net.minecraft.client.renderer.texture.OverlayTexture.pack(
                net.minecraft.client.renderer.texture.OverlayTexture.u(u),
                net.minecraft.client.renderer.texture.OverlayTexture.v(hurt));
    }
}
