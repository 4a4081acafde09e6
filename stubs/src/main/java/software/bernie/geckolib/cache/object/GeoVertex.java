// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoVertex): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public record GeoVertex(org.joml.Vector3f position, float texU, float texV) {
}
