// Stand-in for Minecraft (net.minecraft.client.renderer.texture.DynamicTexture): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
    private com.mojang.blaze3d.platform.NativeImage pixels;

    public DynamicTexture(com.mojang.blaze3d.platform.NativeImage pixels) {
        this.pixels = pixels;
        com.mojang.blaze3d.platform.TextureUtil.prepareImage(getId(), 0, pixels.getWidth(), pixels.getHeight());
    }

    /**
     * Empty; Minecraft binds the texture and uploads its pixels.
     */
    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
