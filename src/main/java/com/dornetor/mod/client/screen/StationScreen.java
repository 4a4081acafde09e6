/*
 * Rebuilds the vanilla station screens (crafting, furnaces, brewing stand, stonecutter, anvil,
 * smithing, grindstone, cartography and enchanting tables) on top of StorageScreen. The factory
 * of() maps the open menu to a Kind. The constructor copies each container slot's vanilla
 * position, and layoutContainer re-places the slots scaled by SCALE around an origin centered
 * below a 30-unit header. drawContainer draws per-kind gauges from the menu accessors. The
 * stonecutter grid and the enchanting rows are drawn by hand, and their clicks are forwarded
 * through clickMenuButton and handleInventoryButtonClick. The anvil gets an EditBox whose edits
 * become rename packets, and containerTick keeps that box in step with the input slot.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

/**
 * Écran unique pour les stations vanilla (établi, fourneaux, alambic, tailleur
 * de pierre, enclume, table de forge, meule, table de cartographie, table
 * d'enchantement) : les slots du conteneur sont replacés à l'échelle de
 * l'image d'origine.
 * <p>
 * Les jauges sont dessinées depuis les data slots des menus en passant par les
 * accesseurs publics dédiés (AbstractFurnaceMenu, BrewingStandMenu,
 * StonecutterMenu, EnchantmentMenu).
 */
public class StationScreen extends StorageScreen {

    /**
     * Chosen once in of() and never changed; slot frames, gauges, click and scroll handling all
     * switch on it.
     */
    enum Kind { CRAFTING, FURNACE, BREWING, STONECUTTER, ANVIL, SMITHING, GRINDSTONE, CARTOGRAPHY, ENCHANTING }

    /** Facteur d'échelle appliqué aux coordonnées vanilla. */
    private static final float SCALE = 1.0555556f;
    /** Taille du cadre des slots "résultat". */
    private static final int RESULT = 26;

    /** Position x/y d'origine de chaque slot, relative au coin de l'image. */
    private final int[] slotX, slotY;
    private final Kind kind;

    /**
     * Only the first containerSize slots are recorded, so layoutContainer always starts from these
     * vanilla coordinates, whatever place() later does to the Slot objects.
     */
    private StationScreen(AbstractContainerMenu menu, Inventory inv, Component title, Kind kind) {
        super(menu, inv, title, 9);
        this.kind = kind;
        slotX = new int[containerSize];
        slotY = new int[containerSize];
        for (int i = 0; i < containerSize; i++) {
            slotX[i] = menu.slots.get(i).x;
            slotY[i] = menu.slots.get(i).y;
        }
    }

    /**
     * Returns null for any other menu, for a menu with fewer than 113 slots, or when no local
     * player exists; the caller has to handle that null.
     */
    public static StationScreen of(AbstractContainerScreen<?> s) {
        AbstractContainerMenu m = s.getMenu();
        Kind k;
        if (m instanceof net.minecraft.world.inventory.CraftingMenu) k = Kind.CRAFTING;
        else if (m instanceof AbstractFurnaceMenu) k = Kind.FURNACE;
        else if (m instanceof BrewingStandMenu) k = Kind.BREWING;
        else if (m instanceof StonecutterMenu) k = Kind.STONECUTTER;
        else if (m instanceof AnvilMenu) k = Kind.ANVIL;
        else if (m instanceof SmithingMenu) k = Kind.SMITHING;
        else if (m instanceof GrindstoneMenu) k = Kind.GRINDSTONE;
        else if (m instanceof CartographyTableMenu) k = Kind.CARTOGRAPHY;
        else if (m instanceof EnchantmentMenu) k = Kind.ENCHANTING;
        else return null;
        if (m.slots.size() < 113) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        return new StationScreen(m, mc.player.getInventory(), s.getTitle(), k);
    }

    @Override protected boolean wantsCamera() { return false; }

    /** Coin de l'image, en unités de référence, centrée sous l'en-tête. */
    private int ox() { return Math.round((leftW() - 176 * SCALE) / 2f); }
    /**
     * Vertically centers the 84 * SCALE tall image in the space below the 30-unit header, then
     * adds the header back; with canvas.height() 250 it gives (250 - 30 - 88.67) / 2 = 65.67,
     * rounded to 66, plus 30 = 96.
     */
    private int oy() { return 30 + Math.round((canvas.height() - 30 - 84 * SCALE) / 2f); }

