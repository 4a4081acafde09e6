// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.BakedGeoModel): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
