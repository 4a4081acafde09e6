// Stand-in for Minecraft (net.minecraft.client.renderer.texture.atlas.SpriteSource): holds only what this mod calls.
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
    net.minecraft.resources.FileToIdConverter TEXTURE_ID_CONVERTER = new net.minecraft.resources.FileToIdConverter("textures", ".png");

    void run(net.minecraft.server.packs.resources.ResourceManager resourceManager, Output output);

    SpriteSourceType type();

    @FunctionalInterface
    public interface SpriteSupplier extends java.util.function.Function<SpriteResourceLoader, net.minecraft.client.renderer.texture.SpriteContents> {
    }

    public interface Output {
        void add(net.minecraft.resources.ResourceLocation location, SpriteSupplier sprite);
    }
}
