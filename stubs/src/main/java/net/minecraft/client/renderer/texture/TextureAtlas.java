// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureAtlas): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas extends AbstractTexture {
    public static final net.minecraft.resources.ResourceLocation LOCATION_BLOCKS =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int CELL = 16;
    private static final int SIZE = 2048;
    private final net.minecraft.resources.ResourceLocation location;
    private final java.util.Map<net.minecraft.resources.ResourceLocation, TextureAtlasSprite> texturesByName = new java.util.LinkedHashMap<>();

    public TextureAtlas(net.minecraft.resources.ResourceLocation location) {
        this.location = location;
    }

    // No stitching in the stand-in: each sprite asked for gets the next 16x16 cell of the atlas.
    public TextureAtlasSprite getSprite(net.minecraft.resources.ResourceLocation name) {
        return texturesByName.computeIfAbsent(name, n -> {
            int i = texturesByName.size();
            int perRow = SIZE / CELL;
            SpriteContents contents = new SpriteContents(n, new com.mojang.blaze3d.platform.NativeImage(CELL, CELL, true));
            return new TextureAtlasSprite(location, contents, SIZE, SIZE, i % perRow * CELL, i / perRow * CELL);
        });
    }
}
