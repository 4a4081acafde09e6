// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoItem): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoItem extends software.bernie.geckolib.animatable.GeoAnimatable {
}
