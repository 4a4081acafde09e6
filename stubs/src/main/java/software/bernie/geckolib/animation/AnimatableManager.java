// Stand-in for GeckoLib (software.bernie.geckolib.animation.AnimatableManager): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class AnimatableManager<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    public static class ControllerRegistrar {
    }
}
