/*
 * Draws a full-screen page for a processing machine: the machine's own slots on the left, a recipe
 * list, a queue/status column and the player inventory on the right, all laid out in the reference
 * frame of a `UICanvas` that is scaled to the window. `init` computes every column edge from the
 * screen size, then moves the menu's existing slots to those positions by index. Every mouse event
 * is converted to reference coordinates before hit-testing, so hit-testing and drawing share one
 * frame. Clicks on recipe rows and queue rows turn into `MachineOrderPacket`s. The quantity
 * buttons' rectangle is written while drawing and read back by the click and scroll handlers, so
 * those handlers rely on a frame having been drawn first.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.client.farming.StationLabel;
import com.dornetor.mod.client.net.ClientSend;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.inventory.FoxInventoryMenu;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineMenu;
import com.dornetor.mod.mining.MachineRecipes;
import com.dornetor.mod.mixin.SlotAccessor;
import com.dornetor.mod.network.MachineOrderPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Écran des machines de transformation : une page horizontale qui prend tout l'écran.
 *
 * <p>Colonnes : la machine (entrée, charbon, sortie) à gauche, la liste des recettes,
 * la file (à droite de la liste si l'écran est large, sinon sous la machine) et
 * l'inventaire collé au bord droit. Tout est dessiné dans le repère du {@link UICanvas}.
 *
 * <p>Ne jamais changer l'ORDRE des slots dans le menu : seules leurs positions sont
 * écrites ici, à chaque init.
 */
public class MachineMenuScreen extends AbstractContainerScreen<MachineMenu> {

    /**
     * The grid pitch is one pixel larger than the 18 px slot box, which leaves a 1 px gap between
     * boxes; a row of n boxes is therefore n * 19 - 1 wide.
     */
    private static final int STEP = 19;       // pas d'une case de grille
    private static final int SLOT = 18;       // 16 px + 1 px de liseré de chaque côté
    private static final int TOP = 26;        // bandeau-titre
    private static final int ROW_H = 26;      // une recette
    private static final int QROW_H = 13;     // une entrée de la file
    private static final int BAG_GAP = 5;     // écart au-dessus de chaque sac
    private static final int INV_COLS = 8;    // colonnes de la grille d'inventaire

    // Fond des cases de sac non débloquées (ARGB).
    private static final int LOCKED_SLOT_BG = 0x66101114;

    /**
     * Every coordinate stored in the fields below is in this canvas's reference units, not in
     * screen pixels.
     */
    private final UICanvas canvas = new UICanvas(590, 332, 2.0F);

    // La quantité enfilée par clic : statique, elle survit à la fermeture de l'écran.
    private static int qty = 1;
    // Rectangle des boutons de quantité, posé au rendu, relu au clic.
    private int qMinusX, qPlusX, qMaxX, qY;

    /**
     * Kept between 0 and rows() * ROW_H - listH, both by init and by mouseScrolled.
     */
    private double scroll;      // défilement de la liste en pixels

    private int X0, X1;         // bord gauche / droit (repère)
    private int Y0, Y1;         // dessus / dessous de la zone de contenu
    private int invX, invW;     // colonne de l'inventaire, collée à droite
    private int gridX, gridY;   // coin de la grille 8×5 des 40 cases
    private int hotX, hotY;     // coin de la barre rapide, centrée dans la colonne
    private int colAX;          // colonne A : entrée, charbon, sortie
    private int inputY;         // entrée : 12 cases
    private int fuelY;          // charbon : 2 cases + leur texte
    private int outputY;        // sortie : 8 cases
    private int listX;          // colonne B : la liste des recettes
    private int listY, listH, listW;
    private int queueX, queueY, queueW;
    // Écran large : la file passe à droite de la liste ; sinon elle va sous la machine.
    private boolean wide;

