package com.dornetor.mod.client.vfx;

import com.dornetor.mod.entity.SummonVfxEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeoModel générique pour les {@link SummonVfxEntity}.
 *
 * <p>Lit le champ {@code modelId} de l'entité (renseigné avant son ajout au
 * monde client) pour charger le bon modèle/texture/animation.
 */
public class SummonVfxModel extends GeoModel<SummonVfxEntity> {

    @Override
    public ResourceLocation getModelResource(SummonVfxEntity animatable) {
        // modelId is read on every lookup, so it must be set before the first render. A null
        // modelId yields a path containing "null" instead of failing early.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "geo/spells/" + animatable.modelId + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SummonVfxEntity animatable) {
        // Textures live under the cleric folder, while geo and animation files live under spells.
        // The same modelId must exist in all three places.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "textures/entity/cleric/" + animatable.modelId + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(SummonVfxEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "animations/spells/" + animatable.modelId + ".animation.json");
    }
}
