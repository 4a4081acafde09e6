// Stand-in for GeckoLib (software.bernie.geckolib.cache.GeckoLibCache): holds only what this mod calls.
package software.bernie.geckolib.cache;

/**
 * Nothing fills these maps here; GeckoLib loads them from resource files on each reload.
 */
public class GeckoLibCache {
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, software.bernie.geckolib.loading.object.BakedAnimations> ANIMATIONS = new java.util.HashMap<>();
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> MODELS = new java.util.HashMap<>();

    public static java.util.Map<net.minecraft.resources.ResourceLocation, software.bernie.geckolib.loading.object.BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static java.util.Map<net.minecraft.resources.ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> getBakedModels() {
        return MODELS;
    }
}