    public MachineMenuScreen(MachineMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /**
     * alloy() decides whether the quantity row, the clickable recipes and the order queue exist;
     * counted() decides whether the list shows alloy rows or simple rows.
     */
    private Machine kind() { return menu.kind(); }
    private boolean alloy() { return kind().queued(); }
    private boolean counted() { return kind().alloyLike(); }

    /**
     * Les recettes affichées. Chez le menuisier, seules celles dont le bois principal
     * est dans la machine apparaissent. Rendu et clic passent tous deux par ici.
     */
    private List<MachineRecipes.Alloy> recipes() {
        // Chez le menuisier the list is filtered on every call, so a row index is only meaningful
        // against the machine contents at the moment it was computed; rendering and clicking both
        // call this method so they use the same filtering rule.
        var all = MachineRecipes.alloys(kind());
        if (kind() != Machine.CARPENTER_BENCH) return all;
        MachineBlockEntity be = menu.machine();
        // With no block entity there is nothing to test against, so the carpenter shows an empty
        // list.
        if (be == null) return List.of();
        // The filter keeps the original order and keeps a recipe only when the machine holds at
        // least one of its main ingredient a().
        return all.stream().filter(r -> be.count(r.a().get()) > 0).toList();
    }

    /** Le nom affiché d'une recette : chez le menuisier, le nom de son résultat. */
    private String recipeName(MachineRecipes.Alloy r) {
        // For the carpenter the label is the hover name of a fresh stack of the output item; every
        // other machine uses the recipe's own name.
        return kind() == Machine.CARPENTER_BENCH
                ? new ItemStack(r.out().get()).getHoverName().getString()
                : r.name();
    }

    /**
     * Row count for both list kinds; recipeAt, the scroll clamp and the row drawing loop all bound
     * their indices by it.
     */
    private int rows() { return counted() ? recipes().size() : MachineRecipes.simple(kind()).size(); }

    @Override
    protected void init() {
        // The canvas is fitted to the whole window first, because the image size and all the
        // reference edges below are read from it.
        canvas.resize(0, 0, width, height);
        // imageWidth and imageHeight must be set before super.init(), which computes its positions
        // from them.
        imageWidth = canvas.width(); imageHeight = canvas.height();
        super.init();
        // The page starts at the canvas origin, so the centring done by the parent class is
        // discarded.
        leftPos = 0; topPos = 0;

        // X0..X1 and Y0..Y1 are the visible window expressed in reference units; floor and ceil
        // make the page reach at least the screen edges when the aspect ratio differs from the
        // reference size.
        X0 = (int) Math.floor(canvas.toRefX(0));
        X1 = (int) Math.ceil(canvas.toRefX(width));
        Y0 = (int) Math.floor(canvas.toRefY(0));
        Y1 = (int) Math.ceil(canvas.toRefY(height));

        invW = 191;
        invX = X1 - invW;
        // Centring example: the 8 columns are 8 * 19 - 1 = 151 wide, and (191 - 151) / 2 = 20, so
        // the grid starts 20 units inside the inventory column.
        gridX = invX + (invW - (8 * STEP - 1)) / 2; // les 40 cases centrées dans la colonne
        gridY = Y0 + TOP + 30;
        // Same centring for the 9 hotbar boxes: 9 * 19 - 1 = 170, and (191 - 170) / 2 = 10.
        hotX = invX + (invW - (9 * STEP - 1)) / 2;  // la barre rapide, centrée
        // The hotbar sits 10 units above the bottom edge, whatever the height of the window.
        hotY = Y1 - 10 - SLOT;

        colAX = X0 + 12;
        inputY = Y0 + TOP + 30;
        // 3 input rows take 3 * 19 = 57 units, plus 30 units for the fuel column title.
        fuelY = inputY + 3 * STEP + 30;             // sous les 3 rangées d'entrée
        // Machines without fuel move their output block up to where the fuel would have been.
        outputY = kind().fuel ? fuelY + STEP + 30 : fuelY; // pas de charbon → la sortie prend sa place

        // Right limit of the middle columns: 10 units clear of the inventory column.
        int right = invX - 10;
        listX = colAX + 76 + 14;
        // The queue goes to its own column only if the list keeps at least 160 units after the
        // 116-unit queue and a 12-unit gap; for example right - listX = 300 gives 300 - 128 = 172,
        // which is wide.
        wide = right - 116 - 12 - listX >= 160;
        // Queue machines push the list 18 units further down to make room for the quantity row
        // drawn at Y0 + TOP + 29.
        listY = Y0 + TOP + (alloy() ? 48 : 30); // les alliages ont la rangée de quantité au-dessus
        listH = Y1 - 10 - listY;
        if (wide) {
            queueW = 116;
            queueX = right - queueW;
            queueY = Y0 + TOP + 30;
            // The list stops 14 units before the queue column, which leaves room for the separator
            // drawn at queueX - 8.
            listW = queueX - 14 - listX;
        } else {
            queueW = 75;
            queueX = colAX;
            // In the narrow layout the queue uses the machine column: 2 output rows are 38 units
            // tall, plus 28 units for its title.
            queueY = outputY + 2 * STEP + 28; // sous les 2 rangées de sortie
            listW = right - listX;
        }

        // The scroll is clamped again after a resize because listH may have shrunk; for example 10
        // rows * 26 = 260 with listH = 200 allows at most 60.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows() * ROW_H - listH)));
        placeSlots();
    }

    /** On déplace les slots existants (les indices ne bougent pas) aux positions de cette trame. */
    private void placeSlots() {
        // 0..11 entrée (4 col. × 3 ln) ; 12..13 charbon ; 14..21 sortie (4 col. × 2 ln)
        for (int i = 0; i < 12; i++) set(0 + i, colAX + 1 + (i % 4) * STEP, inputY + 1 + (i / 4) * STEP);
        // Without fuel, the two fuel slots are moved to -10000 so they fall outside the page and
        // cannot be seen or hovered.
        for (int i = 0; i < 2; i++) set(12 + i, kind().fuel ? colAX + 1 + i * STEP : -10000, kind().fuel ? fuelY + 1 : -10000);
        // The output slots keep indices 14..21 whatever the machine; only their Y follows outputY.
        for (int i = 0; i < 8; i++) set(14 + i, colAX + 1 + (i % 4) * STEP, outputY + 1 + (i / 4) * STEP);
        for (int k = 0; k < 40; k++) { // la grille 8×5 : 27 cases principales (22..48) puis 13 supplémentaires (58..70)
            // Grid position k maps to menu indices that are not contiguous: k = 26 gives slot 48,
            // k = 27 gives slot 58, because indices 49..57 are the hotbar placed below.
            int idx = k < 27 ? 22 + k : 58 + (k - 27);
            set(idx, gridX + 1 + (k % INV_COLS) * STEP, gridY + 1 + (k / INV_COLS) * STEP);
        }
        // Slots 71 and 72 hold the bag items themselves and are parked off-page; slots 73..96 are
        // the 2 × 24 bag slots laid out 8 per row.
        for (int b = 0; b < 2; b++) { // les 2 sacs : leur case d'équipement est cachée, leurs 24 cases sous la grille
            set(71 + b, -10000, -10000);
            for (int l = 0; l < 24; l++)
                set(73 + b * 24 + l, gridX + 1 + (l % INV_COLS) * STEP, bagY(b) + 1 + (l / INV_COLS) * STEP);
        }
        // Hotbar indices 49..57 go last, on their own row at the bottom.
        for (int c = 0; c < 9; c++) set(49 + c, hotX + 1 + c * STEP, hotY + 1);
    }

    private int mainRows() { return 5; }

    /** Y du rang d'un sac (b = 0 premier, 1 second). */
    private int bagY(int b) {
        int rowsPerBag = 3;
        // Each bag is 24 slots, which is 3 rows of 8. Example: b = 0 gives gridY + 5 * 19 + 5 =
        // gridY + 100, and b = 1 gives gridY + 95 + 10 + 57 = gridY + 162.
        return gridY + mainRows() * STEP + BAG_GAP * (b + 1) + b * rowsPerBag * STEP;
    }

    private void set(int idx, int x, int y) {
        // Indices past the end of the menu are ignored, so a menu with fewer slots is laid out
        // without throwing.
        if (idx >= menu.slots.size()) return;
        // The position is written through the `SlotAccessor` mixin interface instead of the `Slot`
        // fields.
        SlotAccessor a = (SlotAccessor) menu.slots.get(idx);
        a.setX(x); a.setY(y);
    }

    /** Tronque {@code s} (mesuré à l'échelle {@code scale}) pour qu'il tienne dans {@code ref} unités de repère. */
    private static String fit(Font font, String s, int ref, float scale) {
        // A width in reference units becomes font pixels at the given draw scale; for example 100
        // units at 0.75 gives about 133 pixels.
        int px = Math.round(ref / scale);
        if (font.width(s) <= px) return s;
        // The cut keeps room for the ellipsis; Math.max(0, …) covers widths smaller than the
        // ellipsis itself, which then leave only "…".
        return font.plainSubstrByWidth(s, Math.max(0, px - font.width("…"))).stripTrailing() + "…";
    }

    // ===== interactions =====

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Hit tests and the parent's slot handling work in reference units, so the raw pixel
        // position is converted once here.
        double rmx = canvas.toRefX(mx), rmy = canvas.toRefY(my);
        MachineBlockEntity be = menu.machine();
        int x = (int) rmx, y = (int) rmy;
        // Only left clicks on a queue machine whose block entity is present can place or remove
        // orders; every other click goes to the parent.
        if (button == 0 && be != null && alloy()) {
            // Les boutons de quantité d'abord.
            if (y >= qY && y < qY + 12) {
                int before = qty;
                // qty stays within 1..16. A click that leaves it unchanged, such as + at 16 or MAX
                // at 16, does not consume the event and falls through to the recipe test.
                if (x >= qMinusX && x < qMinusX + 12) qty = Math.max(1, qty - 1);
                else if (x >= qPlusX && x < qPlusX + 12) qty = Math.min(16, qty + 1);
                else if (x >= qMaxX && x < qMaxX + 28) qty = 16;
                if (qty != before) { click(1.30F); return true; }
            }
            int ri = recipeAt(x, y);
            if (ri >= 0) {
                // File pleine : on refuse, sauf si la recette prolonge la dernière commande.
                if (be.queue().size() >= 6 && !be.queue().get(be.queue().size() - 1).alloy.equals(recipes().get(ri).name())) {
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.VILLAGER_NO, 1.2F, 0.40F));
                } else {
                    // recipes() is evaluated again here, so the index from recipeAt is resolved
                    // against the same filtered list that was hit-tested.
                    send(recipes().get(ri).name(), qty); click(1.0F);
                }
                return true;
            }
            int qi = queueRowAt(x, y);
            // qi is the row of an order in be.queue(); it is sent as the text "#" followed by that
            // index, with a count of 0.
            if (qi >= 0) { send("#" + qi, 0); click(0.8F); return true; } // retirer
        }
        // The parent gets reference coordinates because the slot positions were written in that
        // frame.
        return super.mouseClicked(rmx, rmy, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) { return super.mouseReleased(canvas.toRefX(mx), canvas.toRefY(my), button); }
    /**
     * Drag deltas are divided by the canvas scale so they match the converted positions.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return super.mouseDragged(canvas.toRefX(mx), canvas.toRefY(my), button, dx / canvas.scaleX(), dy / canvas.scaleY()); }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int rx = (int) canvas.toRefX(mx), ry = (int) canvas.toRefY(my);
        // Au-dessus des boutons de quantité : la molette change la quantité.
        if (alloy() && ry >= qY && ry < qY + 12 && rx >= qMinusX && rx < qMaxX + 28) {
            // One step per notch whatever the wheel magnitude, clamped to 1..16.
            qty = Math.max(1, Math.min(16, qty + (sy > 0 ? 1 : -1)));
            return true;
        }
        if (rx >= listX && rx < listX + listW && ry >= listY && ry < listY + listH) {
            // One notch scrolls one row (26 units); a positive sy scrolls up, and the scroll is
            // held between 0 and the list's overflow.
            scroll = Math.max(0, Math.min(Math.max(0, rows() * ROW_H - listH), scroll - sy * ROW_H));
            return true;
        }
        return super.mouseScrolled(canvas.toRefX(mx), canvas.toRefY(my), sx, sy);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) { return false; } // la page couvre tout l'écran

    /** La ligne de recette sous le curseur, en repère. */
    private int recipeAt(int x, int y) {
        if (x < listX || x >= listX + listW || y < listY || y >= listY + listH) return -1;
        // Example: y - listY = 40 with scroll = 30 gives 70 / 26 = 2, so the third row.
        int i = (int) ((y - listY + scroll) / ROW_H);
        return i >= 0 && i < rows() ? i : -1;
    }

    /** La ligne de la file sous le curseur, en repère. */
    private int queueRowAt(int x, int y) {
        MachineBlockEntity be = menu.machine();
        if (be == null || !alloy() || x < queueX || x >= queueX + queueW) return -1;
        // When the machine is working, the rows start 30 units lower, below the card of the
        // current job drawn by renderQueue.
        int y0 = queueY + (be.working() ? 30 : 0); // sous la carte du travail en cours
        int i = (y - y0) / QROW_H;
        // Java's integer division truncates toward zero, so a point up to 12 units above y0 would
        // also give i = 0; the y >= y0 test rejects it.
        return y >= y0 && i >= 0 && i < be.queue().size() ? i : -1;
    }

    private void send(String recipe, int count) {
        // If ClientSend.toServer reports the packet was not sent, the player gets a chat message
        // instead of the order.
        if (!ClientSend.toServer(new MachineOrderPacket(menu.pos, recipe, count)) && minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal("Les machines ne sont pas encore actives sur ce serveur."), false);
        }
    }

    private void click(float pitch) {
        // The pitch tells actions apart by ear: 1.3 for a quantity change, 1.0 for an order, 0.8
        // for a removal.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.5F));
    }

    // ===== rendu =====

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {} // le fond est dessiné dans render
    /**
     * The default background and slot hover are suppressed so the page's own boxes are the only
     * ones drawn.
     */
    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) {}      // les cases sont dessinées par renderPage
    @Override protected void renderSlotHighlight(GuiGraphics g, Slot s, int mx, int my, float pt) {} // le survol est dessiné par slotBox
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {} // les titres de colonnes remplacent les libellés

    @Override
    public void render(GuiGraphics g, int rmx, int rmy, float pt) {
        // The dark fill is in raw screen pixels and done outside the transform, so it covers any
        // margin the canvas leaves.
        g.fill(0, 0, width, height, 0xFF060A12);
        // The mouse position is converted once and passed to every drawing step in reference
        // units.
        int mx = (int) canvas.toRefX(rmx), my = (int) canvas.toRefY(rmy);
        // Order inside the transform: the page and slot boxes first, then the parent draws the
        // items over them, and the tooltip last so it sits on top.
        canvas.withTransform(g, () -> {
            renderPage(g, mx, my, pt);
            super.render(g, mx, my, pt);
            renderTooltip(g, mx, my);
        });
    }

    /** La page entière, en repère. */
    private void renderPage(GuiGraphics g, int mx, int my, float pt) {
        MachineBlockEntity be = menu.machine();
        PageStyle.backdrop(g, X0, Y0, X1 - X0, Y1 - Y0);

        // Le bandeau-titre
        g.fillGradient(X0, Y0, X1, Y0 + TOP, 0xFF151B28, 0xFF0E131E);
        g.fill(X0, Y0 + TOP - 1, X1, Y0 + TOP, 0x80F5BF7A);
        PageStyle.diamond(g, X0 + 14, Y0 + TOP / 2, 3, 0xFFF5BF7A);
        // The " électrique" suffix is shown when the block entity is electric while its machine
        // type is not.
        g.drawString(font, kind().label + (be != null && be.isElectric() && !kind().electric() ? " électrique" : ""), X0 + 23, Y0 + TOP / 2 - 4, 0xFFFFD98A, true);
        // The trade text starts 6 units past the title, and its X repeats the title-width
        // expression so the two strings line up.
        PageStyle.small(g, font, kind().trade(), X0 + 29 + font.width(kind().label + (be != null && be.isElectric() && !kind().electric() ? " électrique" : "")), Y0 + TOP / 2 - 2, 0xFFA0A8B8);
        KeyHint.draw(g, font, X1 - 10 - KeyHint.width(font, "Fermer", "ÉCHAP"), Y0 + TOP / 2 - 5, "Fermer", "ÉCHAP");

        // INVENTAIRE (colonne droite)
        PageStyle.column(g, invX, Y0 + TOP, X1 - invX, Y1 - Y0 - TOP, false);
        columnTitle(g, "INVENTAIRE", invX, invW, Y0 + TOP + 2);

        // The slot ranges match placeSlots: 22..48 for the main slots, 58..70 for the extra slots,
        // 49..57 for the hotbar.
        slots(g, mx, my, 22, 49);                        // les 27 principales
        slots(g, mx, my, 58, 71);                        // les 13 supplémentaires
        renderBags(g, mx, my);
        // Thin rule 5 units above the hotbar, between the bag slots and the hotbar.
        g.fill(invX + 8, hotY - 6, X1 - 8, hotY - 5, 0x40F5BF7A);
        slots(g, mx, my, 49, 58);                        // la hotbar

        // Colonne A : le titre de l'entrée dépend de la machine
        String s;
        // Only the input column title changes with the machine; kinds not listed fall back to
        // "ENTRÉE".
        switch (kind()) {
            case CRUSHER -> s = "MINERAI";
            case SMELTER -> s = "À FONDRE";
            case ALLOY_FURNACE -> s = "MÉTAUX";
            case BLAST_FURNACE -> s = "MÉTAUX";
            case CONVERTER -> s = "FONTE";
            case FORGE -> s = "FONTE";
            case QUENCH_TANK -> s = "PLAQUES";
            case ELECTROLYZER -> s = "À PURIFIER";
            case SPINNING_WHEEL -> s = "FIBRES";
            case WEAVING_LOOM -> s = "BOBINES";
            case ARCANE_INFUSER, TEXTILE_PRESS, ELECTRIC_WEAVER -> s = "ÉTOFFES";
            case DRYING_RACK -> s = "PEAUX";
            case TANNING_VAT -> s = "À TANNER";
            case CURRYING_PRESS, LAMINATION_PRESS -> s = "CUIRS";
            case INCUBATOR, PREPARER -> s = "FRUITS";
            case GREENHOUSE -> s = "LA GRAINE";
            case ALEMBIC, FLASK_MIXER, ATHANOR -> s = "EXTRAITS";
            case SAWMILL -> s = "BÛCHES";
            case WOOD_KILN, CARPENTER_BENCH -> s = "PLANCHES";
            default -> s = "ENTRÉE";
        }
        // Le générateur n'a ni entrée ni sortie : seulement son charbon.
        boolean gen = kind().kind == Machine.Kind.GENERATOR;
        if (!gen) {
            columnTitle(g, s, colAX - 4, 83, Y0 + TOP + 2);
            slots(g, mx, my, 0, 12);
        }
        if (kind().fuel) {
            columnTitle(g, "CHARBON", colAX - 4, 83, fuelY - 27);
            slots(g, mx, my, 12, 14);
            // Fuel operations count as 0 when there is no block entity, which selects the orange
            // warning colour.
            int ops = be != null ? be.fuelOps() : 0;
            if (kind().heated()) {
                // Heated machines show ops / 2 minutes, with integer division; for example 9
                // operations show 4 min.
                PageStyle.small(g, font, ops / 2 + " min de feu", colAX + 2 * STEP + 3, fuelY + 3, ops > 0 ? 0xFFE6E9EF : 0xFFFFB35C);
                PageStyle.small(g, font, "1 charbon = 4 min", colAX + 2 * STEP + 3, fuelY + 11, 0xFF5C6370);
            } else if (gen) {
                // Example: 8 operations give 8 * 200 / 20 = 80 seconds, shown as "1 min 20 s".
                int secs = ops * 200 / 20; // 200 ticks par opération, 20 ticks par seconde
                PageStyle.small(g, font, secs / 60 + " min " + secs % 60 + " s de feu", colAX + 2 * STEP + 3, fuelY + 3, ops > 0 ? 0xFFE6E9EF : 0xFFFFB35C);
                PageStyle.small(g, font, "1 charbon = 80 s", colAX + 2 * STEP + 3, fuelY + 11, 0xFF5C6370);
            } else {
                // The "s" is added only above one, so 0 and 1 stay singular.
                PageStyle.small(g, font, ops + " opération" + (ops > 1 ? "s" : ""), colAX + 2 * STEP + 3, fuelY + 3, ops > 0 ? 0xFFE6E9EF : 0xFFFFB35C);
                PageStyle.small(g, font, "1 charbon = 8", colAX + 2 * STEP + 3, fuelY + 11, 0xFF5C6370);
            }
        }
        if (!gen) {
            columnTitle(g, "SORTIE", colAX - 4, 83, outputY - 27);
            slots(g, mx, my, 14, 22);
        }

        // Colonne B : les recettes
        g.fill(listX - 8, Y0 + TOP + 8, listX - 7, Y1 - 10, 0x40F5BF7A); // séparateur de colonnes
        columnTitle(g, "RECETTES", listX, listW, Y0 + TOP + 2);
        if (alloy()) renderQty(g, mx, my, listX, listX + listW, Y0 + TOP + 29);

        // Rows are clipped to the list area; the canvas converts the reference rectangle for the
        // scissor.
        canvas.scissor(g, listX, listY, listX + listW, listY + listH);
        // The hovered row is computed once per frame with the same hit test as clicks.
        int hov = recipeAt(mx, my);
        for (int i = 0; i < rows(); i++) {
            // A row is drawn only if it overlaps the visible band, so long lists are not drawn in
            // full.
            int ry = listY + i * ROW_H - (int) scroll;
            if (ry + ROW_H >= listY && ry <= listY + listH) {
                // The hover highlight appears only on queue machines, the only ones where a row
                // can be clicked.
                if (counted()) alloyRow(g, be, recipes().get(i), listX, ry, alloy() && i == hov);
                else simpleRow  (g, be, MachineRecipes.simple(kind()).get(i),  listX, ry);
            }
        }
        // The scissor is removed before the notes, which are therefore held in the list area by
        // the y test below instead.
        g.disableScissor();

        // Notes sous la liste, pour les machines sans file.
        if (!alloy()) {
            // The notes start 4 units below the last row and scroll with it.
            int y = listY + rows() * ROW_H + 4 - (int) scroll;
            String[] ss = switch (kind()) {
                case BLAST_FURNACE -> new String[]{"Dès que les métaux d'une recette y sont, et que le fourneau est à 1 500 °C, la coulée part.", "Le charbon brûle avec le temps, même à vide : 20 min pour chauffer à froid, 10 min pour refroidir."};
                case CONVERTER -> new String[]{"Il faut une soufflerie posée contre le convertisseur : elle lui apporte l'oxygène.", "Dès que " + MachineRecipes.CONVERT.get(0).countA() + " fontes y sont, l'affinage part tout seul."};
                case QUENCH_TANK -> new String[]{"Verse un seau d'eau dans le bac (clic droit avec le seau) : l'eau ne s'use pas.", "Chaque plaque d'acier au manganèse est chauffée, trempée puis revenue."};
                case ELECTROLYZER -> new String[]{"Il faut du courant : un générateur à charbon ou un panneau solaire relié par des câbles.", "Consomme 20 FE par tick de travail."};
                case SPINNING_WHEEL, WEAVING_LOOM, TEXTILE_PRESS, DRYING_RACK, CURRYING_PRESS -> new String[]{"Dès que les ingrédients d'une recette y sont, elle part toute seule.", "Au kit de modernisation électrique, elle va plus vite tant qu'elle a du courant."};
                case ARCANE_INFUSER -> new String[]{"2 étoffes du tier + 1 fragment magique du même tier (les monstres en donnent).", "Au kit de modernisation électrique, elle va 2 fois plus vite tant qu'elle a du courant."};
                case ELECTRIC_WEAVER, LAMINATION_PRESS -> new String[]{"Il faut du courant : un générateur ou un panneau solaire relié par des câbles.", "Consomme 20 FE par tick de travail."};
                case TANNING_VAT -> new String[]{"Verse un seau d'eau dans la cuve (clic droit avec le seau) : l'eau ne s'use pas.", "Au kit électrique, le tannage va plus vite ; la préparation des écailles T3, non."};
                case INCUBATOR -> new String[]{"1 fruit → 1 graine de la même plante ; il faut un nouveau fruit à chaque fois.", "Durée provisoire (2 min) : en attente des chiffres de PixelMarmotte."};
                case PREPARER -> new String[]{MachineRecipes.PREPARE.get(0).countA() + " fruits → 1 extrait : 30 s pour une plante T1, 45 s T2, 60 s T3 (V1 du récap).", "Les extraits servent à l'alambic, à la machine à flasques et à l'athanor."};
                case GREENHOUSE -> new String[]{"Une graine, une plante : elle RESTE dans la serre et donne des fruits à chaque cycle.", "Rendement et durée provisoires (2 fruits / 4 min) : en attente des chiffres de PixelMarmotte."};
                case ALEMBIC -> new String[]{"1 extrait + 1 fiole RONDE vide → 1 potion.", "Seules les potions du catalogue déjà en jeu ; les autres viendront avec le catalogue complet."};
                case FLASK_MIXER -> new String[]{"2 ou 3 extraits + 1 flasque PLATE vide → 1 flasque (5 min, 7 min avec une plante T3).", "Seules les flasques du catalogue déjà en jeu ; les autres viendront avec le catalogue complet."};
                case ATHANOR -> new String[]{"4 ou 5 extraits + 1 bouteille CARRÉE vide → 1 élixir (12 min).", "Seul l'élixir de vitalité existe déjà ; les 13 autres viendront avec le catalogue complet."};
                case WOOD_KILN -> new String[]{MachineRecipes.DRY_WOOD.get(0).countA() + " planches → " + MachineRecipes.DRY_WOOD.get(0).count() + " planches séchées du tier (2 / 3 / 4 min) ; 2 poutres → 2 poutres séchées.", "Le bois séché sert aux arcs, aux arbalètes et aux pièces de bateau, pas à la construction."};
                case COAL_GENERATOR -> new String[]{"Brûle le charbon et produit 40 FE par tick tant que sa réserve n'est pas pleine.", "Relie-le aux machines électriques avec des câbles."};
                default -> new String[]{"Tout ce qui est dans l'entrée est traité, une pièce après l'autre."};
            };
            for (var n : ss) {
                // A note is drawn only if it starts more than 10 units above the bottom of the
                // list, and it is shortened to the list width at 0.75 scale.
                if (y < listY + listH - 10) PageStyle.small(g, font, fit(font, n, listW, 0.75F), listX, y, 0xFF5C6370);
                y += 9;
            }
        }

        // La file : à droite de la liste si l'écran est large, sinon sous la machine.
        if (wide) {
            // In the wide layout the queue column gets its own separator and title; otherwise its
            // title sits under the machine column.
            g.fill(queueX - 8, Y0 + TOP + 8, queueX - 7, Y1 - 10, 0x40F5BF7A);
            columnTitle(g, alloy() ? "EN ATTENTE" : "EN COURS", queueX, queueW, Y0 + TOP + 2);
        } else {
            columnTitle(g, alloy() ? "EN ATTENTE" : "EN COURS", colAX - 4, 83, queueY - 27);
        }
        renderQueue(g, be, mx, my, pt);
    }

    /** L'en-tête de colonne : un titre centré sur un filet. */
    private void columnTitle(GuiGraphics g, String txt, int x, int w, int y) {
        // The title is centred on the column at 1.1 scale, with a rule 20 units below its top.
        PageStyle.scaledCentered(g, font, txt, x + w / 2, y + 5, 1.10f, 0xFFFFD98A, true);
        CustomButton.separator(g, x + 4, y + 20, w - 8);
    }

    private void slots(GuiGraphics g, int mx, int my, int from, int to) {
        // The upper bound is also capped at the menu's size, like set().
        for (int i = from; i < to && i < menu.slots.size(); i++) slotBox(g, menu.slots.get(i), mx, my);
    }

    /** Le fond d'une case, teinté selon la rareté de son objet. */
    private void slotBox(GuiGraphics g, Slot s, int mx, int my) {
        // Hover is tested on the 16 × 16 item area, not on the 18 × 18 box.
        boolean hov = mx >= s.x && mx < s.x + 16 && my >= s.y && my < s.y + 16;
        // The box starts 1 unit to the left of and above the slot, so its 1 px border surrounds
        // the item.
        CustomButton.slot(g, s.x - 1, s.y - 1, SLOT, SLOT, hov);
        if (s.hasItem()) ItemRarity.slotTint(g, s.x - 1, s.y - 1, SLOT, s.getItem());
    }

    /** Les cases des 2 sacs : celles au-delà de la capacité du sac équipé sont grisées. */
    private void renderBags(GuiGraphics g, int mx, int my) {
        int per = 24;
        for (int b = 0; b < 2; b++) {
            // Each bag's capacity is read from the item in its equipment slot (71 or 72); boxes
            // from that capacity to 24 are filled with the locked colour instead of a box.
            int cap = FoxInventoryMenu.bagCapacity(menu.slots.get(71 + b).getItem());
            for (int l = 0; l < per; l++) {
                Slot s = menu.slots.get(73 + b * per + l);
                if (l < cap) slotBox(g, s, mx, my);
                else g.fill(s.x - 1, s.y - 1, s.x - 1 + SLOT, s.y - 1 + SLOT, LOCKED_SLOT_BG);
            }
        }
    }

    /** Une recette simple : entrée → sortie, puis le nom et le stock ou la durée. */
    private void simpleRow(GuiGraphics g, MachineBlockEntity be, MachineRecipes.Simple r, int x, int y) {
        // Each row is 23 units tall, which leaves 3 units between rows 26 apart.
        final int h = ROW_H - 3;
        int w = listW;
        int have = be != null ? be.count(r.in().get()) : 0;
        // The row is marked usable once the machine holds at least one input item, whatever the
        // recipe's inCount.
        boolean ok = have > 0;

        g.fill(x, y, x + w, y + h, ok ? 0xC0182030 : 0xA0121826);
        g.renderOutline(x, y, w, h, ok ? 0xA0C9A227 : 0x602A3040);
        if (ok) g.fill(x, y, x + 2, y + h, 0xFFF5BF7A);

        // Without this flush, the fills above could be drawn after the items and cover them.
        g.flush(); // le fond avant les objets
        ItemStack in = new ItemStack(r.in().get(), r.inCount());
        ItemStack out = new ItemStack(r.out().get(), r.count());
        g.renderItem(in, x + 4, y + (h - 16) / 2);
        g.renderItemDecorations(font, in, x + 4, y + (h - 16) / 2);
        g.drawString(font, "→", x + 23, y + (h - 8) / 2, 0xFFA0A8B8, false);
        g.renderItem(out, x + 32, y + (h - 16) / 2);
        g.renderItemDecorations(font, out, x + 32, y + (h - 16) / 2);

        int tx = x + 54;
        // Text room: the row width minus the two icons and the arrow (52) and a 6-unit margin.
        int room = w - 52 - 6;
        g.drawString(font, fit(font, out.getHoverName().getString(), room, 1.0F), tx, y + 3, ok ? 0xFFFFD98A : 0xFFE6E9EF, true);
        // With stock, shows the number of items in the input; without, shows the needed count
        // (only when above 1), the input name and the duration from StationLabel.
        String info = ok ? have + " dans l'entrée" : (r.inCount() > 1 ? r.inCount() + " " : "") + in.getHoverName().getString() + " · " + StationLabel.duration(r.ticks(kind()));
        PageStyle.small(g, font, fit(font, info, room, 0.75F), tx, y + 15, ok ? 0xFF6EE7A0 : 0xFF5C6370);
    }

    /** Une ligne d'alliage : la sortie et son nom, puis les entrées avec leur quantité et la durée. */
    private void alloyRow(GuiGraphics g, MachineBlockEntity be, MachineRecipes.Alloy r, int x, int y, boolean hov) {
        final int h = ROW_H - 3;
        int w = listW;
        // max is how many times the machine's stock allows this recipe, as given by maxAlloy; at
        // least 1 makes the row usable.
        int max = be != null ? be.maxAlloy(r) : 0;
        boolean ok = max >= 1;

        g.fill(x, y, x + w, y + h, hov ? 0xD02A3346 : (ok ? 0xC0182030 : 0xA0121826));
        g.renderOutline(x, y, w, h, hov ? 0xFFF5BF7A : (ok ? 0xA0C9A227 : 0x602A3040));
        if (ok) g.fill(x, y, x + 2, y + h, 0xFFF5BF7A);

        g.flush(); // le fond avant les objets
        ItemStack out = new ItemStack(r.out().get(), r.count());
        g.renderItem(out, x + 4, y + (h - 16) / 2);
        g.renderItemDecorations(font, out, x + 4, y + (h - 16) / 2);

        int tx = x + 24;
        int nameRoom = w - 28;
        g.drawString(font, fit(font, recipeName(r), nameRoom, 1.0f), tx, y + 3, ok ? 0xFFFFD98A : 0xFFE6E9EF, true);

        // Les entrées : quantité en vert si le stock suffit, en rouge sinon.
        List<Object[]> il = new ArrayList<>();
        il.add(new Object[]{r.a().get(), r.countA()});
        for (var extra : r.more()) il.add(new Object[]{extra.get(), 1});
        if (r.two()) il.add(new Object[]{r.b().get(), r.countB()});
        Object[][] ings = il.toArray(new Object[0][]);
        int cx = tx;
        for (Object[] ing : ings) {
            Item item = (Item) ing[0];
            int need = (Integer) ing[1];
            int have = be != null ? be.count(item) : 0;
            g.pose().pushPose();
            // Ingredient icons are drawn at 0.6 scale, about 10 units across, so several fit on
            // one row.
            g.pose().translate(cx, y + 12.5F, 0); g.pose().scale(0.60F, 0.60F, 1);
            g.renderItem(new ItemStack(item), 0, 0);
            g.pose().popPose();
            String c = String.valueOf(need);
            PageStyle.small(g, font, c, cx + 11, y + 15, have >= need ? 0xFF6EE7A0 : 0xFFE08070);
            // Advance per ingredient: 13 units for the icon, the count's width at 0.75, then 4;
            // for example a count 12 pixels wide gives 13 + 9 + 4 = 26.
            cx += 13 + Math.round(font.width(c) * 0.75F) + 4;
        }
        String info; int col;
        // When hovered, the line previews the click: the chosen quantity and the duration
        // multiplied by it.
        if (hov) { info = "+" + qty + " en file · " + StationLabel.duration(r.ticks(kind()) * qty); col = 0xFFF5BF7A; }
        else if (ok) { info = "×" + max + " possible · " + StationLabel.duration(r.ticks(kind())); col = 0xFF6EE7A0; }
        else { info = StationLabel.duration(r.ticks(kind())); col = 0xFF5C6370; }
        // The info text is drawn only if more than 20 units remain after the last ingredient.
        int left = x + w - 4 - cx; // la place restante après les entrées
        if (left > 20) PageStyle.small(g, font, fit(font, info, left, 0.75F), cx + 2, y + 15, col);
    }

    /** La file : le travail en cours, les commandes en attente, puis chaleur, courant, eau et statut. */
    private void renderQueue(GuiGraphics g, MachineBlockEntity be, int mx, int my, float pt) {
        // Without a block entity there is no queue or status to show.
        if (be == null) return;
        int x = queueX, y = queueY, w = queueW;
        // The current-job card is 28 units tall and is followed by a 2-unit gap, hence y += 30.
        if (be.working() && !be.current().isEmpty()) {
            g.fill(x, y, x + w, y + 28, 0xC0182030);
            g.renderOutline(x, y, w, 28, 0xA0F5BF7A);
            g.flush();
            g.renderItem(be.current(), x + 3, y + 4);
            PageStyle.small(g, font, fit(font, kind().verb + " : " + be.current().getHoverName().getString(), w - 25, 0.75F), x + 22, y + 5, 0xFFFFD98A);
            PageStyle.small(g, font, StationLabel.clock(be.remainingTicks()), x + 22, y + 14, 0xFFFFFFFF);
            // progress(pt) takes the partial tick, so the bar moves between ticks.
            float p = be.progress(pt);
            g.fill(x + 3, y + 23, x + w - 3, y + 25, 0xFF2A3040);
            // Example: with w = 116 the bar spans 110 units, so at p = 0.5 it fills 55.
            g.fill(x + 3, y + 23, x + 3 + Math.round((w - 6) * p), y + 25, 0xFFF5BF7A);
            y += 30;
        }
        if (alloy()) {
            var q = be.queue();
            int hovered = queueRowAt(mx, my);
            for (int i = 0; i < q.size(); i++) {
                var alloyOrder = q.get(i);
                MachineRecipes.Alloy recipe = MachineRecipes.alloy(kind(), alloyOrder.alloy);
                // An order whose recipe is not found is skipped but keeps its index, so row i
                // still sits at y + i * QROW_H as queueRowAt expects.
                if (recipe == null) continue;
                int ry = y + i * QROW_H;
                boolean hov = i == hovered;
                g.fill(x, ry, x + w, ry + QROW_H - 1, hov ? 0x60802020 : 0x80121826);
                g.pose().pushPose(); g.pose().translate(x + 2, ry + 1, 0); g.pose().scale(0.65F, 0.65F, 1); g.renderItem(new ItemStack(recipe.out().get()), 0, 0); g.pose().popPose();
                // Au survol, la ligne entière devient le bouton de retrait.
                String t = hov ? "Retirer de la file" : alloyOrder.count + "× " + recipeName(recipe);
                PageStyle.small(g, font, fit(font, t, w - 16, 0.75F), x + 14, ry + 3, hov ? 0xFFE08070 : 0xFFE6E9EF);
            }
            // The hint appears only when the machine is idle and the queue is empty.
            if (!be.working() && q.isEmpty()) {
                PageStyle.small(g, font, "Rien en attente", x + 2, y + 2, 0xFF5C6370);
                String how = kind() == Machine.CARPENTER_BENCH ? "Pose des planches, clique une pièce" : kind() == Machine.SAWMILL ? "Pose des bûches, clique planches ou poutres" : "Clique un alliage";
                PageStyle.small(g, font, fit(font, how, w - 4, 0.75F), x + 2, y + 11, 0xFF5C6370);
                y += 20;
            }
            // Moves y below the queue rows before the heat, power and water lines.
            y += q.size() * QROW_H;
        } else if (!be.working()) {
            PageStyle.small(g, font, "À l'arrêt", x + 2, y + 2, 0xFF5C6370);
            String s = switch (kind()) {
                case CRUSHER -> "Mets du minerai brut";
                case BLAST_FURNACE -> "Les métaux d'une recette, et du charbon";
                case CONVERTER -> MachineRecipes.CONVERT.get(0).countA() + " lingots de fonte";
                case QUENCH_TANK -> "Plaques d'acier au manganèse";
                case ELECTROLYZER -> "Or, argent brut ou silicium brut";
                case SPINNING_WHEEL -> MachineRecipes.SPIN.get(0).countA() + " fibres (jute, chanvre ou coton)";
                case WEAVING_LOOM -> MachineRecipes.WEAVE.get(0).countA() + " bobines d'une fibre";
                case ARCANE_INFUSER -> "2 étoffes + 1 fragment magique";
                case TEXTILE_PRESS -> "2 étoffes de jute + 2 de chanvre";
                case ELECTRIC_WEAVER -> "2 étoffes renforcées + 2 de coton";
                case DRYING_RACK -> "4 peaux brutes + 1 charbon";
                // The second count is read from entry 2 of MachineRecipes.TAN.
                case TANNING_VAT -> MachineRecipes.TAN.get(0).countA() + " peaux séchées, ou " + MachineRecipes.TAN.get(2).countA() + " peaux écailleuses";
                case CURRYING_PRESS -> "2 cuirs tannés T1 + 2 T2";
                case LAMINATION_PRESS -> "2 cuirs renforcés + 2 écailles préparées";
                case INCUBATOR -> "1 fruit d'une plante";
                case PREPARER -> "Des fruits";
                case GREENHOUSE -> "1 graine d'une plante";
                case ALEMBIC -> "1 extrait + 1 fiole ronde";
                case FLASK_MIXER -> "2-3 extraits + 1 flasque plate";
                case ATHANOR -> "4-5 extraits + 1 bouteille carrée";
                case WOOD_KILN -> MachineRecipes.DRY_WOOD.get(0).countA() + " planches, ou 2 poutres brutes";
                case COAL_GENERATOR -> "Du charbon dans le foyer";
                default -> "Mets de la poudre ou du minerai";
            };
            PageStyle.small(g, font, fit(font, s, w - 4, 0.75F), x + 2, y + 11, 0xFF5C6370);
            y += 20;
        }
        if (kind().heated()) {
            float heat = be.heat();
            boolean fire = be.fuelOps() > 0;
            // Green when be.hot() is true, orange while burning, red otherwise.
            int col = be.hot() ? 0xFF6EE7A0 : fire ? 0xFFFFB35C : 0xFFE08070;
            String hs = Math.round(heat) + " °C";
            PageStyle.small(g, font, hs, x + 2, y + 4, col);
            // The state word is picked in the same order as the colour, and "refroidit" is shown
            // while heat is still above 0.
            PageStyle.small(g, font, be.hot() ? "à température" : fire ? "chauffe" : heat > 0 ? "refroidit" : "froid", x + 2 + Math.round(font.width(hs) * 0.75F) + 6, y + 4, 0xFF5C6370);
            g.fill(x + 2, y + 13, x + w - 2, y + 15, 0xFF2A3040);
            // The bar is full at 1600 °C and capped there; for example 800 °C fills half.
            g.fill(x + 2, y + 13, x + 2 + Math.round((w - 4) * Math.min(1F, heat / 1600F)), y + 15, col);
            y += 20;
        }
        // The power line shows for electric block entities and for producer machines.
        if (be.isElectric() || kind().producer()) {
            int cap = be.capacity(), e = be.energy();
            int col = e > 0 ? 0xFF7FD3FF : 0xFFE08070;
            PageStyle.small(g, font, "Courant : " + e + " / " + cap + " FE", x + 2, y + 4, col);
            g.fill(x + 2, y + 13, x + w - 2, y + 15, 0xFF2A3040);
            // Math.max(1, cap) avoids dividing by zero when the capacity is 0, and the cast makes
            // the ratio a float.
            g.fill(x + 2, y + 13, x + 2 + Math.round((w - 4) * Math.min(1F, (float) e / Math.max(1, cap))), y + 15, col);
            y += 20;
        }
        if (kind().needsWater()) {
            String what = kind() == Machine.TANNING_VAT ? "Cuve" : "Bac";
            // "pleine" takes the feminine ending only for the tanning vat ("Cuve").
            PageStyle.small(g, font, be.water() ? what + " plein" + (kind() == Machine.TANNING_VAT ? "e" : "") + " d'eau" : what + " vide : verse un seau d'eau", x + 2, y + 4, be.water() ? 0xFF7FB2FF : 0xFFE08070);
            y += 14;
        }
        // Any status text from the block entity is shown last, in red, shortened to the column
        // width.
        if (!be.status().isEmpty()) PageStyle.small(g, font, fit(font, be.status(), w, 0.75F), x, y + 4, 0xFFE08070);
    }

    /** La rangée de quantité par clic : -, le nombre, +, MAX. x0..x1 en repère. */
    private void renderQty(GuiGraphics g, int mx, int my, int x0, int x1, int y) {
        // The button rectangle is stored here for mouseClicked and mouseScrolled, which have no
        // other source for it.
        qY = y;
        final int H = 12;
        // Layout goes from right to left. Example: x1 = 400 gives qMaxX = 372, qPlusX = 350; a
        // one-digit number gives nw = 18, nx = 329, qMinusX = 314.
        qMaxX = x1 - 28;
        qPlusX = qMaxX - 10 - H;
        String n = String.valueOf(qty);
        // The number box is at least 18 units wide and grows with the text plus 8.
        int nw = Math.max(18, font.width(n) + 8);
        int nx = qPlusX - 3 - nw;
        qMinusX = nx - 3 - H;
        // L'étiquette la plus longue qui tient à gauche des boutons.
        for (String label : new String[] {"QUANTITÉ PAR CLIC", "QUANTITÉ"}) {
            // The first label that fits with an 8-unit margin is used; if neither fits, no label
            // is drawn.
            if (x0 + Math.round(font.width(label) * 0.75F) + 8 <= qMinusX) {
                PageStyle.small(g, font, label, x0, y + 3, 0xFFA0A8B8);
                break;
            }
        }
        qtyButton(g, mx, my, qMinusX, "-", H);
        g.fill(nx, y, nx + nw, y + H, 0xC0060910);
        g.renderOutline(nx, y, nw, H, 0x402A3040);
        g.drawString(font, n, nx + (nw - font.width(n)) / 2, y + 2, 0xFFFFD98A, false);
        qtyButton(g, mx, my, qPlusX, "+", H);
        qtyButton(g, mx, my, qMaxX, "MAX", 28);
    }

    /** Un bouton de quantité. */
    private void qtyButton(GuiGraphics g, int mx, int my, int x, String label, int w) {
        final int h = 12, y = qY;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, hov ? 0xD02A3346 : 0xC0182030);
        g.renderOutline(x, y, w, h, hov ? 0xFFF5BF7A : 0x80C9A227);
        // Labels longer than one character, such as "MAX", are centred using their width at 0.75
        // scale.
        if (label.length() > 1) { // « MAX » en petite police, les signes en police normale
            int lw = Math.round(font.width(label) * 0.75F);
            PageStyle.small(g, font, label, x + (w - lw) / 2, y + 3, 0xFFF5BF7A);
        } else g.drawString(font, label, x + (w - font.width(label)) / 2, y + 2, 0xFFF5BF7A, false);
    }
}
