// Stand-in for GeckoLib (software.bernie.geckolib.animatable.instance.AnimatableInstanceCache): holds only what this mod calls.
package software.bernie.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
