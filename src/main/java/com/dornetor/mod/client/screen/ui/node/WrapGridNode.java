package com.dornetor.mod.client.screen.ui.node;

/**
 * Wrapping grid of fixed-size children. Column count is derived from the
 * content width, the configured cell size and the gap; every child is forced
 * to the cell size.
 */
public final class WrapGridNode extends Node {

    private final int cellW;
    private final int cellH;
    private int gap;

    public WrapGridNode(int cellW, int cellH) {
        this.cellW = cellW;
        this.cellH = cellH;
    }

    public WrapGridNode gap(int gap) {
        this.gap = gap;
        return this;
    }

    /** Number of columns that fit the current content width. */
    public int columns() {
        // The gap counts only between cells, hence the +gap. For example, a content width of 100
        // with 30px cells and a 5px gap gives 105/35 = 3. There is always at least one column.
        return Math.max(1, (contentW() + gap) / (cellW + gap));
    }

    @Override
    public void layout(int x, int y, int availW, int availH) {
        this.x = x;
        this.y = y;
        if (this.width <= 0) this.width = availW;
        if (this.height <= 0) this.height = availH;

        int cols = columns();

        int cx = contentX();
        int cy = contentY();
        int col = 0;
        for (Node c : children) {
            // Children are forced to the cell size so their own layout can't auto-stretch to the
            // grid.
            c.width(cellW).height(cellH);
            c.layout(cx, cy, cellW, cellH);
            col++;
            if (col >= cols) {
                col = 0;
                cx = contentX();
                // Rows advance by the cell height plus the gap. The grid's own height is not grown
                // to fit the rows.
                cy += cellH + gap;
            } else {
                cx += cellW + gap;
            }
        }
    }
}
