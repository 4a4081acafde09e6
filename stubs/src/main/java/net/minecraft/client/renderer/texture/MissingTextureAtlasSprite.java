// Stand-in for Minecraft (net.minecraft.client.renderer.texture.MissingTextureAtlasSprite): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
    private static final net.minecraft.resources.ResourceLocation MISSING_TEXTURE_LOCATION =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("missingno");

    public static net.minecraft.resources.ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }
}
