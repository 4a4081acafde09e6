// Stand-in for GeckoLib (software.bernie.geckolib.loading.object.BakedAnimations): holds only what this mod calls.
package software.bernie.geckolib.loading.object;

public record BakedAnimations(java.util.Map<String, software.bernie.geckolib.animation.Animation> animations) {
    public software.bernie.geckolib.animation.Animation getAnimation(String name) {
        return animations.get(name);
    }
}