    /**
     * Each coordinate is scaled and rounded on its own, so an 18-unit vanilla slot step becomes 18
     * * 1.0555556 = 19 units, the spacing the grids below hard-code.
     */
    private int px(float vanillaX) { return ox() + Math.round(vanillaX * SCALE); }
    private int py(float vanillaY) { return oy() + Math.round(vanillaY * SCALE); }

    @Override
    protected void layoutContainer() {
        for (int i = 0; i < containerSize; i++) {
            place(menu.slots.get(i), px(slotX[i]), py(slotY[i]));
        }
    }

    // --- nom d'objet de l'enclume -------------------------------------------------
    private EditBox name;
    /**
     * Snapshot of slot 0 that containerTick compares against; it starts EMPTY and is replaced in
     * init.
     */
    private net.minecraft.world.item.ItemStack lastAnvilInput = net.minecraft.world.item.ItemStack.EMPTY;

    @Override
    protected void init() {
        super.init();
        // The name box exists only for ANVIL; it stays null otherwise, which containerTick and
        // keyPressed rely on.
        if (kind == Kind.ANVIL) {
            /* champ éditable dans le rectangle d'origine (x 62, y≈22) */
            name = new EditBox(font, px(62), py(22), Math.round(103 * SCALE), 14, Component.literal("Nom"));
            name.setMaxLength(50);
            name.setBordered(true);
            name.setResponder(this::onNameChanged);
            /* pré-rempli depuis l'entrée ; chaque saisie est envoyée au serveur */
            net.minecraft.world.item.ItemStack in = menu.slots.get(0).getItem();
            name.setValue(in.isEmpty() ? "" : in.getHoverName().getString());
            name.setEditable(!in.isEmpty());
            // Copied so that later changes to the live slot stack cannot alter the snapshot.
            lastAnvilInput = in.copy();
            addRenderableWidget(name);
        }
    }

    /** Cadre élargi pour le slot résultat de chaque station. */
    @Override
    protected int slotFrame(int index) {
        // Indices follow the vanilla slot order of each menu, e.g. furnace slot 2 is its output,
        // so it gets a 26-unit frame while input and fuel keep 18; BREWING and ENCHANTING take the
        // default, so they get no enlarged frame.
        boolean result = switch (kind) {
            case CRAFTING -> index == 0;
            case FURNACE, ANVIL, GRINDSTONE, CARTOGRAPHY -> index == 2;
            case STONECUTTER -> index == 1;
            case SMITHING -> index == 3;
            default -> false;
        };
        return result ? RESULT : 18;
    }

    // --- jauges vanilla ------------------------------------------------------------

    /** Flèche de progression : corps puis pointe, remplis de gauche à droite
     *  selon {@code p}. */
    private static void arrow(GuiGraphics g, int x, int y, int w, float p) {
        // The head takes the last 7 columns, and fill is measured over the whole width, so the
        // body fills before the head. With w = 24 and p = 0.5, shaft is 17 and fill is 12, so 12
        // body pixels turn gold. With p = 0.9, fill is 22, so the full body and head columns 17 to
        // 21 turn gold.
        int shaft = w - 7, fill = Math.round(w * Math.max(0, Math.min(1, p)));
        g.fill(x, y + 5, x + shaft, y + 9, 0xFF2A3040); /* corps sombre */
        for (int i = 0; i < 7; i++) /* pointe sombre */
            g.fill(x + shaft + i, y + 1 + i, x + shaft + i + 1, y + 13 - i, 0xFF2A3040);
        if (fill > 0) {
            g.fill(x, y + 5, x + Math.min(fill, shaft), y + 9, 0xFFF5BF7A); /* corps doré */
            for (int i = 0; i < 7 && shaft + i < fill; i++) /* pointe dorée qui se remplit */
                g.fill(x + shaft + i, y + 1 + i, x + shaft + i + 1, y + 13 - i, 0xFFF5BF7A);
        }
    }

