// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.pipeline.TextureTarget): holds only what this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        resize(width, height, onOsx);
    }
}
