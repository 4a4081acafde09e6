// Stand-in for GeckoLib (software.bernie.geckolib.model.GeoModel): holds only what this mod calls.
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
