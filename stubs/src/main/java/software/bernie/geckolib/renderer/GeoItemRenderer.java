// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoItemRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoItemRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.animatable.GeoAnimatable> extends net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
    protected final software.bernie.geckolib.model.GeoModel<T> model;
    protected final java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> renderLayers = new java.util.ArrayList<>();
    protected T animatable;
    protected net.minecraft.world.item.ItemStack currentItemStack;
    protected net.minecraft.world.item.ItemDisplayContext renderPerspective;

    public GeoItemRenderer(software.bernie.geckolib.model.GeoModel<T> model) {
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

    // Each stack carries its own animation instance id in GeckoLib's data component.
    @Override
    public long getInstanceId(T animatable) {
        Long id = currentItemStack == null ? null
                : currentItemStack.get(software.bernie.geckolib.GeckoLibConstants.STACK_ANIMATABLE_ID_COMPONENT.get());
        return id == null ? 0L : id;
    }

    @Override
    public java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void renderByItem(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemDisplayContext context,
                             com.mojang.blaze3d.vertex.PoseStack poseStack,
                             net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        this.animatable = (T) stack.getItem();
        this.currentItemStack = stack;
        this.renderPerspective = context;
        // GeckoLib's item renderer also sets up GUI lighting for inventory views, adds the
        // enchantment glint and moves the model to the block centre before animating. This stub
        // does none of these.
        defaultRender(poseStack, animatable, bufferSource, null, null, 0f, 0f, packedLight);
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
