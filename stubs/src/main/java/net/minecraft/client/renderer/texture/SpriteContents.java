// Stand-in for Minecraft (net.minecraft.client.renderer.texture.SpriteContents): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class SpriteContents implements AutoCloseable {
    private final net.minecraft.resources.ResourceLocation name;
    private final com.mojang.blaze3d.platform.NativeImage originalImage;
    private final int width;
    private final int height;

    public SpriteContents(net.minecraft.resources.ResourceLocation name,
                          net.minecraft.client.resources.metadata.animation.FrameSize frameSize,
                          com.mojang.blaze3d.platform.NativeImage image,
                          net.minecraft.server.packs.resources.ResourceMetadata metadata) {
        // Ignores frame size and metadata; Minecraft takes width and height from the frame size,
        // not the whole image.
        this(name, image);
    }

    SpriteContents(net.minecraft.resources.ResourceLocation name, com.mojang.blaze3d.platform.NativeImage image) {
        this.name = name;
        this.originalImage = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public net.minecraft.resources.ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
