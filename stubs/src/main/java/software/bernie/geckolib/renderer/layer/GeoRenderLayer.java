// Stand-in for GeckoLib (software.bernie.geckolib.renderer.layer.GeoRenderLayer): holds only what this mod calls.
package software.bernie.geckolib.renderer.layer;

public abstract class GeoRenderLayer<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