    /** Flamme de combustion, allumée du bas vers le haut selon {@code p}. */
    private static void flame(GuiGraphics g, int x, int y, float p) {
        // Half-widths of the 13 flame rows, top to bottom. Row r spans 2 * half[r] - 1 columns
        // centered on x + 6.
        int[] half = { 1, 2, 3, 3, 4, 5, 5, 6, 6, 6, 6, 5, 4 };
        // Lit rows are counted from the bottom: p = 0.5 gives round(6.5) = 7, so rows 6 to 12 are
        // colored. Rows 0 to 4 are pale, 5 to 8 orange and 9 to 12 red, and unlit rows stay dark.
        int lit = Math.round(half.length * Math.max(0, Math.min(1, p)));
        for (int r = 0; r < half.length; r++) {
            boolean on = r >= half.length - lit;
            int col = on ? (r < 5 ? 0xFFFFD98A : r < 9 ? 0xFFF09A3E : 0xFFD9542B)
                         : 0xFF2A3040;
            g.fill(x + 6 - half[r] + 1, y + r, x + 6 + half[r], y + r + 1, col);
        }
    }

    @Override
    protected void drawContainer(GuiGraphics g, net.minecraft.client.gui.Font font, int mx, int my, float pt) {
        switch (kind) {
            // Only the furnace reads live progress; the other arrows pass p = 0 and show just the
            // dark outline.
            case CRAFTING -> arrow(g, px(90), py(35), 24, 0);
            case FURNACE -> {
                AbstractFurnaceMenu f = (AbstractFurnaceMenu) menu;
                // A furnace that is not lit passes 0, so the flame is dark. arrow and flame both
                // clamp p to 0..1.
                flame(g, px(56) + 2, py(36) + 1, f.isLit() ? f.getLitProgress() : 0);
                arrow(g, px(79), py(34), 26, f.getBurnProgress());
            }
            case BREWING -> drawBrewing(g, font);
            case STONECUTTER -> drawStonecutter(g, mx, my);
            case ANVIL -> drawAnvil(g, font);
            case SMITHING -> arrow(g, px(66), py(49), 24, 0);
            case GRINDSTONE -> arrow(g, px(92), py(33), 24, 0);
            case CARTOGRAPHY -> arrow(g, px(70), py(40), 50, 0);
            case ENCHANTING -> drawEnchanting(g, font, mx, my);
        }
    }

    /** Jauge de combustible (sous l'encadré de la poudre), progression de
     *  brassage (barre verticale au centre) et crochet reliant les fioles. */
    private void drawBrewing(GuiGraphics g, net.minecraft.client.gui.Font font) {
        BrewingStandMenu b = (BrewingStandMenu) menu;
        /* jauge de combustible, sous l'encadré d'origine */
        int fx = px(17) - 1, fy = py(17) + 18 + 3, fw = 18;
        g.fill(fx, fy, fx + fw, fy + 4, 0xFF2A3040);
        // Fuel is capped at 20 and scaled onto the 18 px bar: fuel 10 gives round(18 * 10 / 20) =
        // 9 px.
        int f = Math.round(fw * Math.min(20, b.getFuel()) / 20f);
        if (f > 0) g.fill(fx, fy, fx + f, fy + 4, 0xFFF09A3E);
        /* progression : barre verticale sous le slot ingrédient */
        int cx = px(79) + 8, top = py(17) + 18, bottom = py(51) - 2;
        // Brewing ticks count down from 400, so 300 remaining gives p = 0.25 and a quarter-height
        // bar. At 0 ticks p stays 0, so an idle stand shows an empty bar, not a full one.
        float p = b.getBrewingTicks() > 0 ? 1 - b.getBrewingTicks() / 400f : 0f;
        g.fill(cx - 1, top, cx + 1, bottom, 0xFF2A3040);
        if (p > 0) g.fill(cx - 1, top, cx + 1, top + Math.round((bottom - top) * p), 0xFFF5BF7A);
        /* crochet reliant les fioles de gauche et de droite */
        int lx = px(56) + 8, rx = px(102) + 8, ly = py(42);
        g.fill(lx, ly, rx, ly + 2, 0xFF2A3040);
        g.fill(lx, ly, lx + 2, py(51) - 2, 0xFF2A3040);
        g.fill(rx - 2, ly, rx, py(51) - 2, 0xFF2A3040);
        PageStyle.small(g, font, "POUDRE", px(17) - 2, fy + 7, 0xFF5C6370);
    }

