// Stand-in for GeckoLib (software.bernie.geckolib.animation.AnimationController): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class AnimationController<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
