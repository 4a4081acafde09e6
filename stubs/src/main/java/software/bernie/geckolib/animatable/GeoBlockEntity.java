// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoBlockEntity): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends software.bernie.geckolib.animatable.GeoAnimatable {
}