    // --- liste de sélection du tailleur

    private int scX() { return px(52); }
    private int scY() { return py(14); }
    /**
     * First visible recipe row. mouseScrolled changes it freely, and it is clamped only in
     * drawStonecutter, on the next frame.
     */
    private int scroll;
    private static final int SC_COLS = 4, SC_ROWS = 3;

    /** Grille des recettes du tailleur, avec barre de défilement. */
    private void drawStonecutter(GuiGraphics g, int mx, int my) {
        StonecutterMenu s = (StonecutterMenu) menu;
        int n = s.getNumRecipes();
        // Rows needed minus visible rows: 10 recipes need ceil(10 / 4) = 3 rows, so maxScroll is 0
        // and no bar is drawn; 17 recipes need 5 rows, so maxScroll is 2.
        int maxScroll = Math.max(0, (n + SC_COLS - 1) / SC_COLS - SC_ROWS);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        for (int r = 0; r < SC_ROWS; r++)
            for (int c = 0; c < SC_COLS; c++) {
                // Cells lie 19 units apart with an 18-unit hover area; cells at or beyond n are
                // drawn as empty slots that never show hover.
                int i = (scroll + r) * SC_COLS + c;
                int x = scX() + c * 19, y = scY() + r * 19;
                boolean hov = mx >= x && mx < x + 18 && my >= y && my < y + 18;
                CustomButton.slot(g, x - 1, y - 1, 18, 18, hov && i < n);
                if (i < n) {
                    if (i == s.getSelectedRecipeIndex()) g.fill(x, y, x + 18 - 2, y + 18 - 2, 0x60C9A227);
                    g.renderItem(s.getRecipes().get(i).value()
                            .getResultItem(Minecraft.getInstance().level.registryAccess()), x, y);
                }
            }
        if (maxScroll > 0) {
            int bx = scX() + SC_COLS * 19 + 2, h = 56;
            g.fill(bx, scY() - 1, bx + 3, scY() - 1 + h, 0xFF2A3040);
            // Thumb height shares the 56-unit track among maxScroll + 1 positions, at least 8.
            // With maxScroll 2 it is 18, and scroll 1 puts it (56 - 18) * 1 / 2 = 19 units below
            // the top.
            int th = Math.max(8, h / (maxScroll + 1));
            int ty = scY() - 1 + (h - th) * scroll / maxScroll;
            g.fill(bx, ty, bx + 3, ty + th, 0xFFF5BF7A);
        }
        arrow(g, scX() + SC_COLS * 19 + 8, py(33), 12, 0f);
    }

    /** Index de la recette sous le curseur, ou -1. */
    private int stonecutterIndexAt(double mx, double my) {
        StonecutterMenu s = (StonecutterMenu) menu;
        for (int r = 0; r < SC_ROWS; r++)
            for (int c = 0; c < SC_COLS; c++) {
                int i = (scroll + r) * SC_COLS + c;
                int x = scX() + c * 19, y = scY() + r * 19;
                if (i < s.getNumRecipes() && mx >= x && mx < x + 18 && my >= y && my < y + 18) return i;
            }
        return -1;
    }

    private void drawAnvil(GuiGraphics g, net.minecraft.client.gui.Font font) {
        /* sous-titre au-dessus du champ d'origine */
        PageStyle.small(g, font, "NOUVEAU NOM", px(62), py(22) - 9, 0xFFA0A8B8);
        /* opérateur entre les deux entrées, comme sur l'image d'origine */
        g.drawString(font, "+", px(54), py(51), 0xFFA0A8B8, false);
        /* flèche vers le résultat */
        arrow(g, px(100), py(47), 24, 0f);
        // Nothing is written when the cost is 0. A cost of 40 or more shows the too-expensive text
        // unless the player has instabuild. Otherwise text appears only when the result slot holds
        // an item; repairItemCountCost decides between the material line and "Sans XP".
        int cost = ((AnvilMenu) menu).getCost();
        if (cost > 0) {
            LocalPlayer p = Minecraft.getInstance().player;
            boolean creative = p.getAbilities().instabuild;
            String txt; int col;
            if (cost >= 40 && !creative) {
                txt = "Trop d'enchantements"; col = 0xFFE05A5A;
            } else if (menu.slots.get(2).hasItem()) {
                int mat = ((AnvilMenu) menu).repairItemCountCost;
                txt = mat > 0
                        ? "Utilise " + mat + " × " + menu.slots.get(1).getItem().getHoverName().getString()
                        : "Sans XP";
                col = 0xFF8CD96B;
            } else { txt = ""; col = 0; }
            if (!txt.isEmpty())
                PageStyle.scaledCentered(g, font, txt, px(88), py(72), 1.0f, col, true);
        }
    }

