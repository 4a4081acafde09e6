// Stand-in for GeckoLib (software.bernie.geckolib.model.GeoModel): holds only what this mod calls.
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    private final software.bernie.geckolib.animation.AnimationProcessor<T> processor = new software.bernie.geckolib.animation.AnimationProcessor<>();
    private software.bernie.geckolib.cache.object.BakedGeoModel currentModel;

    public abstract net.minecraft.resources.ResourceLocation getModelResource(T animatable);

    public abstract net.minecraft.resources.ResourceLocation getTextureResource(T animatable);

    public abstract net.minecraft.resources.ResourceLocation getAnimationResource(T animatable);

    public net.minecraft.client.renderer.RenderType getRenderType(T animatable, net.minecraft.resources.ResourceLocation texture) {
        return net.minecraft.client.renderer.RenderType.entityCutoutNoCull(texture);
    }

    // A model the cache doesn't hold is baked empty (no bones), as no geometry files are loaded.
    public software.bernie.geckolib.cache.object.BakedGeoModel getBakedModel(net.minecraft.resources.ResourceLocation location) {
        software.bernie.geckolib.cache.object.BakedGeoModel model = software.bernie.geckolib.cache.GeckoLibCache.getBakedModels().get(location);
        if (model == null) {
            // GeckoLib throws for a model it can't find rather than substituting an empty one.
            model = new software.bernie.geckolib.cache.object.BakedGeoModel(java.util.List.of());
        }
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public java.util.Optional<software.bernie.geckolib.cache.object.GeoBone> getBone(String name) {
        return java.util.Optional.ofNullable(processor.getBone(name));
    }

    public software.bernie.geckolib.animation.AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    public software.bernie.geckolib.animation.Animation getAnimation(T animatable, String name) {
        software.bernie.geckolib.loading.object.BakedAnimations baked =
                software.bernie.geckolib.cache.GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable));
        // A missing animation file gives null here; GeckoLib throws instead.
        return baked == null ? null : baked.getAnimation(name);
    }

    // Runs every controller of the animatable's manager once, then lets the model adjust its bones.
    public void handleAnimations(T animatable, long instanceId, software.bernie.geckolib.animation.AnimationState<T> state,
                                 float partialTick) {
        software.bernie.geckolib.animation.AnimatableManager<T> manager =
                animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        // Controllers here only advance timing on every call; GeckoLib also applies their
        // keyframes to the bones and skips frames repeated at one tick.
        double tick = animatable.getTick(animatable) + partialTick;
        state.animationTick = tick;
        for (software.bernie.geckolib.animation.AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(this, state, tick);
        }
        setCustomAnimations(animatable, instanceId, state);
    }

    public void setCustomAnimations(T animatable, long instanceId, software.bernie.geckolib.animation.AnimationState<T> animationState) {
    }
}
