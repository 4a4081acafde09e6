/*
 * Client screen for the upgrade altar. It places the menu's three ingredient slots on a centred
 * row and draws the arrow, a result preview, the cost and rarity lines and the button. All of this
 * is driven by a cached GearUpgrade.Check that check() rebuilds only when an ingredient stack or
 * its count changes. drawCenter calls check() every frame, which refreshes the field that
 * renderTooltip later reads directly. mouseClicked checks again before sending button 0 to the
 * server through gameMode. Every geometry helper and hit test works in the same reference
 * coordinates, offset from gridX/gridY.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.upgrade.GearUpgrade;
import com.dornetor.mod.upgrade.UpgradeAltarMenu;

import java.util.function.UnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Écran de l'<strong>autel d'amélioration</strong> : 3 emplacements de recette
 * (pièce · pierre · essence), une flèche, un résultat, un aperçu du coût / de la
 * rareté produite et un bouton « Améliorer ». La flèche se remplit quand la
 * recette est valide ; cliquer le bouton envoie le clic de bouton 0 au menu.
 */
public class UpgradeAltarScreen extends KitChestScreen {

    // Le résultat est plus grand que les autres cases (26 px).
    private static final int RESULT = 26;
    private static final int ARROW = 22;
    private static final int PAD = 8;
    private static final int LINE = 9;
    private static final int LABEL = 8;
    private static final int BTN_W = 100;
    private static final int BTN_H = 16;
    /** Largeur du bloc central. */
    private static final int W = 156;
    /** Largeur réelle de la ligne pièce→résultat (à recentrer). */
    private static final int ROW_W = 2 * (18 + PAD) + 18 + PAD + ARROW + PAD + RESULT; // 134 px
    private static final int TRACK = 0xFF2A3040;
    private static final int RED = 0xFFE0645A;
    private static final int GREEN = 0xFF7BD88F;
    private static final String[] LABELS = { "Pièce", "Pierre", "Essence" };

    private final UpgradeAltarMenu altar;

    /** Derniers ingrédients vus, pour recalculer {@link #check} quand l'un d'eux change. */
    private ItemStack lastGear;
    private ItemStack lastStone;
    private ItemStack lastEssence;
    private int lastCounts = -1;

