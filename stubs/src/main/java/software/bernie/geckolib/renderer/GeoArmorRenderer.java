// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoArmorRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.animatable.GeoItem> extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> implements GeoRenderer<T> {
    protected final software.bernie.geckolib.model.GeoModel<T> model;
    protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
    protected T animatable;
    protected net.minecraft.world.entity.Entity currentEntity;
    protected net.minecraft.world.item.ItemStack currentStack;
    protected net.minecraft.world.entity.EquipmentSlot currentSlot;
    protected net.minecraft.client.model.HumanoidModel<?> baseModel;
    protected net.minecraft.client.renderer.MultiBufferSource bufferSource;
    protected float partialTick;

    public GeoArmorRenderer(software.bernie.geckolib.model.GeoModel<T> model) {
        super(net.minecraft.client.model.HumanoidModel.createMesh(net.minecraft.client.model.geom.builders.CubeDeformation.NONE, 0f)
                .getRoot().bake(64, 32));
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

    public net.minecraft.world.item.ItemStack getCurrentStack() {
        return currentStack;
    }

    // Each stack carries its own animation instance id in GeckoLib's data component.
    @Override
    public long getInstanceId(T animatable) {
        Long id = currentStack == null ? null
                : currentStack.get(software.bernie.geckolib.GeckoLibConstants.STACK_ANIMATABLE_ID_COMPONENT.get());
        return id == null ? 0L : id;
    }

    @Override
    public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoArmorRenderer<T> addRenderLayer(software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void prepForRender(net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack stack,
                              net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.client.model.HumanoidModel<?> baseModel,
                              net.minecraft.client.renderer.MultiBufferSource bufferSource, float partialTick,
                              float limbSwing, float limbSwingAmount, float netHeadYaw, float headPitch) {
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;
        this.bufferSource = bufferSource;
        this.partialTick = partialTick;
        this.animatable = (T) stack.getItem();
        // Parts are copied only onto this humanoid model; GeckoLib also moves its armor bones to
        // match them and hides bones not meant for the worn slot.
        if (baseModel != null) {
            head.copyFrom(baseModel.head);
            hat.copyFrom(baseModel.hat);
            body.copyFrom(baseModel.body);
            rightArm.copyFrom(baseModel.rightArm);
            leftArm.copyFrom(baseModel.leftArm);
            rightLeg.copyFrom(baseModel.rightLeg);
            leftLeg.copyFrom(baseModel.leftLeg);
        }
    }

    @Override
    public void defaultRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                              net.minecraft.client.renderer.MultiBufferSource bufferSource,
                              net.minecraft.client.renderer.RenderType renderType,
                              com.mojang.blaze3d.vertex.VertexConsumer buffer, float yaw, float partialTick,
                              int packedLight) {
        GeoRenderer.super.defaultRender(poseStack, animatable, bufferSource, renderType, buffer, yaw, partialTick, packedLight);
    }

    @Override
    public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                               int packedLight, int packedOverlay, int colour) {
        defaultRender(poseStack, animatable, bufferSource, null, buffer, 0f, partialTick, packedLight);
    }

    @Override
    public void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                               software.bernie.geckolib.cache.object.BakedGeoModel model,
                               net.minecraft.client.renderer.RenderType renderType,
                               net.minecraft.client.renderer.MultiBufferSource bufferSource,
                               com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                               int packedLight, int packedOverlay, int colour) {
        // No offset or flip is applied before rendering here, whereas GeckoLib's armor renderer
        // first translates up 24 pixels and scales by -1 on X and Y.
        if (!isReRender) {
            software.bernie.geckolib.animation.AnimationState<T> state =
                    new software.bernie.geckolib.animation.AnimationState<>(animatable, 0f, 0f, partialTick, false);
            this.model.handleAnimations(animatable, getInstanceId(animatable), state, partialTick);
        }
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }
}
