// Stand-in for GeckoLib (software.bernie.geckolib.util.GeckoLibUtil): holds only what this mod calls.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
    public static software.bernie.geckolib.animatable.instance.AnimatableInstanceCache createInstanceCache(
            software.bernie.geckolib.animatable.GeoAnimatable animatable) {
        return new software.bernie.geckolib.animatable.instance.AnimatableInstanceCache(animatable,
                !(animatable instanceof software.bernie.geckolib.animatable.GeoItem));
    }
}
