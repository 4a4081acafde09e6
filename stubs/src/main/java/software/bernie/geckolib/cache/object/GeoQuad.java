// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoQuad): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoQuad {
}
