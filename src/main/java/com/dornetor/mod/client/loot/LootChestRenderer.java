/*
 * Draws the loot chest block entity through GeckoLib, using one shared geometry and animation file
 * and a texture picked by the entity's style. Each frame the "lid" bone is turned by hand from the
 * chest's openness. A second pass then redraws the whole model with a glowing texture, and that
 * pass checks the local player to decide whether to draw at all.
 */
package com.dornetor.mod.client.loot;

import com.dornetor.mod.loot.LootChestBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class LootChestRenderer extends GeoBlockRenderer<LootChestBlockEntity> {

    /**
     * Every resource sits in the "foxdeathmod" namespace; paths are relative to it.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    public LootChestRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new GeoModel<LootChestBlockEntity>() {
            @Override
            public ResourceLocation getModelResource(LootChestBlockEntity be) {
                return rl("geo/block/loot_chest.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(LootChestBlockEntity be) {
                // The style string goes straight into the file name, e.g. style "x" reads
                // loot_chest_x.png.
                return rl("textures/block/loot_chest_" + be.style() + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(LootChestBlockEntity be) {
                return rl("animations/block/loot_chest.animation.json");
            }

            @Override
            public void setCustomAnimations(LootChestBlockEntity be, long instanceId,
                    AnimationState<LootChestBlockEntity> anim) {
                // On tourne l'os "lid" directement selon l'ouverture du coffre.
                GeoBone lid = getAnimationProcessor().getBone("lid");
                // With no "lid" bone in the geometry, the lid is simply left as the animation set
                // it.
                if (lid == null) return;
                float o = be.getOpenNess(anim.getPartialTick());
                // Cubic ease-out, so the lid moves fast at first and slows near the end: openness
                // 0.5 becomes 1 - 0.5³ = 0.875, giving 87.5 degrees on the next line; 0 and 1 map
                // to themselves.
                o = 1f - (1f - o) * (1f - o) * (1f - o); // lissage (ease-out)
                lid.setRotX((float) Math.toRadians(o * 100f));
            }
        });

        // Le morceau lumineux est redessiné dans une RenderType "eyes".
        addRenderLayer(new GeoRenderLayer<LootChestBlockEntity>(this) {
            @Override
            public void render(PoseStack poseStack, LootChestBlockEntity be, BakedGeoModel bakedModel,
                    RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                    float partialTick, int packedLight, int packedOverlay) {
                // Un coffre déjà ouvert par ce joueur ne luit plus, sauf le style "fonderie".
                LocalPlayer viewer = Minecraft.getInstance().player;
                // With no local player the glow is always drawn. Otherwise a chest this player
                // already opened loses its glow, except in the "fonderie" style, which always
                // keeps it.
                if (viewer != null && be.openedBy(viewer.getUUID()) && !be.style().equals("fonderie")) {
                    return;
                }
                RenderType eyes = RenderType.eyes(
                        rl("textures/block/loot_chest_" + be.style() + "_glow.png"));
                // Redraws the same baked model and pose in the eyes render type, with a buffer
                // taken from the source for that type, not the base pass's buffer.
                getRenderer().reRender(bakedModel, poseStack, bufferSource, be, eyes,
                        bufferSource.getBuffer(eyes), partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
            }
        });
    }
}
