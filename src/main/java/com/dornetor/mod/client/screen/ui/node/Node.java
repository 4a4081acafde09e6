package com.dornetor.mod.client.screen.ui.node;

import com.dornetor.mod.client.screen.ui.UICanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * One node of the declarative screen layout tree.
 *
 * <p>Every node knows its box ({@code x,y,width,height}) after
 * {@link #layout(int, int, int, int)}, can draw itself and its children, and
 * answers hit-tests and scroll events. Leaf content is rendered by subclasses
 * overriding {@link #drawSelf}; structural subclasses do their own layout by
 * overriding {@link #layout}.
 *
 * <p>No margin/border: all coordinates are reference-space ints from
 * {@link UICanvas}, and padding is a single inset per side.
 */
public class Node {

    /** How a node treats children that overflow its box. Vertical only. */
    public enum Overflow {
        /** Children may paint outside the node (no clipping, no scrolling). */
        NONE,
        /** Children are clipped to the node's box. */
        HIDDEN,
        /** Children are clipped and the node scrolls vertically on {@link #scroll}. */
        SCROLL
    }

    // Resolved box (set by layout).
    protected int x, y, width, height;

    // Padding insets.
    protected int padTop, padRight, padBottom, padLeft;

    // Box-level children, in tree order.
    protected final List<Node> children = new ArrayList<>();

    // Overflow strategy and vertical scroll state.
    protected Overflow overflow = Overflow.NONE;
    /**
     * This is the scroll offset in reference pixels, clamped to the range 0..maxScroll() by
     * scroll().
     */
    protected int scrollY = 0;

    private int scrollStep = 10;

    private boolean grow = false;
    private Runnable onClick;
    private Consumer<Boolean> onHover;
    private boolean hovered;
    private Object userData;

    // ── builder ────────────────────────────────────────────────────────

    /** Set the requested width (0 = auto, stretch to available space). */
    public Node width(int w) { this.width = w; return this; }

    /** Set the requested height (0 = auto, stretch to available space). */
    public Node height(int h) { this.height = h; return this; }

    /** Uniform padding on all four sides. */
    public Node pad(int all) { return pad(all, all, all, all); }

    /** Per-side padding: top, right, bottom, left. */
    public Node pad(int top, int right, int bottom, int left) {
        this.padTop = top; this.padRight = right; this.padBottom = bottom; this.padLeft = left;
        return this;
    }

    /** Overflow strategy for children that exceed the box (vertical only). */
    public Node overflow(Overflow o) { this.overflow = o; return this; }

    /** Vertical scroll-wheel step in reference pixels for {@link Overflow#SCROLL}. */
    public Node scrollStep(int step) { this.scrollStep = step; return this; }

    /** Mark this child as the grow item of its parent flex container. */
    public Node grow() { this.grow = true; return this; }

    public boolean isGrow() { return grow; }

    /** Make this node clickable; the action fires on {@link #click()}. */
    public Node onClick(Runnable r) { this.onClick = r; return this; }

    /** Called with {@code true}/{@code false} when this node's hover changes. */
    public Node onHover(Consumer<Boolean> c) { this.onHover = c; return this; }

    /** Attach an opaque caller-defined object to this node. */
    public Node userData(Object data) { this.userData = data; return this; }

    public Object userData() { return userData; }

    public Node add(Node child) { children.add(child); return this; }

    public List<Node> children() { return children; }

    // ── geometry ───────────────────────────────────────────────────────

    public int x() { return x; }
    public int y() { return y; }
    public int width() { return width; }
    public int height() { return height; }

    /** Left edge of the content box (inside left padding). */
    public int contentX() { return x + padLeft; }

    /** Top edge of the content box. */
    public int contentY() { return y + padTop; }

    /** Width available inside the padding. */
    public int contentW() { return Math.max(0, width - padLeft - padRight); }

    /** Height available inside the padding. */
    public int contentH() { return Math.max(0, height - padTop - padBottom); }

    // ── layout / draw / input ──────────────────────────────────────────

    /**
     * Resolve this node's box within {@code availW x availH} at origin
     * {@code (x, y)}. The base implementation gives any auto-sized side the
     * full available extent; containers override this to position children.
     */
    public void layout(int x, int y, int availW, int availH) {
        this.x = x;
        this.y = y;
        if (this.width <= 0) this.width = availW;
        if (this.height <= 0) this.height = availH;
    }

    /**
     * Draw this node and its children in reference coordinates. Handles hover
     * tracking, overflow clipping, and vertical scroll offset; subclasses supply
     * their own look via {@link #drawSelf}.
     *
     * @param refMx mouse X in reference coordinates
     * @param refMy mouse Y in reference coordinates
     */
    public final void draw(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {
        // The bounds are half-open, so the right and bottom edges don't count as inside. onHover
        // fires only on a change, not on every frame.
        boolean nowHovered = refMx >= x && refMx < x + width && refMy >= y && refMy < y + height;
        if (nowHovered != hovered) {
            hovered = nowHovered;
            if (onHover != null) onHover.accept(hovered);
        }

        drawSelf(g, canvas, refMx, refMy);

        // Leaf nodes return here, so no scissor is set for them.
        if (children.isEmpty()) return;

        boolean clip = overflow != Overflow.NONE;
        if (clip) canvas.scissor(g, x, y, x + width, y + height);

        boolean scroll = overflow == Overflow.SCROLL;
        for (Node c : children) {
            if (!scroll) {
                c.draw(g, canvas, refMx, refMy);
                continue;
            }
            // Shift children by the scroll offset and skip those fully outside
            // the viewport.
            int drawnY = c.y - scrollY;
            // A child is skipped only when it is entirely above or below the viewport. Partly
            // visible children are drawn and clipped by the scissor.
            if (drawnY + c.height < y || drawnY > y + height) continue;
            // The child and its whole subtree are shifted only for this draw and then restored,
            // so the layout positions used by hitTest and maxScroll are unchanged.
            c.shiftY(-scrollY);
            c.draw(g, canvas, refMx, refMy);
            c.shiftY(scrollY);
        }

        // Scissor calls are paired, so child scissors nest inside this one.
        if (clip) g.disableScissor();
    }

    /** Move this node and every node under it by {@code dy}. */
    private void shiftY(int dy) {
        y += dy;
        for (Node c : children) c.shiftY(dy);
    }

    /** Paint this node's own content (background, label, ...). No-op by default. */
    protected void drawSelf(GuiGraphics g, UICanvas canvas, int refMx, int refMy) {}

    /** Topmost clickable node under the point, with scroll offset applied; null if none. */
    public Node hitTest(double refX, double refY) {
        if (refX < x || refX >= x + width || refY < y || refY >= y + height) return null;
        // Children keep their layout positions; invert the scroll offset before testing.
        double childY = overflow == Overflow.SCROLL ? refY + scrollY : refY;
        // Children are tested in reverse order because later children are painted on top.
        for (int i = children.size() - 1; i >= 0; i--) {
            Node hit = children.get(i).hitTest(refX, childY);
            if (hit != null) return hit;
        }
        // A non-clickable node passes the hit through (null) so a clickable ancestor can take it.
        return onClick != null ? this : null;
    }

    /** Fire this node's click action. Returns true if it had one. */
    public boolean click() {
        if (onClick == null) return false;
        onClick.run();
        return true;
    }

    /** Scroll the deepest overflow-SCROLL node under the point. Returns true if consumed. */
    public boolean scroll(double refX, double refY, double delta) {
        if (refX < x || refX >= x + width || refY < y || refY >= y + height) return false;
        // Children keep their layout positions; invert the scroll offset as hitTest does.
        double childY = overflow == Overflow.SCROLL ? refY + scrollY : refY;
        for (int i = children.size() - 1; i >= 0; i--) {
            // The deepest scrollable node gets the event first, and an outer node scrolls only if
            // no child took it.
            if (children.get(i).scroll(refX, childY, delta)) return true;
        }
        if (overflow == Overflow.SCROLL) {
            // A positive delta (wheel up) lowers scrollY and moves the content toward the top.
            scrollY -= (int) (delta * scrollStep);
            scrollY = Math.max(0, Math.min(scrollY, maxScroll()));
            // A SCROLL node consumes the event even when it is already at a limit.
            return true;
        }
        return false;
    }

    /** How far the lowest child bottom extends past this node's height (layout-based). */
    private int maxScroll() {
        int maxBottom = 0;
        for (Node c : children) {
            // This is measured relative to this node's top from layout positions, so padding below
            // the last child is not counted.
            maxBottom = Math.max(maxBottom, (c.y - y) + c.height);
        }
        return Math.max(0, maxBottom - height);
    }
}
