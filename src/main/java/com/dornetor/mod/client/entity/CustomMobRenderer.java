/*
 * Renders every custom mob through the one CustomMobModel, which picks geometry, texture and
 * animations from the mob's type id and hides the parts its mask leaves out. The shadow follows
 * the hitbox of the current type, and a zero death rotation leaves the type's own "death" clip
 * to play the fall.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CustomMobEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderer unique des mobs custom : un modèle, une ressource par type. */
public class CustomMobRenderer extends GeoEntityRenderer<CustomMobEntity> {

    public CustomMobRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CustomMobModel());
        this.shadowRadius = 0.5f;
    }

    @Override
    public void render(CustomMobEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource bs, int light) {
        // Half the hitbox width: 0.3 for a 0.6-wide grunt, 1.8 for the 3.6-wide slime king.
        this.shadowRadius = e.getBbWidth() * 0.5f;
        super.render(e, yaw, pt, pose, bs, light);
    }

    @Override
    protected float getDeathMaxRotation(CustomMobEntity e) {
        return 0f;
    }
}
