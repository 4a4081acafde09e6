// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoObjectRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoObjectRenderer<T extends software.bernie.geckolib.animatable.GeoAnimatable> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
}
