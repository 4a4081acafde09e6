package com.dornetor.mod.client.screen.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Drawing-reference space for custom screens. All layout coordinates are ints
 * in this space; the canvas scales and centers it onto the real window.
 *
 * <p>Instantiate one per screen, call {@link #resize(int, int)} when the screen
 * size changes, wrap draw code in {@link #withTransform}, and convert real
 * mouse coordinates with {@link #toRefX} / {@link #toRefY} at input time.
 */
public final class UICanvas {
    private final int refW;
    private final int refH;
    private final float maxScale;
    private final boolean stretch;

    private float scaleX = 1f;
    private float scaleY = 1f;
    private int offsetX;
    private int offsetY;

    /** Uniform scale (one factor for both axes), capped at 1.5x. */
    public UICanvas(int refW, int refH) {
        this(refW, refH, 1.5f, false);
    }

    /** Uniform scale (one factor for both axes), capped at the given factor. */
    public UICanvas(int refW, int refH, float maxScale) {
        this(refW, refH, maxScale, false);
    }

    /**
     * @param stretch true to scale each axis independently so the screen always
     *                fills the available area (content may distort); false for
     *                uniform scale.
     */
    public UICanvas(int refW, int refH, float maxScale, boolean stretch) {
        this.refW = refW;
        this.refH = refH;
        this.maxScale = maxScale;
        this.stretch = stretch;
    }

    /** (Re)compute scale and centering for the current window size. */
    public void resize(int realWidth, int realHeight) {
        resize(0, 0, realWidth, realHeight);
    }

    /**
     * Variant with an available origin (e.g., inside a panel rather than the
     * full window). The canvas scales to fit {@code availW x availH} and is
     * centered there.
     */
    public void resize(int originX, int originY, int availWidth, int availHeight) {
        // With a zero refW or refH this divides by zero and the scale becomes infinite or NaN.
        float sx = availWidth / (float) refW;
        float sy = availHeight / (float) refH;

        if (stretch) {
            // Non-uniform: the content fills the available area exactly.
            // Each axis is capped at maxScale to avoid over-growing on huge windows.
            scaleX = Math.min(maxScale, sx);
            scaleY = Math.min(maxScale, sy);
        } else {
            // The smaller axis ratio wins, so the whole reference area stays visible. For example,
            // 960x540 into 1920x1200 gives 2.0 and 2.22, so 2.0, and then the 1.5 cap applies.
            scaleX = scaleY = Math.min(maxScale, Math.min(sx, sy));
        }
        // Center the scaled reference size in the available area.
        offsetX = originX + Math.round((availWidth - refW * scaleX) / 2f);
        offsetY = originY + Math.round((availHeight - refH * scaleY) / 2f);
    }

    public int width()  { return refW; }
    public int height() { return refH; }

    /** Current scale factor on the X axis (x real px per reference px). */
    public float scale() { return scaleX; }

    /** Scale factor on the X axis. */
    public float scaleX() { return scaleX; }

    /** Scale factor on the Y axis. */
    public float scaleY() { return scaleY; }

    /** Real X coordinate (e.g., from mouse input) to reference X. */
    public double toRefX(double realX) {
        // This is the inverse of toRealX. Offsets are whole ints, so the round trip is exact apart
        // from floating-point error.
        return (realX - offsetX) / scaleX;
    }

    /** Real Y coordinate to reference Y. */
    public double toRefY(double realY) {
        return (realY - offsetY) / scaleY;
    }

    /** Reference X to real X coordinate. */
    public double toRealX(double refX) {
        return offsetX + refX * scaleX;
    }

    /** Reference Y to real Y coordinate. */
    public double toRealY(double refY) {
        return offsetY + refY * scaleY;
    }

    /** Run {@code draw} inside the canvas transform (reference coordinates). */
    public void withTransform(GuiGraphics g, Runnable draw) {
        // Push and pop keep the scale and translation from leaking into code drawn after this
        // call. If draw throws, the pop is skipped.
        g.pose().pushPose();
        g.pose().translate(offsetX, offsetY, 0f);
        g.pose().scale(scaleX, scaleY, 1f);
        draw.run();
        g.pose().popPose();
    }

    /** Enable scissor using reference-space coordinates, inside {@link #withTransform}. */
    public void scissor(GuiGraphics g, int refX1, int refY1, int refX2, int refY2) {
        // The corners are passed as they are: the scissor rectangle goes through the pose, which
        // withTransform has already moved and scaled to real pixels.
        g.enableScissor(refX1, refY1, refX2, refY2);
    }
}
