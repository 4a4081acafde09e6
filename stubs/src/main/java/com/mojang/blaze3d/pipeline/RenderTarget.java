// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.pipeline.RenderTarget): holds only what this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    public final boolean useDepth;
    private final float[] clearColor = {1f, 1f, 1f, 0f};
    private int filterMode = 9728;
    private static RenderTarget boundForWrite;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        frameBufferId = com.mojang.blaze3d.platform.TextureUtil.generateTextureId();
        colorTextureId = com.mojang.blaze3d.platform.TextureUtil.generateTextureId();
        if (useDepth) {
            depthBufferId = com.mojang.blaze3d.platform.TextureUtil.generateTextureId();
        }
    }

    public void destroyBuffers() {
        if (colorTextureId >= 0) {
            com.mojang.blaze3d.platform.TextureUtil.releaseTextureId(colorTextureId);
        }
        if (depthBufferId >= 0) {
            com.mojang.blaze3d.platform.TextureUtil.releaseTextureId(depthBufferId);
        }
        frameBufferId = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void setFilterMode(int mode) {
        filterMode = mode;
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which clears the target with its clear color
     * through GL.
     */
    public void clear(boolean onOsx) {
    }

    /**
     * Only records the target; unlike Minecraft, no framebuffer is bound and no viewport is set.
     */
    public void bindWrite(boolean setViewport) {
        boundForWrite = this;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
