// Stand-in for Minecraft (net.minecraft.client.renderer.entity.LivingEntityRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final java.util.List<net.minecraft.client.renderer.entity.layers.RenderLayer<T, M>> layers = new java.util.ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    // Nothing is drawn; the model is posed and every layer is run, as a frame would.
    @Override
    public void render(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        float age = entity.tickCount + partialTick;
        float headPitch = entity.getXRot();
        scale(entity, pose, partialTick);
        model.prepareMobModel(entity, 0f, 0f, partialTick);
        // Limb swing, its amount and head yaw are fixed at 0 and pitch is not interpolated,
        // whereas Minecraft derives them from the walk animation and rotations.
        model.setupAnim(entity, 0f, 0f, age, 0f, headPitch);
        for (net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> layer : layers) {
            layer.render(pose, buffers, packedLight, entity, 0f, 0f, partialTick, age, 0f, headPitch);
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    protected void scale(T entity, com.mojang.blaze3d.vertex.PoseStack pose, float partialTick) {
    }
}
