/*
 * Client-side creative-style item catalogue. onOpen rebuilds the creative tab contents and groups
 * them into categories. renderCenter and renderCategories draw the search bar, item grid and
 * sidebar each frame, and store those rectangles in fields. mouseClicked, mouseScrolled, charTyped
 * and keyPressed hit-test against the stored rectangles, so they only line up with the screen once
 * a frame has been rendered. Clicks change the cursor stack or inventory locally and tell the
 * server through packets or the game mode.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.network.CreativeCarryPacket;
import com.dornetor.mod.network.TrashCarriedPacket;
import com.dornetor.mod.util.Recherche;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Catalogue façon mode créatif : une grille d'objets avec une barre de recherche, et
 * une sidebar de catégories (« Tout », puis nos onglets, ceux des autres mods et enfin
 * ceux de vanilla). Les objets viennent de CreativeModeTabs.tryRebuildTabContents —
 * appelé à l'ouverture, indispensable pour ne pas être vide.
 *
 * Clic = 1 objet dans le curseur, Maj+clic = la pile, clic droit = une pile complète
 * dans la première case libre de l'inventaire.
 */
public final class CatalogTabRenderer {

    /**
     * Each grid cell is 18px drawn plus a 1px gap. One cell height is also the distance scrolled
     * per wheel notch.
     */
    private static final int CELL = 19;
    private static final int SEARCH_H = 14;
    private static final int CAT_ROW_H = 18;
    private static final int SCROLLBAR_W = 4;
    private static final String MODID = "foxdeathmod";

    /**
     * The namespace decides the sidebar order and the text colour. It is empty for the « Tout »
     * entry.
     */
    private record Category(String title, String namespace, List<ItemStack> items, ItemStack icon) {}

    private List<Category> categories = List.of();
    /**
     * Index into categories. It is kept across onOpen calls and only reset to 0 when the list
     * becomes shorter.
     */
    private int selected = 0;
    /**
     * A non-blank query overrides the selected category and filters from the « Tout » entry
     * instead.
     */
    private String searchQuery = "";
    private boolean searchFocused = false;
    private int scrollY = 0;
    private int catScrollY = 0;
    /**
     * Reset at the start of each renderCenter and set to the cell under the pointer, so it always
     * reflects the last frame.
     */
    private ItemStack hovered = ItemStack.EMPTY;

    /**
     * These layout rectangles are written by the render methods and read by the input handlers.
     * They stay zero until the first render.
     */
    private int searchX, searchY, searchW;
    private int gridX, gridY, gridW, gridH, gridCols;
    private int catX, catY, catW, catH;

