// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.NativeImage): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    /**
     * Ignores calloc and keeps one int per pixel whatever the format, where Minecraft allocates
     * native memory sized by the format's channels.
     */
    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(java.io.InputStream in) throws java.io.IOException {
        return read(Format.RGBA, in);
    }

    public static NativeImage read(Format format, java.io.InputStream in) throws java.io.IOException {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
        if (img == null) {
            throw new java.io.IOException("Could not read image");
        }
        NativeImage out = new NativeImage(format, img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                out.setPixelRGBA(x, y, argbToAbgr(img.getRGB(x, y)));
            }
        }
        return out;
    }

    // Pixels are kept as Minecraft keeps them: ABGR in an int (red in the low byte).
    private static int argbToAbgr(int c) {
        return (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    public void flipY() {
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x++) {
                int a = pixels[x + y * width];
                pixels[x + y * width] = pixels[x + (height - 1 - y) * width];
                pixels[x + (height - 1 - y) * width] = a;
            }
        }
    }

    /**
     * Nearest-pixel sampling: a 4-wide rect into a 2-wide target reads columns x and x+2, where
     * Minecraft resamples with STB.
     */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                int sx = x + tx * w / target.width;
                int sy = y + ty * h / target.height;
                target.setPixelRGBA(tx, ty, getPixelRGBA(sx, sy));
            }
        }
    }

    /**
     * Empty here, unlike Minecraft, which reads the bound texture back into the pixels.
     */
    public void downloadTexture(int level, boolean opaque) {
    }

    /**
     * Uploads nothing, unlike Minecraft; only autoClose has an effect here.
     */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
                       int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) {
            close();
        }
    }

    public void writeToFile(java.nio.file.Path path) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, argbToAbgr(getPixelRGBA(x, y)));
            }
        }
        javax.imageio.ImageIO.write(img, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE;
    }
}
