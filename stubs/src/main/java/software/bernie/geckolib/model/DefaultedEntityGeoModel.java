// Stand-in for GeckoLib (software.bernie.geckolib.model.DefaultedEntityGeoModel): holds only what this mod calls.
package software.bernie.geckolib.model;

public class DefaultedEntityGeoModel<T extends software.bernie.geckolib.animatable.GeoAnimatable> extends software.bernie.geckolib.model.GeoModel<T> {
}
