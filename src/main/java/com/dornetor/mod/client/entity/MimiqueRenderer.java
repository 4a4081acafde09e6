/*
 * Renders the mimique with GeckoLib from the shared "mimique" model and picks its texture from the
 * entity's style string on every draw. A style change therefore shows on the next frame, and a
 * style with no texture falls back to default. A glow layer then redraws the whole baked model
 * with the glow texture under an eyes render type, except while the mimique is dormant or dying.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.MimiqueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MimiqueRenderer extends GeoEntityRenderer<MimiqueEntity> {

    /**
     * Styles that have a texture file. Any other value from style() maps to "default", so the
     * built path always names one of these five files.
     */
    private static final Set<String> STYLES =
            Set.of("default", "ruines", "fonderie", "crypte", "cle");

    public MimiqueRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<MimiqueEntity>(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", "mimique")) {
            @Override
            public ResourceLocation getTextureResource(MimiqueEntity m) {
                // Style "crypte" gives textures/entity/mimique_crypte.png, while an unknown style
                // such as "foo" gives mimique_default.png.
                String s = STYLES.contains(m.style()) ? m.style() : "default";
                return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                        "textures/entity/mimique_" + s + ".png");
            }
        });
        this.shadowRadius = 0.5f;
        addRenderLayer(new GeoRenderLayer<MimiqueEntity>(this) {
            @Override
            public void render(PoseStack pose, MimiqueEntity m, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                               float partialTick, int light, int overlay) {
                // The glow is skipped while dormant or dying, so a sleeping or dead mimique is
                // drawn with its base texture only.
                if (m.isDormant() || m.isDeadOrDying()) return;
                RenderType glow = RenderType.eyes(GLOW);
                // Opaque white, 0xFFFFFFFF, leaves the glow texture untinted.
                getRenderer().reRender(model, pose, buffers, m, glow, buffers.getBuffer(glow),
                        partialTick, light, overlay, 0xFFFFFFFF);
            }
        });
    }

    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/entity/mimique_glow.png");

    /**
     * A maximum death rotation of zero keeps the body upright while dying instead of tipping it
     * onto its side.
     */
    @Override
    protected float getDeathMaxRotation(MimiqueEntity m) { return 0f; }
}
