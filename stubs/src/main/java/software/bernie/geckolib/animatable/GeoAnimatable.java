// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoAnimatable): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoAnimatable {
}