    /**
     * Edits made while slot 0 is empty are dropped. Typing the item's own default name on an item
     * without CUSTOM_NAME sends an empty name instead, so no custom name equal to the default is
     * requested. The packet goes out only when setItemName reports a change.
     */
    private void onNameChanged(String n) {
        net.minecraft.world.inventory.Slot slot = menu.slots.get(0);
        if (!slot.hasItem()) return;
        String value = n;
        if (!slot.getItem().has(net.minecraft.core.component.DataComponents.CUSTOM_NAME) && n.equals(slot.getItem().getHoverName().getString()))
            value = "";
        if (((AnvilMenu) menu).setItemName(value))
            Minecraft.getInstance().player.connection
                    .send(new net.minecraft.network.protocol.game.ServerboundRenameItemPacket(value));
    }

    /** Tant que le slot d'entrée garde le même type d'objet (simple changement
     *  de quantité), le nom saisi est conservé. */
    @Override
    protected void containerTick() {
        super.containerTick();
        if (kind != Kind.ANVIL || name == null) return;
        net.minecraft.world.item.ItemStack in = menu.slots.get(0).getItem();
        // matches also notices count changes, so 16 planks becoming 15 enter this branch.
        // isSameItem is still true there, so the typed text is kept. Swapping in a different item,
        // or emptying the slot, resets the text to the new hover name or to "".
        if (!net.minecraft.world.item.ItemStack.matches(in, lastAnvilInput)) {
            boolean sameItem = !in.isEmpty() && !lastAnvilInput.isEmpty()
                    && net.minecraft.world.item.ItemStack.isSameItem(in, lastAnvilInput);
            lastAnvilInput = in.copy();
            if (!sameItem) name.setValue(in.isEmpty() ? "" : in.getHoverName().getString());
            name.setEditable(!in.isEmpty());
        }
    }

    // --- table à enchanter : boutons d'enchantement ----------------------------

    /** Trois boutons de 18 px de haut, espacés de 19 en coordonnées vanilla. */
    private int enX() { return px(59 + 1); }
    /**
     * Rows sit 19 vanilla units apart, at y 14, 33 and 52. The width from enW stays 114 and is not
     * scaled.
     */
    private int enY(int i) { return py(14 + 19 * i); }
    private int enW() { return Math.round(114f); }

    /**
     * A row needs a positive cost and a known clue, where -1 means none. Then either instabuild,
     * or getGoldCount() of at least i + 1 plus enough levels: row i = 2 needs getGoldCount() of 3
     * or more.
     */
    private boolean enchantUsable(int i) {
        EnchantmentMenu m = (EnchantmentMenu) menu;
        net.minecraft.client.player.LocalPlayer p = Minecraft.getInstance().player;
        return m.costs[i] > 0 && m.enchantClue[i] != -1
                && (p.getAbilities().instabuild || (m.getGoldCount() >= i + 1 && p.experienceLevel >= m.costs[i]));
    }

