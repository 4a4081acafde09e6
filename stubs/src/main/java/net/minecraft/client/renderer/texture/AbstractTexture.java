// Stand-in for Minecraft (net.minecraft.client.renderer.texture.AbstractTexture): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    /**
     * Only stores the flags; Minecraft also sets the bound texture's filter parameters.
     */
    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) {
            id = com.mojang.blaze3d.platform.TextureUtil.generateTextureId();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            com.mojang.blaze3d.platform.TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    public void load(net.minecraft.server.packs.resources.ResourceManager resourceManager) throws java.io.IOException {
    }

    public void bind() {
        com.mojang.blaze3d.systems.RenderSystem.bindTexture(getId());
    }

    @Override
    public void close() {
    }
}
