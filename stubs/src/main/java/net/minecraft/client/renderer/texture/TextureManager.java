// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureManager): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureManager implements AutoCloseable {
    private final java.util.Map<net.minecraft.resources.ResourceLocation, AbstractTexture> byPath = new java.util.HashMap<>();
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager;

    public TextureManager(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(net.minecraft.resources.ResourceLocation path, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
        } catch (java.io.IOException e) {
            // Minecraft logs a failed load and uses the missing texture instead.
            throw new java.io.UncheckedIOException(e);
        }
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(net.minecraft.resources.ResourceLocation path) {
        // Minecraft loads the file as a SimpleTexture; here a blank 16x16 one.
        return byPath.computeIfAbsent(path, p -> new DynamicTexture(new com.mojang.blaze3d.platform.NativeImage(16, 16, true)));
    }

    public void release(net.minecraft.resources.ResourceLocation path) {
        AbstractTexture old = byPath.remove(path);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
