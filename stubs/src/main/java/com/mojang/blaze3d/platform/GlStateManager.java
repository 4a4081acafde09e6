// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.GlStateManager): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static final java.util.Map<Integer, Integer> boundFramebuffers = new java.util.HashMap<>();

    public static void _glBindFramebuffer(int target, int framebuffer) {
        boundFramebuffers.put(target, framebuffer);
    }

    /**
     * Empty here, unlike Minecraft, which copies pixels between framebuffers through GL.
     */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public enum DestFactor {
        ZERO(0), ONE(1), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_DST_COLOR(775);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }

    public enum SourceFactor {
        ZERO(0), ONE(1), SRC_ALPHA(770), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_DST_COLOR(775);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }
}
