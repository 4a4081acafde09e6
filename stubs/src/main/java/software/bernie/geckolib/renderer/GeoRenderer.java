// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public interface GeoRenderer<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    software.bernie.geckolib.model.GeoModel<T> getGeoModel();

    T getAnimatable();

    java.util.List<software.bernie.geckolib.renderer.layer.GeoRenderLayer<T>> getRenderLayers();

    long getInstanceId(T animatable);

    default net.minecraft.resources.ResourceLocation getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    default net.minecraft.client.renderer.RenderType getRenderType(T animatable, net.minecraft.resources.ResourceLocation texture,
                                                                   net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                                                   float partialTick) {
        return getGeoModel().getRenderType(animatable, texture);
    }

    default int getRenderColor(T animatable, float partialTick, int packedLight) {
        return 0xFFFFFFFF;
    }

    default int getPackedOverlay(T animatable, float u, float partialTick) {
        return net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;
    }

    // The whole render pass: bake, pre-render, bones, layers, post-render. Vertices go to the buffer; nothing is drawn.
    default void defaultRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                               net.minecraft.client.renderer.MultiBufferSource bufferSource,
                               net.minecraft.client.renderer.RenderType renderType,
                               com.mojang.blaze3d.vertex.VertexConsumer buffer, float yaw, float partialTick,
                               int packedLight) {
        // Unlike GeckoLib, this stub fires no render events, so a pass can never be cancelled, and
        // it has no pre-layer or final render step.
        poseStack.pushPose();
        int colour = getRenderColor(animatable, partialTick, packedLight);
        int packedOverlay = getPackedOverlay(animatable, 0f, partialTick);
        software.bernie.geckolib.cache.object.BakedGeoModel model =
                getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
        if (renderType == null) {
            renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        }
        if (buffer == null && renderType != null && bufferSource != null) {
            buffer = bufferSource.getBuffer(renderType);
        }
        preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight,
                packedOverlay, colour);
        applyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        postRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    default void reRender(software.bernie.geckolib.cache.object.BakedGeoModel model, com.mojang.blaze3d.vertex.PoseStack poseStack,
                          net.minecraft.client.renderer.MultiBufferSource bufferSource, T animatable,
                          net.minecraft.client.renderer.RenderType renderType, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        preRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
        actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick, packedLight,
                packedOverlay, colour);
        postRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    default void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                           software.bernie.geckolib.cache.object.BakedGeoModel model,
                           net.minecraft.client.renderer.MultiBufferSource bufferSource,
                           com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                           int packedLight, int packedOverlay, int colour) {
    }

    default void postRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                            software.bernie.geckolib.cache.object.BakedGeoModel model,
                            net.minecraft.client.renderer.MultiBufferSource bufferSource,
                            com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                            int packedLight, int packedOverlay, int colour) {
    }

    default void actuallyRender(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                                software.bernie.geckolib.cache.object.BakedGeoModel model,
                                net.minecraft.client.renderer.RenderType renderType,
                                net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                                int packedLight, int packedOverlay, int colour) {
        for (software.bernie.geckolib.cache.object.GeoBone bone : model.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, colour);
        }
    }

    default void applyRenderLayers(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                                   software.bernie.geckolib.cache.object.BakedGeoModel model,
                                   net.minecraft.client.renderer.RenderType renderType,
                                   net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                   com.mojang.blaze3d.vertex.VertexConsumer buffer, float partialTick, int packedLight,
                                   int packedOverlay) {
        for (software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> layer : java.util.List.copyOf(getRenderLayers())) {
            layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
    }

    default void renderRecursively(com.mojang.blaze3d.vertex.PoseStack poseStack, T animatable,
                                   software.bernie.geckolib.cache.object.GeoBone bone,
                                   net.minecraft.client.renderer.RenderType renderType,
                                   net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                   com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                                   int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        // GeckoLib negates the X position when moving to the bone; this stub adds it as it is.
        poseStack.translate(bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
        // In GeckoLib a hidden bone only skips its own cubes, while its bone layers still run and
        // its child bones still render unless the bone also hides its children. Here a hidden bone
        // skips all three.
        if (!bone.isHidden()) {
            if (buffer != null) {
                com.mojang.blaze3d.vertex.PoseStack.Pose pose = poseStack.last();
                for (software.bernie.geckolib.cache.object.GeoCube cube : bone.getCubes()) {
                    for (software.bernie.geckolib.cache.object.GeoQuad quad : cube.quads()) {
                        for (software.bernie.geckolib.cache.object.GeoVertex v : quad.vertices()) {
                            buffer.addVertex(pose, v.position().x(), v.position().y(), v.position().z()).setColor(colour)
                                    .setUv(v.texU(), v.texV()).setOverlay(packedOverlay).setLight(packedLight)
                                    .setNormal(pose, quad.normal().x(), quad.normal().y(), quad.normal().z());
                        }
                    }
                }
            }
            if (!isReRender) {
                for (software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> layer : getRenderLayers()) {
                    layer.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick,
                            packedLight, packedOverlay);
                }
            }
            for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender,
                        partialTick, packedLight, packedOverlay, colour);
            }
        }
        poseStack.popPose();
    }
}
