// Stand-in for GeckoLib (software.bernie.geckolib.cache.texture.AnimatableTexture): holds only what this mod calls.
package software.bernie.geckolib.cache.texture;

public class AnimatableTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
}
