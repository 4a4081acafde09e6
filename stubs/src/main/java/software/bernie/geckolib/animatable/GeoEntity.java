// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoEntity): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends software.bernie.geckolib.animatable.GeoAnimatable {
}
