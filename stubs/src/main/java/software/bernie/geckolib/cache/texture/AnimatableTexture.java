// Stand-in for GeckoLib (software.bernie.geckolib.cache.texture.AnimatableTexture): holds only what this mod calls.
package software.bernie.geckolib.cache.texture;

public class AnimatableTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, Integer> FRAME_TICKS = new java.util.HashMap<>();

    // Advances the texture's animation by one render pass.
    public static void setAndUpdate(net.minecraft.resources.ResourceLocation texture) {
        FRAME_TICKS.merge(texture, 1, Integer::sum);
    }
}
