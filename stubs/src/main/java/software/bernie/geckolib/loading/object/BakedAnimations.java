// Stand-in for GeckoLib (software.bernie.geckolib.loading.object.BakedAnimations): holds only what this mod calls.
package software.bernie.geckolib.loading.object;

public class BakedAnimations {
}
