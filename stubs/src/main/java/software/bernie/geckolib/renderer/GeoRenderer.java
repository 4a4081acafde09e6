// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public interface GeoRenderer<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
