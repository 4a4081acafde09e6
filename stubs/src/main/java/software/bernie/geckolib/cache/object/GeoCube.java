// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoCube): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public record GeoCube(GeoQuad[] quads, org.joml.Vector3d pivot, org.joml.Vector3d rotation, org.joml.Vector3d size,
                      double inflate, boolean mirror) {
}
