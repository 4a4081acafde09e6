package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.cubees.CubeeCatalog;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.dornetor.mod.cubees.CubeeTypes;
import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.network.HabitatActionPacket;
import com.dornetor.mod.network.HabitatScreenPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran d'un habitat : habitants installés à gauche ; à DROITE, les Cubee du
 * joueur pouvant être installés, en VIGNETTES défilantes. Clic sur une
 * vignette = l'installer ici.
 */
public class HabitatScreen extends Screen {

    /**
     * Each thumbnail cell is 34 px, but the drawn slot is CELL - 2 = 32 px, which leaves a 2 px
     * gap between cells. The 24 px icon is centred with a pad of (32 - 24) / 2 = 4, and its rarity
     * frame extends 2 px beyond the icon.
     */
    private static final int CELL = 34; // vignette (icône 24 + cadre rareté)
    private static final int ICON = 24;
    /**
     * Inhabitant slots are 44 px wide, so the 32 px icon gets a pad of (44 - 32) / 2 = 6 inside
     * each one.
     */
    private static final int BIG = 32;  // case d'habitant (grosse icône + cadre)

    /**
     * open() replaces this in place when a new packet arrives for the same entity, so every
     * derived value is recomputed from it on the next frame.
     */
    private HabitatScreenPacket data;
    /**
     * Removal takes two clicks. The first click sets this flag and rebuilds the widgets so the
     * button shows its confirmation label. open() resets it whenever fresh data arrives.
     */
    private boolean confirmRemove;
    /**
     * Pixel offset of the thumbnail grid. mouseScrolled only keeps it at zero or above; render()
     * caps it against the content height on each frame.
     */
    private int scroll;

    // Hit-zones dessinées (mises à jour au render).
    private final List<int[]> slotHits = new ArrayList<>(); // x,y,w,h,instanceId
    /**
     * The stored index points into the list returned by sorted(), not into data.candidates(). A
     * click therefore sorts again and relies on getting the same order. Both hit lists reflect
     * only the last rendered frame.
     */
    private final List<int[]> gridHits = new ArrayList<>(); // x,y,w,h,index
    /**
     * Set during render and read by mouseClicked, so a click that lands outside the visible grid
     * band can't hit a cell that has been scrolled out of view.
     */
    private int gridX, gridY, gridW, gridH, gridCols;

    private HabitatScreen(HabitatScreenPacket data) {
        super(Component.literal("Habitat"));
        this.data = data;
    }

    /** Réutilise l'écran ouvert s'il montre déjà le même habitat. */
    public static void open(HabitatScreenPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // When the packet is for the same habitat, the screen is updated instead of reopened,
        // which keeps the scroll position. rebuildWidgets() runs init() again so the removal
        // button goes back to its first label.
        if (mc.screen instanceof HabitatScreen s && s.data.entityId() == p.entityId()) {
            s.data = p;
            s.confirmRemove = false;
            s.rebuildWidgets();
        } else {
            mc.setScreen(new HabitatScreen(p));
        }
    }

    // Panneau centré, plafonné à 420 x 250.
    private int pw() { return Math.min(420, width - 24); }
    /**
     * Example: a window 400 px wide gives pw = min(420, 376) = 376 and px = (400 - 376) / 2 = 12.
     */
    private int ph() { return Math.min(250, height - 24); }
    private int px() { return (width - pw()) / 2; }
    private int py() { return (height - ph()) / 2; }

    private List<HabitatScreenPacket.Candidate> sorted() {
        List<HabitatScreenPacket.Candidate> l = new ArrayList<>(data.candidates());
        // The rank is negated so the rarest come first, then ties are ordered by display name.
        // Both render and mouseClicked call this, so a grid index means the same candidate in both
        // as long as data is unchanged.
        l.sort(Comparator.comparingInt((HabitatScreenPacket.Candidate c) -> -rank(c.rarity()))
                .thenComparing(c -> name(c.cubeeId())));
        return l;
    }

