// Stand-in for GeckoLib (software.bernie.geckolib.model.DefaultedEntityGeoModel): holds only what this mod calls.
package software.bernie.geckolib.model;

public class DefaultedEntityGeoModel<T extends software.bernie.geckolib.animatable.GeoAnimatable> extends GeoModel<T> {
    private final net.minecraft.resources.ResourceLocation modelPath;
    private final net.minecraft.resources.ResourceLocation texturePath;
    private final net.minecraft.resources.ResourceLocation animationsPath;
    private final boolean turnsHead;

    public DefaultedEntityGeoModel(net.minecraft.resources.ResourceLocation assetSubpath) {
        this(assetSubpath, false);
    }

    public DefaultedEntityGeoModel(net.minecraft.resources.ResourceLocation assetSubpath, boolean turnsHead) {
        this.modelPath = withPath(assetSubpath, "geo/entity/", ".geo.json");
        this.texturePath = withPath(assetSubpath, "textures/entity/", ".png");
        this.animationsPath = withPath(assetSubpath, "animations/entity/", ".animation.json");
        this.turnsHead = turnsHead;
    }

    private static net.minecraft.resources.ResourceLocation withPath(net.minecraft.resources.ResourceLocation base,
                                                                     String prefix, String suffix) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(base.getNamespace(), prefix + base.getPath() + suffix);
    }

    @Override
    public net.minecraft.resources.ResourceLocation getModelResource(T animatable) {
        return modelPath;
    }

    @Override
    public net.minecraft.resources.ResourceLocation getTextureResource(T animatable) {
        return texturePath;
    }

    @Override
    public net.minecraft.resources.ResourceLocation getAnimationResource(T animatable) {
        return animationsPath;
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, software.bernie.geckolib.animation.AnimationState<T> animationState) {
        if (!turnsHead) {
            return;
        }
        getBone("head").ifPresent(head -> {
            if (animatable instanceof net.minecraft.world.entity.LivingEntity living) {
                // Uses the entity's current unsmoothed rotations here; GeckoLib takes the head
                // pitch and net head yaw interpolated for the render pass.
                head.setRotX(-living.getXRot() * ((float) Math.PI / 180f));
                head.setRotY((living.yBodyRot - living.yHeadRot) * ((float) Math.PI / 180f));
            }
        });
    }
}
