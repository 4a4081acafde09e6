// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.Window): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class Window {
    private static long nextHandle = 1;
    private final long handle;
    private final int width;
    private final int height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.handle = nextHandle++;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the same width as getWidth here, while Minecraft keeps the window size apart from
     * the framebuffer size.
     */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
