package com.dornetor.mod.client.screen.ui.node;

/**
 * Linear flex container laying out its children along one main axis — no
 * wrapping. A child marked {@link Node#grow()} takes the leftover space, letting
 * rows contain fixed-width cells plus one flexible gap.
 */
public final class FlexNode extends Node {

    public enum Direction { ROW, COLUMN }

    private final Direction direction;
    private int gap;

    public FlexNode(Direction direction) {
        this.direction = direction;
    }

    public FlexNode gap(int gap) {
        this.gap = gap;
        return this;
    }

    @Override
    public void layout(int x, int y, int availW, int availH) {
        this.x = x;
        this.y = y;
        // A width or height of zero or less means auto, so it is filled from the parent's
        // available space.
        if (this.width <= 0) this.width = availW;
        if (this.height <= 0) this.height = availH;

        boolean row = direction == Direction.ROW;

        // Pre-measure: fixed extent of every child + gaps, plus any grow child.
        int fixedMain = 0;
        Node growChild = null;
        for (Node c : children) {
            fixedMain += row ? c.width() : c.height();
            // If several children are marked grow, only the last one gets the leftover space.
            if (c.isGrow()) growChild = c;
        }
        // Gaps fall only between children, so n children add n-1 gaps.
        if (!children.isEmpty()) fixedMain += gap * (children.size() - 1);

        int mainAvail = row ? contentW() : contentH();
        int growSize = 0;
        if (growChild != null) {
            int growOwn = row ? growChild.width() : growChild.height();
            // The grow child's own size was counted in fixedMain, so it is added back. For
            // example, with 200 available, 150 fixed and a grow child of 20, the grow child gets
            // 70. The result is clamped at 0 when the content overflows.
            growSize = Math.max(0, mainAvail - fixedMain + growOwn);
        }

        int cx = contentX();
        int cy = contentY();
        for (Node c : children) {
            // On the cross axis every child is offered the full content extent.
            int w = row ? (c == growChild ? growSize : c.width()) : contentW();
            int h = row ? contentH() : (c == growChild ? growSize : c.height());
            // Apart from the grow child's main size, a child that already has a width or height
            // keeps it, because layout only fills sizes of zero or less.
            if (c == growChild) {
                if (row) c.width = growSize;
                else c.height = growSize;
            }
            c.layout(cx, cy, w, h);
            if (row) cx += w + gap;
            else cy += h + gap;
        }
    }
}