    private void drawEnchanting(GuiGraphics g, net.minecraft.client.gui.Font font, int mx, int my) {
        EnchantmentMenu m = (EnchantmentMenu) menu;
        for (int i = 0; i < 3; i++) {
            int x = enX(), y = enY(i), w = enW(), h = 18;
            // has decides whether text is drawn, while ok picks bright or dimmed colors and is the
            // only way a row can show hover.
            boolean has = m.costs[i] > 0, ok = enchantUsable(i);
            boolean hov = ok && mx >= x && mx < x + w && my >= y && my < y + h;
            g.fill(x, y, x + w, y + h, hov ? 0x50C9A227 : has ? 0x40101522 : 0x20101522);
            g.fill(x, y, x + w, y + 1, has ? 0x40F5BF7A : 0x15F5BF7A);
            g.fill(x, y + h - 1, x + w, y + h, has ? 0x40F5BF7A : 0x15F5BF7A);
            if (has) {
                var reg = Minecraft.getInstance().level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
                // enchantClue is a registry id; an id missing from the registry shows "?" instead
                // of a name.
                java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment>> e = reg.getHolder(m.enchantClue[i]);
                String clue = e.isEmpty() ? "?" : net.minecraft.world.item.enchantment.Enchantment.getFullname(e.get(), m.levelClue[i]).getString() + " … ?";
                PageStyle.diamond(g, x + 6, y + 9, 2, ok ? 0xFFF5BF7A : 0xFF3A4150);
                PageStyle.small(g, font, clue, x + 12, y + 3, ok ? 0xFFE6E9EF : 0xFF5C6370);
                PageStyle.small(g, font, "Niv. " + m.costs[i] + "  ·  " + (i + 1) + " lapis", x + 12, y + 10, ok ? 0xFF8CD96B : 0xFFB05050);
            }
        }
    }

    // --- clics / défilement -----------------------------------------------------
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Mouse positions are converted to reference units so the hit tests match the drawing
        // coordinates.
        double rx = canvas.toRefX(mx), ry = canvas.toRefY(my);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (kind == Kind.STONECUTTER) {
            int i = stonecutterIndexAt(rx, ry);
            // The selection is applied locally with clickMenuButton first; only if it accepts the
            // index does the sound play and the button id go to the server.
            if (i >= 0 && menu.clickMenuButton(mc.player, i)) {
                mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(net.minecraft.sounds.SoundEvents.UI_STONECUTTER_SELECT_RECIPE, 1.0f));
                mc.gameMode.handleInventoryButtonClick(menu.containerId, i);
                return true;
            }
        }
        if (kind == Kind.ENCHANTING) {
            for (int i = 0; i < 3; i++)
                if (rx >= enX() && rx < enX() + enW() && ry >= enY(i) && ry < enY(i) + 18
                        && enchantUsable(i) && menu.clickMenuButton(mc.player, i)) {
                    mc.gameMode.handleInventoryButtonClick(menu.containerId, i);
                    return true;
                }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (kind == Kind.STONECUTTER) {
            double rx = canvas.toRefX(mx), ry = canvas.toRefY(my);
            // The hit area pads the grid by 4 units and reaches right past the scroll bar, which
            // sits at SC_COLS * 19 + 2 to + 5.
            if (rx >= scX() - 4 && rx < scX() + SC_COLS * 19 + 6 && ry >= scY() - 4 && ry < scY() + SC_ROWS * 19 + 4) {
                // A positive sy (wheel up) lowers scroll, moving toward earlier recipes.
                scroll -= (int) Math.signum(sy);
                return true;
            }
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Except for key 256 (GLFW escape), every key goes to the name box, and any key it can
        // consume is swallowed, so typing does not fall through to the container's key handling.
        if (name != null && key != 256 && (name.keyPressed(key, scan, mods) || name.canConsumeInput()))
            return true;
        return super.keyPressed(key, scan, mods);
    }

    // --- infobulles ---------------------------------------------------------------
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The tooltip is drawn after super.render so it sits on top. Hit testing uses reference
        // units, but the tooltip is placed at realMx/realMy.
        super.render(g, mx, my, pt);
        int rx = (int) canvas.toRefX(mx), ry = (int) canvas.toRefY(my);
        // No recipe tooltip is shown while an item is carried on the cursor.
        if (kind == Kind.STONECUTTER && menu.getCarried().isEmpty()) {
            int i = stonecutterIndexAt(rx, ry);
            if (i >= 0) g.renderTooltip(font, ((StonecutterMenu) menu).getRecipes().get(i).value()
                    .getResultItem(Minecraft.getInstance().level.registryAccess()), realMx, realMy);
        }
    }
}