    /** Reconstruit les objets visibles et recale l'état. À l'ouverture de l'onglet. */
    public void onOpen() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        // Without this rebuild, getDisplayItems returns nothing. The feature flags, operator
        // permission and registry access decide which items each tab lists.
        CreativeModeTabs.tryRebuildTabContents(p.connection.enabledFeatures(), p.canUseGameMasterBlocks(), mc.level.registryAccess());
        // Nos onglets en premier, puis ceux des autres mods, vanilla en dernier.
        List<Category> ours = new ArrayList<>();
        List<Category> others = new ArrayList<>();
        List<Category> vanilla = new ArrayList<>();
        for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
            // Only regular category tabs are kept, not the hotbar, inventory or search tabs.
            if (tab.getType() != CreativeModeTab.Type.CATEGORY) continue; // on saute hotbar/inventaire/recherche
            ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            if (key == null) continue;
            // Copied so the category list does not share the tab's own list.
            List<ItemStack> items = new ArrayList<>(tab.getDisplayItems());
            // Empty tabs are dropped so the sidebar never shows a category with nothing in it.
            if (items.isEmpty()) continue;
            Category c = new Category(tab.getDisplayName().getString(), key.getNamespace(), items, tab.getIconItem());
            if (key.getNamespace().equals(MODID)) ours.add(c);     // notre mod
            else if (key.getNamespace().equals("minecraft")) vanilla.add(c); // vanilla en dernier
            else others.add(c);                                     // autres mods : milieu
        }
        // Entrée spéciale : TOUT (tous les objets). Elle sert aussi de source à la recherche.
        List<Category> all = new ArrayList<>();
        // The search tab's items feed the « Tout » entry, which is always at index 0. filtered
        // relies on that position.
        var everything = new java.util.ArrayList<ItemStack>();
        for (ItemStack s : CreativeModeTabs.searchTab().getDisplayItems())
            everything.add(s); // l'onglet de recherche contient tous les objets
        all.add(new Category("Tout", "", everything, new ItemStack(Items.COMPASS)));
        all.addAll(ours); all.addAll(others); all.addAll(vanilla);
        categories = all;
        // Keeps the previous selection across reopenings unless the category count has shrunk
        // below it.
        if (selected >= categories.size()) selected = 0;
        scrollY = 0;
    }

    /** Objets affichés : ceux de la catégorie sélectionnée, ou tous si une recherche. */
    private List<ItemStack> filtered() {
        if (categories.isEmpty()) return List.of();
        // A blank query means no filtering. Otherwise both the query and item names go through
        // Recherche before matching.
        String q = searchQuery.isBlank() ? null : Recherche.norm(searchQuery);
        // Une recherche cherche dans TOUT : on vise donc l'entrée « Tout », seule à tout
        // contenir — nos onglets ne contiennent qu'une partie des objets.
        List<ItemStack> src = q != null ? categories.get(0).items : categories.get(selected).items;
        if (q == null) return src;
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : src) {
            // An item matches on its display name through Recherche.has, or when its registry path
            // contains the normalized query. For example, the path "diamond_sword" matches the
            // query "sword".
            if (Recherche.has(s.getHoverName().getString(), q)
                    || BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().contains(q)) out.add(s);
        }
        return out;
    }

    private int maxScroll(int count) {
        // Ceiling division gives the number of rows. With 50 items and 9 columns that is 6 rows,
        // or 114px; with gridH 100 the maximum scroll is 14. The max(1) avoids dividing by zero
        // before the first render.
        int rows = (count + gridCols - 1) / Math.max(1, gridCols);
        return Math.max(0, rows * CELL - gridH);
    }

    /** L'objet survolé lors du dernier rendu, ou vide. */
    public ItemStack hoveredStack() { return hovered; }

    /** Vrai quand la barre de recherche a le focus. */
    public boolean isTyping() { return searchFocused; }

    public void renderCenter(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h, UICanvas canvas) {
        PageStyle.titleCentered(g, font, "CATALOGUE", x + w / 2, y + 5, 1.1f, 0xFFFFD98A, true);
        CustomButton.separator(g, x + 4, y + 20, w - 8);

        // Recomputed every frame, so the count, the grid and the scroll clamp always follow the
        // current query.
        List<ItemStack> items = filtered();
        PageStyle.smallCentered(g, font,
                items.size() + " objets  ·  clic = 1 · Maj+clic = pile · clic droit = pile en inventaire",
                x + w / 2, y + 26, 0xFFA0A8B8);

        // barre de recherche, au-dessus de la grille
        searchX = x + 8;
        searchY = y + 38;
        searchW = w - 16;
        CustomButton.slot(g, searchX, searchY, searchW, SEARCH_H, searchFocused);
        int tx = searchX + 5, ty = searchY + 3;
        if (searchQuery.isEmpty() && !searchFocused) {
            g.drawString(font, "Rechercher un objet…", tx, ty, 0xFF5C6370, false);
        } else {
            g.drawString(font, searchQuery, tx, ty, 0xFFE6E9EF, false);
            // The caret toggles every 500ms and is drawn during even half-seconds.
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                int caretX = tx + font.width(searchQuery) + 1;
                g.fill(caretX, searchY + 3, caretX + 1, searchY + SEARCH_H - 3, 0xFFE6E9EF);
            }
        }

        // grille : autant de colonnes que la largeur le permet, centrée, réglette à droite
        gridX = x + 8;
        gridY = searchY + SEARCH_H + 6;
        gridW = w - 16 - SCROLLBAR_W - 2;
        gridH = y + h - 6 - gridY;
        // As many whole cells as fit, at least one. For example, w=200 gives gridW=178, which fits
        // 9 columns (171px). gridX then shifts right by 3 to centre them.
        gridCols = Math.max(1, gridW / CELL);
        int usedW = gridCols * CELL;
        gridX += (gridW - usedW) / 2;

        // Clamped here because the item count or panel size may have changed since the last
        // scroll.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll(items.size())));
        hovered = ItemStack.EMPTY;
        canvas.scissor(g, gridX, gridY, gridX + usedW, gridY + gridH);
        for (int i = 0; i < items.size(); i++) {
            int cx = gridX + (i % gridCols) * CELL;
            int cy = gridY + (i / gridCols) * CELL - scrollY;
            // Rows fully outside the grid band are skipped. Rows that are partly visible are drawn
            // and trimmed by the scissor.
            if (cy + CELL < gridY || cy > gridY + gridH) continue;
            // Hover excludes the 1px gap. It also requires the pointer to be inside the visible
            // band, so a clipped cell peeking past the edge is never hovered.
            boolean hov = mx >= cx && mx < cx + CELL - 1 && my >= cy && my < cy + CELL - 1
                    && my >= gridY && my < gridY + gridH;
            // 18px de dessin, 1px entre deux cases
            CustomButton.slot(g, cx, cy, CELL - 1, CELL - 1, hov);
            ItemStack s = items.get(i);
            g.renderItem(s, cx + 1, cy + 1);
            g.renderItemDecorations(font, s, cx + 1, cy + 1);
            if (hov) hovered = s;
        }
        g.disableScissor();
        int max = maxScroll(items.size());
        int barX = gridX + usedW + 2;
        g.fill(barX, gridY, barX + SCROLLBAR_W, gridY + gridH, 0x40000000);
        if (max > 0) {
            // The thumb length is proportional to the visible fraction, with a 10px minimum. With
            // gridH 100 and max 14, it is 100·100/114 = 87px, and its top moves across the
            // remaining 13px as scrollY goes from 0 to 14.
            int thumbH = Math.max(10, gridH * gridH / (gridH + max));
            int thumbY = gridY + (gridH - thumbH) * scrollY / max;
            g.fill(barX, thumbY, barX + SCROLLBAR_W, thumbY + thumbH, 0xFFF5BF7A);
        }
        if (items.isEmpty()) PageStyle.smallCentered(g, font, "Aucun objet", x + w / 2, gridY + 20, 0xFF5C6370);
    }

    public void renderCategories(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h, UICanvas canvas) {
        PageStyle.diamond(g, x + 8, y + 4, 2, 0xFFF5BF7A);
        g.drawString(font, "CATÉGORIES", x + 14, y, 0xFFF5BF7A, false);
        g.fill(x + 6, y + 11, x + w - 6, y + 12, 0x40F5BF7A);

        catX = x + 6;
        catY = y + 15;
        catW = w - 16;
        // The sidebar is always at least one row tall, even when it has little room.
        catH = Math.max(CAT_ROW_H, h - 15);
        // Content height minus visible height. This is zero when all categories fit, which also
        // hides the scrollbar.
        int max = Math.max(0, categories.size() * CAT_ROW_H - catH);
        catScrollY = Math.max(0, Math.min(catScrollY, max));
        canvas.scissor(g, catX, catY, catX + catW, catY + catH);
        String lastNs = null;
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            int ry = catY + i * CAT_ROW_H - catScrollY;
            if (ry + CAT_ROW_H < catY || ry > catY + catH) { lastNs = c.namespace; continue; }
            // No row is highlighted while a search is active, because the grid then shows results
            // from « Tout », not from the selected category.
            boolean sel = i == selected && searchQuery.isBlank();
            boolean hov = mx >= catX && mx < catX + catW && my >= ry && my < ry + CAT_ROW_H
                    && my >= catY && my < catY + catH;
            if (sel) g.fill(catX, ry, catX + catW, ry + CAT_ROW_H - 1, 0x40F5BF7A);
            else if (hov) g.fill(catX, ry, catX + catW, ry + CAT_ROW_H - 1, 0x18FFFFFF);
            // nos catégories en clair, les autres en gris
            int col = sel ? 0xFFFFD98A : (c.namespace.equals(MODID) ? 0xFFE6E9EF : 0xFFA0A8B8);
            if (!c.icon.isEmpty()) g.renderItem(c.icon, catX + 3, ry + 1);
            String title = c.title;
            while (font.width(title) > catW - 24 && title.length() > 3) title = title.substring(0, title.length() - 2) + "…";
            g.drawString(font, title, catX + 22, ry + 5, col, false);
            lastNs = c.namespace;
        }
        g.disableScissor();
        if (max > 0) {
            // réglette, seulement quand la liste déborde
            int barX = catX + catW + 2;
            // The same proportional thumb as the grid scrollbar, with an 8px minimum and a 2px
            // width.
            int thumbH = Math.max(8, catH * catH / (catH + max));
            int thumbY = catY + (catH - thumbH) * catScrollY / max;
            g.fill(barX, catY, barX + 2, catY + catH, 0x40000000);
            g.fill(barX, thumbY, barX + 2, thumbY + thumbH, 0xFFF5BF7A);
        }
    }

    /** L'objet sous le curseur, ou null si hors de la grille. */
    private ItemStack itemAt(int mx, int my) {
        // Uses the same bounds as the grid hit-test. The row adds scrollY to map the screen
        // position into content. For example, 10px below gridY with scrollY 30 gives row 2.
        if (mx < gridX || mx >= gridX + gridCols * CELL || my < gridY || my >= gridY + gridH) return null;
        int col = (mx - gridX) / CELL;
        int row = (my - gridY + scrollY) / CELL;
        int idx = row * gridCols + col;
        List<ItemStack> items = filtered();
        return (idx >= 0 && idx < items.size()) ? items.get(idx) : null;
    }

    /**
     * Clic gauche sur un objet = 1 exemplaire dans le curseur (Maj = la pile) ; clic
     * droit = la pile complète dans la première case libre de l'inventaire. Avec un
     * objet en main : clic gauche sur le même objet = une pièce de plus, sinon l'objet
     * tenu est jeté.
     */
    public boolean mouseClicked(int mx, int my, int button, InventoryMenu menu) {
        // clic sur la barre de recherche : on lui donne le focus
        boolean onSearch = mx >= searchX && mx < searchX + searchW && my >= searchY && my < searchY + SEARCH_H;
        // Any click outside the search bar removes its focus, including clicks that are not
        // handled afterwards.
        searchFocused = onSearch;
        if (onSearch) return true;
        // clic dans la sidebar : choisir la catégorie
        if (button == 0 && mx >= catX && mx < catX + catW && my >= catY && my < catY + catH) {
            // Converts the position to a row using the sidebar scroll. A click below the last
            // category is consumed but changes nothing.
            int idx = (my - catY + catScrollY) / CAT_ROW_H;
            if (idx >= 0 && idx < categories.size()) {
                selected = idx; searchQuery = ""; scrollY = 0;
                FoxSounds.play("ui.dialogue_choice");
            }
            return true;
        }
        // Returns false outside the grid so the caller can handle the click elsewhere.
        if (mx < gridX || mx >= gridX + gridCols * CELL || my < gridY || my >= gridY + gridH) return false;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || Minecraft.getInstance().gameMode == null) return true;
        ItemStack s = itemAt(mx, my);
        // objet en main : même objet + clic gauche = une pièce de plus (jusqu'au max de
        // pile), sinon on jette ce qui est tenu.
        if (!menu.getCarried().isEmpty()) {
            ItemStack held = menu.getCarried();
            // Only a left click on an identical item, while below the stack limit, adds one. A
            // right click, a different item, a full stack or an empty cell all trash what is held.
            if (button == 0 && s != null && ItemStack.isSameItemSameComponents(held, s)
                    && held.getCount() < held.getMaxStackSize()) {
                ItemStack more = held.copyWithCount(held.getCount() + 1);
                menu.setCarried(more);
                // The cursor is set locally, and a copy is sent so the server holds the same
                // stack.
                PacketDistributor.sendToServer(new CreativeCarryPacket(more.copy()));
                FoxSounds.play("ui.dialogue_choice");
                return true;
            }
            trashCarried(menu);
            return true;
        }
        // rien sous le curseur : rien à donner
        if (s == null) return true;
        // Copied so the catalogue's own stacks are never changed by the count set below.
        ItemStack give = s.copy();
        if (button == 0) {
            // clic gauche : 1 objet dans le curseur, Maj = la pile complète
            give.setCount(Screen.hasShiftDown() ? give.getMaxStackSize() : 1);
            // The cursor and the packet each get their own instance of the stack.
            menu.setCarried(give.copy());
            PacketDistributor.sendToServer(new CreativeCarryPacket(give));
            FoxSounds.play("ui.dialogue_choice");
            return true;
        }
        // clic droit : la pile complète vers la première case LIBRE (ni fusion ni échange).
        give.setCount(give.getMaxStackSize());
        // Only completely empty slots count, so an existing stack is never merged with or
        // replaced.
        int slot = freeSlot(p);
        if (slot < 0) { p.displayClientMessage(Component.literal("Inventaire plein"), true); return true; }
        p.getInventory().setItem(slot, give);
        // la hotbar (0-8) correspond aux cases 36-44 du menu d'inventaire
        Minecraft.getInstance().gameMode.handleCreativeModeItemAdd(give, slot < 9 ? 36 + slot : slot);
        FoxSounds.play("ui.dialogue_choice");
        return true;
    }

    /** Vide le curseur et prévient le serveur que l'objet tenu est jeté. */
    public static void trashCarried(AbstractContainerMenu menu) {
        // Without this check, a trash packet and sound would be sent even when nothing is held.
        if (menu.getCarried().isEmpty()) return;
        menu.setCarried(ItemStack.EMPTY);
        PacketDistributor.sendToServer(new TrashCarriedPacket());
        FoxSounds.play("ui.menu_close");
    }

    /** Première case libre : hotbar (0-8) puis inventaire (9-35). */
    private static int freeSlot(LocalPlayer p) {
        // Hotbar slots are tried before the main inventory. -1 means every slot 0-35 is occupied.
        for (int i = 0; i < 9; i++) if (p.getInventory().getItem(i).isEmpty()) return i;
        for (int i = 9; i < 36; i++) if (p.getInventory().getItem(i).isEmpty()) return i;
        return -1;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // The scroll area includes the scrollbar strip to the right of the grid.
        if (mx >= gridX && mx < gridX + gridCols * CELL + SCROLLBAR_W + 2
                && my >= gridY && my < gridY + gridH) {
            // One wheel notch scrolls one row. A delta of 1 moves the view up 19px before the
            // clamp.
            scrollY -= (int) (delta * CELL);
            scrollY = Math.max(0, Math.min(scrollY, maxScroll(filtered().size())));
            return true;
        }
        // sidebar catégories
        if (mx >= catX && mx < catX + catW + SCROLLBAR_W && my >= catY && my < catY + catH) {
            // Not clamped here. renderCategories clamps catScrollY on the next frame.
            catScrollY -= (int) (delta * CAT_ROW_H);
            return true;
        }
        return false;
    }

    public boolean charTyped(char c) {
        if (!searchFocused) return false;
        // At most 32 characters, and control characters are ignored. Each change resets the grid
        // scroll because the results change.
        if (searchQuery.length() < 32 && !Character.isISOControl(c)) { searchQuery += c; scrollY = 0; }
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (!searchFocused) return false;
        if (keyCode == InputConstants.KEY_BACKSPACE) {
            if (!searchQuery.isEmpty()) { searchQuery = searchQuery.substring(0, searchQuery.length() - 1); scrollY = 0; }
            return true;
        }
        // Enter and Escape only drop the focus. Every key returns true while focused, so the
        // caller treats it as consumed.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_ESCAPE) { searchFocused = false; return true; }
        return true;
    }
}
