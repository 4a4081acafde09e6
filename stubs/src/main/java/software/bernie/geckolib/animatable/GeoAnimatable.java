// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoAnimatable): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {
    void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers);

    software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache();

    double getTick(Object object);
}
