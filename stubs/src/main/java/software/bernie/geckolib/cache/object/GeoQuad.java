// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoQuad): holds only what this mod calls.
package software.bernie.geckolib.cache.object;

public record GeoQuad(GeoVertex[] vertices, org.joml.Vector3f normal, net.minecraft.core.Direction direction) {
}
