// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.TextureUtil): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger(1);
    private static final java.util.Map<Integer, int[]> SIZES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Counts up from 1 here, where Minecraft asks OpenGL for a new texture name.
     */
    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
        SIZES.remove(id);
    }

    public static void prepareImage(int id, int mipLevel, int width, int height) {
        SIZES.put(id, new int[] {width, height, mipLevel});
    }
}
