package com.dornetor.mod.client.screen.menu;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Un cubee du menu principal : juste une {@link GeoAnimatable} minimale suffisante pour que
 * GeckoLib utilise un contrôleur (donc charge les clips) et joue l'animation {@code walk}.
 * Aucune entité monde, aucune IA — c'est un pantin de décor.
 */
public class MenuCubee implements GeoAnimatable {

    private final String modelId;
    /**
     * GeckoLib keeps animation state per instance in this cache, so each MenuCubee animates on its
     * own.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public MenuCubee(String modelId) {
        this.modelId = modelId;
    }

    /** Identifiant du modèle ({@code geo/spells/<id>.geo.json}). */
    public String modelId() {
        return modelId;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named "menu" with 0 transition ticks. It loops the clip
        // "animation.<modelId>.walk", so the animation file must define a clip with exactly that
        // name.
        controllers.add(new AnimationController<>(this, "menu", 0,
                state -> state.setAndContinue(RawAnimation.begin()
                        .thenLoop("animation." + modelId + ".walk"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Temps mondial grossier, en ticks à 20/s. */
    @Override
    public double getTick(Object animatable) {
        // There is no world clock for a menu prop, so the tick is taken from System.nanoTime.
        // 50,000,000 ns is one 20-per-second tick.
        return System.nanoTime() / 50_000_000.0;
    }

    /** GeoModel GeckoLib pour un cubee du catalogue. */
    public static class Model extends GeoModel<MenuCubee> {
        @Override
        public ResourceLocation getModelResource(MenuCubee cubee) {
            // Model, animation and texture paths are all keyed by the same modelId. The texture is
            // read from the cleric folder, not the spells folder.
            return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "geo/spells/" + cubee.modelId() + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(MenuCubee cubee) {
            return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "textures/entity/cleric/" + cubee.modelId() + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(MenuCubee cubee) {
            return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "animations/spells/" + cubee.modelId() + ".animation.json");
        }

        @Override
        public RenderType getRenderType(MenuCubee cubee, ResourceLocation texture) {
            // A translucent render type allows for alpha in the textures. It pairs with the blend
            // enabled in MenuCubees.draw.
            return RenderType.entityTranslucent(texture);
        }
    }
}
