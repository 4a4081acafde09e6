// Stand-in for Minecraft (net.minecraft.client.model.Model): holds only what this mod calls.
package net.minecraft.client.model;

public abstract class Model {
    protected final java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType;

    public Model(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
        this.renderType = renderType;
    }

    public final net.minecraft.client.renderer.RenderType renderType(net.minecraft.resources.ResourceLocation location) {
        return renderType.apply(location);
    }

    public abstract void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack pose,
                                        com.mojang.blaze3d.vertex.VertexConsumer consumer, int light, int overlay,
                                        int color);

    public final void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack pose,
                                     com.mojang.blaze3d.vertex.VertexConsumer consumer, int light, int overlay) {
        renderToBuffer(pose, consumer, light, overlay, -1);
    }
}
