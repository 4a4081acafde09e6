// Stand-in for GeckoLib (software.bernie.geckolib.animatable.client.GeoRenderProvider): holds only what this mod calls.
package software.bernie.geckolib.animatable.client;

public interface GeoRenderProvider {
}