    private void send(int action, int instanceId) {
        PacketDistributor.sendToServer(new HabitatActionPacket(data.entityId(), action, instanceId));
    }

    @Override
    protected void init() {
        // The button row sits 26 px above the panel's bottom edge, inside the 34 px strip that
        // render() keeps free below the columns.
        int by = py() + ph() - 26;
        String del = confirmRemove ? "Confirmer : retirer l'habitat" : "Retirer l'habitat";
        int dw = font.width(del) + 16;
        addRenderableWidget(new EditorForm.StyledButton(
                px() + 12, by, dw, 18,
                EditorForm.Btn.danger(del, () -> {
                    // The first click only arms the confirmation; the second sends action 2 and
                    // closes the screen.
                    if (!confirmRemove) { confirmRemove = true; rebuildWidgets(); return; }
                    send(2, -1); // 2 = retirer l'habitat
                    onClose();
                })));
        addRenderableWidget(new EditorForm.StyledButton(
                px() + pw() - 72, by, 60, 18,
                EditorForm.Btn.of("Fermer", this::onClose)));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Pas de fond par défaut ; voile dessiné dans render().
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // A translucent veil is drawn here because renderBackground is left empty.
        g.fill(0, 0, width, height, 0x90000000);
        int px = px(), py = py(), pw = pw(), ph = ph();
        PageStyle.backdrop(g, px, py, pw, ph);
        g.renderOutline(px - 1, py - 1, pw + 2, ph + 2, 0xFF0A0E16);
        g.renderOutline(px, py, pw, ph, 0x90F5BF7A);

        HabitatEntity.Design d = HabitatEntity.Design.byId(data.design());
        int bh = PageStyle.banner(g, font, px + 14, py + 14, pw - 28,
                "HABITAT  ·  " + data.used() + " / " + data.max(),
                0xFF000000 | d.color, d.label.toUpperCase(Locale.ROOT), 1.3f);
        int top = py + 14 + bh + 12, bottom = py + ph - 34;

        // ---- Gauche : les emplacements d'habitants -------------------------------
        int leftW = Math.max(150, Math.round(pw * 0.40f));
        int lx = px + 12;
        PageStyle.column(g, lx, top, leftW, bottom - top, true);
        PageStyle.titleCentered(g, font, "HABITANTS", lx + leftW / 2, top + 6, 1.1f, 0xFFFFD98A, true);
        PageStyle.smallCentered(g, font, data.slots().size() + " / " + data.maxInhabitants(),
                lx + leftW / 2, top + 19, 0xFFA0A8B8);

        slotHits.clear();
        int n = data.maxInhabitants();
        int cw = 44, gap = 6;
        // Example: 3 inhabitants give rowW = 3 * 44 + 2 * 6 = 144, which is centred in a 168 px
        // column at lx + 12.
        int rowW = n * cw + (n - 1) * gap;
        int sx = lx + (leftW - rowW) / 2, sy = top + 34;
        HabitatScreenPacket.Slot hoveredSlot = null;
        for (int i = 0; i < n; i++) {
            int x = sx + i * (cw + gap);
            // Indexes past the filled count are drawn as empty slots with a diamond. Only filled
            // slots are recorded in slotHits, so only they can be clicked.
            HabitatScreenPacket.Slot s = i < data.slots().size() ? data.slots().get(i) : null;
            boolean over = mx >= x && mx < x + cw && my >= sy && my < sy + cw;
            CustomButton.slot(g, x, sy, cw, cw, over && s != null);
            if (s == null) {
                PageStyle.diamond(g, x + cw / 2, sy + cw / 2, 4, 0xFF3A4150);
            } else {
                int pad = (cw - BIG) / 2;
                frame(g, x + pad, sy + pad, BIG, s.rarity());
                icon(g, s.cubeeId(), x + pad, sy + pad, BIG);
                slotHits.add(new int[]{x, sy, cw, cw, s.instanceId()});
                if (over) hoveredSlot = s;
            }
        }
        String hint = hoveredSlot != null
                ? name(hoveredSlot.cubeeId()) + "  ·  clic : renvoyer" : "Ils flottent autour de l'habitat";
        PageStyle.smallCentered(g, font, hint, lx + leftW / 2, sy + cw + 8,
                hoveredSlot != null ? color(hoveredSlot.rarity()) : 0xFF5C6370);
        PageStyle.smallCentered(g, font, "Un habitant ne peut pas", lx + leftW / 2, bottom - 26, 0xFF5C6370);
        PageStyle.smallCentered(g, font, "être équipé avant d'être renvoyé", lx + leftW / 2, bottom - 16, 0xFF5C6370);

        // ---- Droite : les Cubee du joueur à installer ----------------------------
        int rx = lx + leftW + 8, rw = px + pw - 12 - rx;
        List<HabitatScreenPacket.Candidate> list = sorted();
        PageStyle.titleCentered(g, font, "TES CUBEES", rx + rw / 2, top + 6, 1.1f, 0xFFFFD98A, true);
        boolean full = data.slots().size() >= data.maxInhabitants();
        PageStyle.smallCentered(g, font, full ? "HABITAT PLEIN" : "CLIC : INSTALLER",
                rx + rw / 2, top + 19, full ? 0xFFE08070 : 0xFFA0A8B8);
        CustomButton.separator(g, rx + 4, top + 29, rw - 8);
        gridY = top + 34;
        gridH = bottom - gridY;
        // Example: rw = 220 gives (216) / 34 = 6 columns, so gridW = 204 and the grid is centred
        // with an 8 px margin. There is always at least one column, even in a narrow panel.
        gridCols = Math.max(1, (rw - 4) / CELL);
        gridW = gridCols * CELL;
        gridX = rx + (rw - gridW) / 2;
        // Ceiling division: 13 candidates in 6 columns need 3 rows.
        int rows = (list.size() + gridCols - 1) / gridCols;
        // Limits scroll to the content height minus the visible height. When the content fits, the
        // limit is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows * CELL - gridH)));
        gridHits.clear();
        HabitatScreenPacket.Candidate hovered = null;

        if (list.isEmpty()) {
            PageStyle.smallCentered(g, font, "Aucun autre Cubee à installer", rx + rw / 2, gridY + 12, 0xFF5C6370);
        }
        // The scissor clips rows that are only partly visible, which lets the loop below draw them
        // without clipping them itself.
        g.enableScissor(gridX, gridY, gridX + gridW, gridY + gridH);
        for (int i = 0; i < list.size(); i++) {
            int cx = gridX + (i % gridCols) * CELL;
            int cy = gridY + (i / gridCols) * CELL - scroll;
            // Cells wholly outside the visible band are skipped. Those that overlap it are drawn
            // and then trimmed by the scissor.
            if (cy + CELL < gridY || cy > gridY + gridH) continue;
            HabitatScreenPacket.Candidate c = list.get(i);
            // Hovering also requires the pointer to be inside the grid band, so the clipped-away
            // part of an edge cell does not react.
            boolean over = mx >= cx && mx < cx + CELL - 2 && my >= cy && my < cy + CELL - 2
                    && my >= gridY && my < gridY + gridH;
            CustomButton.slot(g, cx, cy, CELL - 2, CELL - 2, over && !full);
            int pad = (CELL - 2 - ICON) / 2;
            frame(g, cx + pad, cy + pad, ICON, c.rarity());
            icon(g, c.cubeeId(), cx + pad, cy + pad, ICON);
            if (c.equipped()) {
                PageStyle.diamond(g, cx + CELL - 7, cy + 4, 2, 0xFFFFD98A);
            }
            // When the habitat is full, each thumbnail is darkened and loses its hover highlight.
            if (full) g.fill(cx + 1, cy + 1, cx + CELL - 3, cy + CELL - 3, 0x80060A12);
            gridHits.add(new int[]{cx, cy, CELL - 2, CELL - 2, i});
            if (over) hovered = c;
        }
        g.disableScissor();

        // Widgets are drawn after the grid so the buttons sit on top of it. The tooltip comes
        // after everything so nothing covers it.
        super.render(g, mx, my, pt);

        if (hovered != null) {
            List<Component> tip = new java.util.ArrayList<>();
            tip.add(Component.literal(name(hovered.cubeeId()))
                    .withStyle(s -> s.withColor(0xFFFFFF)));
            // The alpha byte is masked off because text colours take RGB only.
            int rc = color(hovered.rarity()) & 0xFFFFFF;
            tip.add(Component.literal(CubeeTypes.rarityName(hovered.rarity()))
                    .withStyle(s -> s.withColor(rc)));
            if (hovered.equipped())
                tip.add(Component.literal("Équipé : sera déséquipé")
                        .withStyle(s -> s.withColor(0xF5BF7A)));
            if (!full)
                tip.add(Component.literal("Clic : l'installer ici")
                        .withStyle(s -> s.withColor(0xA0A8B8)));
            g.renderComponentTooltip(font, tip, mx, my);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Buttons get the first chance to handle the click.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0) return false;
        // Clic sur un habitant installé = le renvoyer (action 1).
        for (int[] h : slotHits) {
            // A hit on a filled slot sends action 1 with that inhabitant's instance id.
            if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]) {
                send(1, h[4]);
                return true;
            }
        }
        // Clic sur une vignette = l'installer (action 0, si l'habitat n'est pas plein).
        if (my >= gridY && my < gridY + gridH
                && data.slots().size() < data.maxInhabitants()) {
            List<HabitatScreenPacket.Candidate> list = sorted();
            for (int[] h : gridHits) {
                if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]
                        && h[4] < list.size()) {
                    send(0, list.get(h[4]).instanceId());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each unit of wheel movement moves 16 px. The upper limit is applied in the next render,
        // and the event is always consumed.
        scroll = (int) Math.max(0, scroll - dy * 16);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- Rendu partagé -------------------------------------------------------

    private static String name(String id) {
        CubeeTypes.Type t = CubeeTypes.byId(id);
        // Falls back to the raw id when CubeeTypes does not know the type.
        return t == null ? id : t.name();
    }

    private static int rank(String rarity) {
        return switch (rarity) {
            case "mythic" -> 4;
            case "legendary" -> 3;
            case "epic" -> 2;
            case "rare" -> 1;
            // Unknown rarities rank 0, sorting last, and take the same grey as the default in
            // color().
            default -> 0;
        };
    }

    private static int color(String rarity) {
        return switch (rarity) {
            case "rare" -> 0xFF4A9EFF;
            case "epic" -> 0xFFB35CFF;
            case "legendary" -> 0xFFFFB020;
            case "mythic" -> 0xFFFF4560;
            default -> 0xFFCCCCCC;
        };
    }

    /** Cadre de la couleur de rareté. */
    private static void frame(GuiGraphics g, int x, int y, int size, String rarity) {
        int c = color(rarity);
        // Four strips 2 px thick surround the square (top, bottom, left, right) and leave the
        // inside free for the icon.
        g.fill(x - 2, y - 2, x + size + 2, y, c);
        g.fill(x - 2, y + size, x + size + 2, y + size + 2, c);
        g.fill(x - 2, y - 2, x, y + size + 2, c);
        g.fill(x + size, y - 2, x + size + 2, y + size + 2, c);
    }

    private static void icon(GuiGraphics g, String cubeeId, int x, int y, int size) {
        // Starts from the first catalog entry's icon, so the catalog must not be empty. The loop
        // does not stop early, so if several entries match, the last one wins.
        net.minecraft.resources.ResourceLocation tex = CubeeCatalog.ALL.get(0).icon();
        for (CubeeCatalog.Entry e : CubeeCatalog.ALL) if (e.id().equals(cubeeId)) tex = e.icon();
        // Queued drawing is flushed first so the blend state changes below apply only to this
        // blit.
        g.flush();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // Draws the whole 64 x 64 texture scaled into a size x size square.
        g.blit(tex, x, y, size, size, 0.0F, 0.0F, 64, 64, 64, 64);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }
}
