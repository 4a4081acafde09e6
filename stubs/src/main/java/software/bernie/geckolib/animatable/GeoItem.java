// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoItem): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoItem extends GeoAnimatable {
    @Override
    default double getTick(Object itemStack) {
        return System.nanoTime() / 50_000_000.0;
    }

    default void createGeoRenderer(java.util.function.Consumer<software.bernie.geckolib.animatable.client.GeoRenderProvider> consumer) {
    }
}
