/*
 * Shows a scrollable grid of catalog icons, and clicking one sends a give packet to the server
 * with that entry's id. init sizes the canvas to the window and then rebuilds the node tree, laid
 * out over the canvas's width and height. render, mouseClicked and mouseScrolled all convert the
 * mouse position into canvas reference space before drawing or hit-testing, so root must exist:
 * init has to run before any of them. Only the flat background and the tooltip are drawn at native
 * window scale.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.cubees.CubeeCatalog;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.ui.node.FlexNode;
import com.dornetor.mod.client.screen.ui.node.Node;
import com.dornetor.mod.client.screen.ui.node.PanelNode;
import com.dornetor.mod.client.screen.ui.node.SlotIconNode;
import com.dornetor.mod.client.screen.ui.node.WrapGridNode;
import com.dornetor.mod.network.CubeeGivePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran test : clic sur une icône → {@link CubeeGivePacket} au serveur, qui octroie un Cubee aléatoire.
 * Grille scrollable sur {@link WrapGridNode}. Rendu et hit-test dans l'espace de référence de
 * {@link UICanvas} ; seul le fond est peint dans l'espace natif.
 */
public final class CubeeGiveScreen extends Screen {

    /**
     * The same colour is passed as both gradient ends in render, so the background is a solid
     * fill.
     */
    private static final int BG = 0xDD070910;

    private static final int MARGIN_H = 24, MARGIN_V = 18;
    /** Cellule de la grille, icône centrée dedans. */
    private static final int CELL = 40, GRID_ICON = 30, GAP = 2;
    private static final int TEXT_DIM = 0xFFA0A8B8;

    private final UICanvas canvas = new UICanvas(960, 540);
    private Node root;

    public CubeeGiveScreen() { super(Component.literal("Donner un Cubee (test)")); }

    /** No-op hors partie (pas de joueur). Client only. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.setScreen(new CubeeGiveScreen());
    }

    @Override protected void init() {
        canvas.resize(this.width, this.height);
        buildTree();
    }

    private void buildTree() {
        PanelNode panel = new PanelNode("Donner un Cubee (test)");
        panel.pad(34, 12, 12, 12).grow();

        // Each cell is 38×38 and the 2 px gap gives a 40 px pitch per icon.
        WrapGridNode grid = new WrapGridNode(CELL - GAP, CELL - GAP);
        grid.gap(GAP).overflow(Node.Overflow.SCROLL).scrollStep(20);
        for (CubeeCatalog.Entry e : CubeeCatalog.ALL) {
            // The catalog entry is stored as userData so render can find the hovered entry for its
            // tooltip. The lambda captures e, so each icon sends its own id.
            grid.add(new SlotIconNode(e.icon(), GRID_ICON, 64).userData(e)
                    .onClick(() -> PacketDistributor.sendToServer(new CubeeGivePacket(e.id()))));
        }
        panel.add(grid);

        // The column root insets the panel by 18 px top and bottom and 24 px left and right.
        root = new FlexNode(FlexNode.Direction.COLUMN).pad(MARGIN_V, MARGIN_H, MARGIN_V, MARGIN_H);
        root.add(panel);
        // Layout runs once per init and is not recomputed per frame.
        root.layout(0, 0, canvas.width(), canvas.height());
    }

    @Override public void render(GuiGraphics g, int mx, int my, float delta) {
        g.fillGradient(0, 0, this.width, this.height, BG, BG);
        // The mouse is converted to reference space once per frame and truncated to int, and both
        // drawing and the tooltip hit-test use it.
        int refMx = (int) canvas.toRefX(mx), refMy = (int) canvas.toRefY(my);
        canvas.withTransform(g, () -> root.draw(g, canvas, refMx, refMy));
        super.render(g, mx, my, delta); // rien à l'échelle native
        // Tooltip natif par-dessus la grille.
        Node hovered = root.hitTest(refMx, refMy);
        if (hovered != null && hovered.userData() instanceof CubeeCatalog.Entry e) {
            g.renderComponentTooltip(this.font, java.util.List.of(
                    Component.literal(e.displayName()),
                    Component.literal("Cliquer pour en recevoir un aléatoire")
                            .withStyle(s -> s.withColor(TextColor.fromRgb(0xA0A8B8)))), mx, my);
        }
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button reaches the tree; a miss or an unhandled click falls through to the
        // vanilla handler.
        if (button == 0) {
            Node hit = root.hitTest(canvas.toRefX(mx), canvas.toRefY(my));
            if (hit != null && hit.click()) return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Only the vertical wheel delta is forwarded, and the event is consumed when some node
        // scrolled.
        if (root.scroll(canvas.toRefX(mx), canvas.toRefY(my), scrollY)) return true;
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override protected void renderBlurredBackground(float delta) { } // fond custom seul, sans flou
}