    /**
     * The cast fails with ClassCastException unless the menu passed in is an UpgradeAltarMenu.
     */
    public UpgradeAltarScreen(AbstractContainerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 3);
        this.altar = (UpgradeAltarMenu) menu;
    }

    @Override protected String chestTitle() { return "AUTEL D'AMÉLIORATION"; }

    // 156 px de large.
    @Override protected int gridW() { return W; }

    // Center takes the slot row + labels, the three text lines and the button.
    @Override protected int gridH() {
        // Worked height: 26+8+3+27+3+16=83, which ends exactly at the bottom edge of the button
        // (btnY+BTN_H).
        return RESULT + LABEL + 3 + 3 * LINE + 3 + BTN_H;
    }

    // --- Center-column geometry (slots and arrow centered as a group) ---
    /** X where the slot row (piece · stone · essence) starts. */
    private int rowX() { return gridX() + (gridW() - ROW_W) / 2; }
    /** X of slot #i of the row. */
    private int slotX(int i) { return rowX() + i * (18 + PAD); }
    /**
     * The 4 px offset centres the 18 px slots vertically against the 26 px result, since
     * (26−18)/2=4.
     */
    private int slotY() { return gridY() + 4; }

    /**
     * The arrow starts one PAD after the third slot, i.e. slotX(2)+26.
     */
    private int arrowX() { return slotX(2) + 18 + PAD; }
    // The arrow is 14 px tall, centered on the result.
    private int arrowY() { return gridY() + (RESULT - 14) / 2; }

    // Result to the right of the arrow.
    private int resultX() { return arrowX() + ARROW + PAD; }
    private int resultY() { return gridY(); }

    /** Y of the first line of text (below the slot labels). */
    private int textY() { return gridY() + RESULT + LABEL + 3; }
    /** Y of the button, below the three text lines. */
    private int btnY() { return textY() + 3 * LINE + 3; }
    /**
     * The button is centred: (156−100)/2 gives a 28 px offset.
     */
    private int btnX() { return gridX() + (gridW() - BTN_W) / 2; }

    private boolean overResult(double rx, double ry) {
        return rx >= resultX() && rx < resultX() + RESULT
                && ry >= resultY() && ry < resultY() + RESULT;
    }
    private boolean overButton(double rx, double ry) {
        return rx >= btnX() && rx < btnX() + BTN_W && ry >= btnY() && ry < btnY() + BTN_H;
    }

    // --- Les 3 slots du menu placés sur les cases dessinées par drawCenter ;
    //     le résultat n'est pas un slot. ---
    @Override protected void layoutContainer() {
        for (int i = 0; i < 3; i++) {
            // Menu slots 0..2 follow the order of LABELS (piece, stone, essence). The +1 offset
            // puts the item inside the 18 px frame drawn at slotX/slotY.
            place(menu.slots.get(i), slotX(i) + 1, slotY() + 1);
        }
    }

    /** Contrôle de la recette, recalculé si un ingrédient change. */
    private GearUpgrade.Check check = new GearUpgrade.Check(null, "Pose une arme ou une armure Zrikons");

    private GearUpgrade.Check check() {
        ItemStack g = altar.gear(), s = altar.stone(), e = altar.essence();
        // The counts are packed into one int so a change in any stack size is caught even when the
        // same stack objects are reused. For example, 1 piece, 1 stone and 3 essences give
        // 1_001_003.
        int counts = g.getCount() * 1_000_000 + s.getCount() * 1_000 + e.getCount();
        // Comparing with != checks object identity, so a stack that is replaced triggers a
        // recheck; the packed counts cover changes made in place.
        if (g != lastGear || s != lastStone || e != lastEssence || counts != lastCounts) {
            lastGear = g;
            lastStone = s;
            lastEssence = e;
            lastCounts = counts;
            check = GearUpgrade.check(g, s, e, null);
        }
        return check;
    }

    // --- The center column ---
    @Override
    protected void drawCenter(GuiGraphics g, Font font, int rmx, int rmy, float pt) {
        GearUpgrade.Check c = check();
        GearUpgrade.Plan p = c.plan();

        // The three recipe slots.
        for (int i = 0; i < 3; i++) {
            int x = slotX(i), y = slotY();
            // Hover is tested in the same reference coordinates that drawCenter receives as
            // rmx/rmy.
            boolean hov = rmx >= x && rmx < x + 18 && rmy >= y && rmy < y + 18;
            CustomButton.slot(g, x, y, 18, 18, hov);
            PageStyle.smallCentered(g, font, LABELS[i], x + 9, gridY() + RESULT + 1, 0xFFA0A8B8);
        }

        // The arrow: filled when the recipe is ready.
        arrow(g, arrowX(), arrowY(), ARROW, c.ready() ? 1f : 0f);

        // The result slot.
        int rx = resultX(), ry = resultY();
        CustomButton.slot(g, rx, ry, RESULT, RESULT, overResult(rmx, rmy));
        // Text "Résultat" below, same style as the slot labels.
        PageStyle.smallCentered(g, font, "Résultat", rx + RESULT / 2, gridY() + RESULT + 1, 0xFFA0A8B8);

        // The text block, centered under the row: cost + rarity then a ready line.
        int cx = gridX() + gridW() / 2;
        int ty = textY();
        // With a plan, the lines show the exact essence cost and the from→to rarity. Without one,
        // they show a generic hint whose cost range comes from essenceCost(0) and essenceCost(4).
        if (p != null) {
            text(g, font, colored("Coût : ", 0xFFA0A8B8)
                    .append(colored("1 pierre + "
                            + p.essence() + " essence" + (p.essence() > 1 ? "s" : "") + " de monstre",
                        0xFFE6E9EF)), cx, ty);
            text(g, font, colored("Rareté : ", 0xFFA0A8B8)
                    .append(colored(GearTable.rarityName(p.from()), GearTable.rarityColor(p.from())))
                    .append(colored("  →  ", 0xFFF5BF7A))
                    .append(colored(GearTable.rarityName(p.to()), GearTable.rarityColor(p.to()))), cx, ty + LINE);
        } else {
            text(g, font, colored("Pièce Zrikons + pierre + essence de monstre", 0xFF5C6370), cx, ty);
            text(g, font, colored("Coût : " + GearUpgrade.essenceCost(0) + " à " + GearUpgrade.essenceCost(4)
                    + " essences selon la rareté visée", 0xFF5C6370), cx, ty + LINE);
        }
        // The third line is always drawn: green when ready, otherwise the check's reason in red.
        text(g, font, c.ready() ? colored("Prêt : une rareté de plus, à coup sûr", GREEN)
                : colored(c.reason(), RED), cx, ty + 2 * LINE);

        // Flush the pending draws before the button and the result item.
        g.flush();

        // The "Améliorer" button.
        boolean on = c.ready();
        int bx = btnX(), by = btnY();
        KitGui.button(g, font, bx, by, BTN_W, BTN_H, "Améliorer", on ? 1 : 0,
                on && overButton(rmx, rmy), false);
        // When the recipe isn't ready, a translucent dark fill is drawn over the button as a
        // disabled look, and hover is forced off.
        if (!on) g.fill(bx, by, bx + BTN_W, by + BTN_H, 0x99101114);

        // The planned result, dimmed if the recipe is not ready.
        if (p != null) {
            ItemRarity.slotTint(g, rx, ry, RESULT, p.result());
            // Worked offset: (26−16)/2=5 px on each side.
            int o = (RESULT - 16) / 2; // center the 16 px item in the 26 px slot
            g.renderItem(p.result(), rx + o, ry + o);
            if (!on) {
                // Drawn above the item so the dimming covers it.
                g.pose().pushPose();
                g.pose().translate(0, 0, 250);
                g.fill(rx + 1, ry + 1, rx + RESULT - 1, ry + RESULT - 1, 0x70101114);
                g.pose().popPose();
            }
        }
    }

    /** Component with the RGB part of an ARGB {@code 0xFFRRGGBB} color. */
    private static MutableComponent colored(String s, int rgb) {
        // Masking keeps only RGB: 0xFF7BD88F becomes 0x7BD88F, because TextColor takes no alpha.
        return Component.literal(s)
                .withStyle((UnaryOperator<Style>) st -> st.withColor(TextColor.fromRgb(rgb & 0xFFFFFF)));
    }

    /** Draws a line centered on {@code cx}, scaled (at most 0.75) to fit the grid width. */
    private void text(GuiGraphics g, Font font, Component s, int cx, int y) {
        int w = font.width(s);
        // Wide text shrinks to fit, with narrow text capped at 0.75. For example, w=200 gives
        // 152/200=0.76, which is capped to 0.75, while w=250 gives 0.608. Math.max(1, w) avoids
        // dividing by zero for empty text.
        float sc = Math.min(0.75f, (gridW() - 4f) / Math.max(1, w));
        g.pose().pushPose();
        // The scaled line is centred within an 8 px line height. For example, sc=0.75 gives a
        // (8−6)/2=1 px downward shift.
        g.pose().translate(cx - w * sc / 2f, y + (8f - 8f * sc) / 2f, 0);
        g.pose().scale(sc, sc, 1f);
        g.drawString(font, s, 0, 0, 0xFFFFFFFF, false);
        g.pose().popPose();
    }

    /** An arrow: a slim rectangular body (4 px tall) ending in a 7 px solid arrowhead
     *  pointing right, on a {@code w}px span with progress {@code p} (0..1). */
    private static void arrow(GuiGraphics g, int x, int y, int w, float p) {
        // With w=22 the shaft covers columns 0..14 and the head covers columns 15..21.
        int shaft = w - 7; // rectangular body, then the head
        // p is clamped to 0..1. p=1 gives fill=22, which colours the full shaft (capped at shaft)
        // and every head column, since 15+6<22.
        int fill = Math.round(w * Math.max(0f, Math.min(1f, p)));
        g.fill(x, y + 5, x + shaft, y + 9, TRACK);
        for (int i = 0; i < 7; i++) {
            // Head column i runs from y+1+i to y+13−i, so it is 12−2i px tall and centred on y+7,
            // the same centre as the y+5..y+9 body.
            g.fill(x + shaft + i, y + 1 + i, x + shaft + i + 1, y + 13 - i, TRACK);
        }
        // With zero progress only the track is drawn.
        if (fill <= 0) return;
        g.fill(x, y + 5, x + Math.min(fill, shaft), y + 9, 0xFFF5BF7A);
        for (int i = 0; i < 7 && shaft + i < fill; i++) {
            g.fill(x + shaft + i, y + 1 + i, x + shaft + i + 1, y + 13 - i, 0xFFF5BF7A);
        }
    }

    // --- Tooltip of the planned result ---
    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // This reads the field cached by the last drawCenter rather than calling check(). The
        // preview tooltip shows only when nothing is carried on the cursor.
        GearUpgrade.Plan p = check.plan();
        if (p != null && menu.getCarried().isEmpty() && overResult(mx, my)) {
            // The tooltip is placed at realMx/realMy, not at the mx/my used for the hit test.
            g.renderTooltip(font, p.result(), realMx, realMy);
            return;
        }
        super.renderTooltip(g, mx, my);
    }

    // --- Clics : bouton, résultat ---
    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // The raw mouse position is mapped through pick and canvas into the same reference space
        // that overButton and overResult use.
        double[] v = pick(mx, my);
        double rx = canvas.toRefX(v[0]), ry = canvas.toRefY(v[1]);

        if (overButton(rx, ry)) {
            // Readiness is evaluated again via check() rather than trusting the cached field. The
            // server receives button id 0, while the click sound plays only on this client.
            if (b == 0 && check().ready() && minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            }
            // A click on the button area is consumed whether or not anything was sent, so it never
            // reaches the slots below it.
            return true;
        }
        if (overResult(rx, ry)) {
            return true; // l'aperçu du résultat absorbe le clic
        }
        // Any other click falls through to the normal container handling, such as the slots and
        // the player inventory.
        return super.mouseClicked(mx, my, b);
    }
}
