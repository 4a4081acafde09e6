// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoVertex): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoVertex {
}
