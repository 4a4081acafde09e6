// Stand-in for GeckoLib (software.bernie.geckolib.animation.AnimationState): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class AnimationState<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
