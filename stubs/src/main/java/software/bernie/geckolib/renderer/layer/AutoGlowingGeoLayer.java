// Stand-in for GeckoLib (software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer): holds only what this mod calls.
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
}
