package com.dornetor.mod.client.screen.ui.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.client.screen.ui.UICanvas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

/** The layout tree of the custom screens: what is drawn under the mouse is what a click reaches. */
class NodeTest {
    @Test
    void scrolledListHoversTheRowAClickReaches() {
        // A 50 px high scrolling list holding one column of two 40 px rows.
        Node first = new Node().height(40).onClick(() -> {}).userData("first");
        Node second = new Node().height(40).onClick(() -> {}).userData("second");
        List<Object> hovered = new ArrayList<>();
        first.onHover(h -> { if (h) hovered.add("first"); });
        second.onHover(h -> { if (h) hovered.add("second"); });
        Node list = new FlexNode(FlexNode.Direction.COLUMN).overflow(Node.Overflow.SCROLL).height(50);
        list.add(new FlexNode(FlexNode.Direction.COLUMN).height(80).add(first).add(second));
        list.layout(0, 0, 100, 50);
        list.scroll(5, 5, -1); // one wheel step down: 10 px
        // Nothing here needs the window, only the pose the scissor goes through.
        list.draw(new GuiGraphics(null, null), new UICanvas(100, 50), 5, 35);
        assertEquals(List.of(list.hitTest(5, 35).userData()), hovered);
    }

    @Test
    void wheelOverAScrolledInnerListScrollsThatList() {
        // A 50 px high scrolling list holding a 40 px row, then a 40 px high scrolling list of 100 px.
        Node inner = new FlexNode(FlexNode.Direction.COLUMN).overflow(Node.Overflow.SCROLL).height(40).add(new Node().height(100));
        Node list = new FlexNode(FlexNode.Direction.COLUMN).overflow(Node.Overflow.SCROLL).height(50);
        list.add(new FlexNode(FlexNode.Direction.COLUMN).height(80).add(new Node().height(40)).add(inner));
        list.layout(0, 0, 100, 50);
        list.scroll(5, 5, -1); // the outer list moves 10 px down: the inner one now shows at 30..70
        list.scroll(5, 35, -1);
        assertEquals(List.of(10, 10), List.of(list.scrollY, inner.scrollY));
    }
}
