/*
 * Supplies GeckoLib model, texture and animation locations for custom mobs from their mob type id,
 * and after each animation pass shows or hides named bones from a per-entity bitmask.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.elite.PackMobs;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the custom mobs. Resolves per-instance
 * resources from the entity's mobType id (geo/mobs/&lt;id&gt;.geo.json,
 * textures/entity/mobs/&lt;id&gt;.png, animations/mobs/&lt;id&gt;.animation.json),
 * and hides bones whose visibility mask bit is off — so one model serves every
 * part combination.
 */
public class CustomMobModel extends GeoModel<CustomMobEntity> {

    @Override
    public ResourceLocation getModelResource(CustomMobEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "geo/mobs/" + e.getMobType().id() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CustomMobEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "textures/entity/mobs/" + e.getMobType().id() + ".png");
    }

    @Override
    public void setCustomAnimations(CustomMobEntity e, long instanceId, AnimationState<CustomMobEntity> state) {
        super.setCustomAnimations(e, instanceId, state);
        // PARTS lists a type's toggleable bone names in order, and bone i follows bit i of
        // getShownParts. Types with no entry skip visibility changes entirely.
        String[] parts = PackMobs.PARTS.get(e.getMobType());
        if (parts == null) return;
        int bits = e.getShownParts();
        for (int i = 0; i < parts.length; i++) {
            // For example, with parts {a, b, c} and bits 0b101, bones a and c are shown and b is
            // hidden. Bits beyond the list length are ignored.
            boolean shown = (bits & (1 << i)) != 0;
            // A part name with no matching bone is skipped silently.
            getBone(parts[i]).ifPresent(b -> b.setHidden(!shown));
        }
    }

    @Override
    public ResourceLocation getAnimationResource(CustomMobEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "animations/mobs/" + e.getMobType().id() + ".animation.json");
    }
}
