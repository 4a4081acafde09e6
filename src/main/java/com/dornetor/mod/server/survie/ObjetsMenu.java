/*
 * Builds a paged, click-only 9×6 chest screen for the /objets command that hands out items, armour
 * sets, weapons, class books and mastery tiers. Each Page supplies a list of Entry icons with
 * optional actions. open and reload pull that list into the entries field, and render copies the
 * current 45-entry window into the box container together with the navigation row. clicked maps a
 * slot back to an entry index or a navigation button. Pages opened from an entry are pushed onto
 * history so Back can pop them, and the weapon rarity is shared menu state that the weapons page
 * reads each time it is rebuilt.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.GearCommands;
import com.dornetor.mod.gear.GearRules;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.gear.Mastery;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.gear.WeaponGear;
import com.dornetor.mod.gear.WeaponTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Menu «/objets» : catalogue d'objets en pages navigables (retour + page
 * d'accueil). Chaque page = grille de 45 cases + ligne de navigation.
 *
 * <p>Raccourcis : clic gauche = 1, clic droit = une pile, Maj+clic = une pile.</p>
 */
public final class ObjetsMenu extends ChestMenu {

    /**
     * The grid holds slots 0–44 of the 54-slot container; slots 45–53 form the navigation row, and
     * BACK reuses index 45 as its first slot.
     */
    private static final int GRID = 45;
    private static final int SIZE = 54;
    private static final int BACK = 45;
    private static final int HOME = 46;
    private static final int PREV = 48;
    private static final int INFO = 49;
    private static final int NEXT = 50;
    private static final int RARITY = 52;
    private static final int CLOSE = 53;

    private final ServerPlayer player;
    private final SimpleContainer box;

    /**
     * A null action marks an entry as display-only: clicked skips it, so EMPTY and error icons do
     * nothing.
     */
    private record Entry(ItemStack icon, BiConsumer<ServerPlayer, Boolean> action) {
        static final Entry EMPTY = new Entry(ItemStack.EMPTY, null);
    }

    /** Une page du menu. Les pages {@code live} se re-remplissent après chaque
     *  clic sur une case ; les autres restent en place. */
    private record Page(Component title, Supplier<List<Entry>> entries,
                        boolean rarityPicker, boolean live) {
        /**
         * These constructors fill in defaults: a literal title, and no rarity picker and no live
         * refresh unless given.
         */
        Page(String title, Supplier<List<Entry>> entries, boolean rarityPicker, boolean live) {
            this(Component.literal(title), entries, rarityPicker, live);
        }
        Page(String title, Supplier<List<Entry>> entries) {
            this(Component.literal(title), entries, false, false);
        }
        Page(Component title, Supplier<List<Entry>> entries) {
            this(title, entries, false, false);
        }
    }

    /**
     * Holds the pages to return to. Only open(..., true) pushes, Back pops without pushing, and
     * Home clears it.
     */
    private final Deque<Page> history = new ArrayDeque<>();
    private Page page;
    private int pageIndex;
    /**
     * Snapshot taken from page.entries() by open or reload. Clicks index into this same list, so
     * the icons and the actions stay aligned until the next rebuild.
     */
    private List<Entry> entries = List.of();
    /** Rareté choisie sur la page « Armes » (de -1 à 4). */
    private int weaponRarity = 0;

    /**
     * Six rows match the 54-slot container. The first open renders the home page before the client
     * ever sees the menu.
     */
    private ObjetsMenu(int id, Inventory inv, SimpleContainer box, ServerPlayer player) {
        super(MenuType.GENERIC_9x6, id, inv, box, 6);
        this.player = player;
        this.box = box;
        open(home(), false);
    }

    public static void register(RegisterCommandsEvent e) {
        // Permission level 2 is required, and the command fails if the source is not a player.
        e.getDispatcher().register(Commands.literal("objets")
                .requires(s -> s.hasPermission(2))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    p.openMenu(new SimpleMenuProvider(
                            (id, inv, pl) -> new ObjetsMenu(id, inv, new SimpleContainer(SIZE), p),
                            Component.literal("Objets")));
                    return 1;
                }));
    }

    // ── Pages ──────────────────────────────────────────────────────────────

    private void open(Page next, boolean push) {
        // Pushing happens only when navigating deeper, so the current page becomes Back's target.
        // The first page has page == null and is never pushed.
        if (push && page != null) history.push(page);
        page = next;
        pageIndex = 0;
        // Every open runs the page supplier again, so contents are rebuilt from current state
        // rather than cached in the Page.
        entries = next.entries().get();
        render();
    }

    private void reload() {
        entries = page.entries().get();
        // Clamps the page in case the list shrank. For example, if pageIndex was 2 and the rebuild
        // leaves 50 entries, pages() is 2 and pageIndex becomes 1.
        pageIndex = Math.min(pageIndex, pages() - 1);
        render();
    }

    private int pages() {
        // Ceiling division with a floor of one page. 46 entries give (46+44)/45 = 2 pages, and an
        // empty list still yields 1 so that pages() - 1 is never negative.
        return Math.max(1, (entries.size() + GRID - 1) / GRID);
    }

    private void render() {
        // Grille.
        for (int i = 0; i < GRID; i++) {
            // Maps a grid slot to a flat entry index. On page index 1, slot 3 is entry 48; slots
            // past the end of the list are cleared.
            int k = pageIndex * GRID + i;
            box.setItem(i, k < entries.size() ? entries.get(k).icon().copy() : ItemStack.EMPTY);
        }
        // Fond de la ligne de navigation.
        ItemStack filler = icon(Items.GRAY_STAINED_GLASS_PANE, " ", 0x888888);
        // Every navigation slot is first filled with the pane; the buttons below then overwrite
        // only the slots that apply, so hidden buttons leave filler behind.
        for (int i = GRID; i < SIZE; i++) box.setItem(i, filler.copy());
        if (!history.isEmpty()) box.setItem(BACK, icon(Items.ARROW, "Retour", 0xFFFFFF));
        box.setItem(HOME, icon(Items.COMPASS, "Accueil", 0xFFFFFF));
        if (pageIndex > 0) box.setItem(PREV, icon(Items.SPECTRAL_ARROW, "Page précédente", 0xFFFFFF));
        if (pageIndex < pages() - 1)
            box.setItem(NEXT, icon(Items.SPECTRAL_ARROW, "Page suivante", 0xFFFFFF));
        // The title comes from the Page as a Component, which lets creative-tab pages keep their
        // translated names.
        box.setItem(INFO, icon(Items.PAPER, page.title(), 0xF0C060,
                "Page " + (pageIndex + 1) + " / " + pages(),
                "Clic gauche : 1 · clic droit : une pile"));
        if (page.rarityPicker()) {
            box.setItem(RARITY, icon(Items.NAME_TAG,
                    "Rareté : " + GearTable.rarityName(weaponRarity),
                    GearTable.rarityColor(weaponRarity),
                    "Clic gauche : suivante · clic droit : précédente"));
        }
        box.setItem(CLOSE, icon(Items.BARRIER, "Fermer", 0xFF6060));
        // Pushes the container changes to the client after a redraw.
        broadcastChanges();
    }

    // ── Interactions ───────────────────────────────────────────────────────

    @Override
    public void clicked(int slotId, int button, ClickType type, Player p) {
        // « Tout ramasser » et glisser-déposer : ignorés, l'écran est
        // re-synchronisé.
        if (type == ClickType.PICKUP_ALL || type == ClickType.QUICK_CRAFT) {
            // These multi-slot gestures are refused outright, and the full resync undoes any
            // prediction the client made.
            sendAllDataToRemote();
            return;
        }
        if (slotId < 0 || slotId >= SIZE) {
            // Negative ids (clicks outside the window) and ids of 54 or more (the player's own
            // inventory) keep the default ChestMenu behaviour.
            super.clicked(slotId, button, type, p);
            return;
        }
        // Only pickup and shift-click act, and only for a server player. Other click types fall
        // through to the resync and change nothing.
        if (p instanceof ServerPlayer sp && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE)) {
            // A right click (button 1) or a shift-click counts as a bulk request; the action
            // decides what bulk means.
            boolean bulk = button == 1 || type == ClickType.QUICK_MOVE;
            if (slotId < GRID) {
                int k = pageIndex * GRID + slotId;
                if (k < entries.size() && entries.get(k).action() != null) {
                    entries.get(k).action().accept(sp, bulk);
                    // A live page is rebuilt after the action so its icons reflect the new state,
                    // as with the mastery glint.
                    if (page.live()) reload();
                }
            } else {
                nav(sp, slotId, button);
            }
        }
        // Always resends the screen so any item the client shows on its cursor disappears and the
        // menu's contents stay authoritative.
        sendAllDataToRemote();
    }

    private void nav(ServerPlayer sp, int slot, int button) {
        switch (slot) {
            // Back re-opens the stored Page, which runs its supplier again and starts at its first
            // page.
            case BACK -> { if (!history.isEmpty()) open(history.pop(), false); }
            case HOME -> { history.clear(); open(home(), false); }
            case PREV -> { if (pageIndex > 0) { pageIndex--; render(); } }
            case NEXT -> { if (pageIndex < pages() - 1) { pageIndex++; render(); } }
            case RARITY -> {
                if (!page.rarityPicker()) break;
                // Cycles through -1..4 with wraparound. A left click on 4 goes to -1, and a right
                // click on -1 goes to 4.
                weaponRarity = button == 1
                        ? (weaponRarity <= -1 ? 4 : weaponRarity - 1)
                        : (weaponRarity >= 4 ? -1 : weaponRarity + 1);
                // reload rebuilds the weapons list with the new rarity while keeping the current
                // page number, clamped if needed.
                reload();
            }
            case CLOSE -> sp.closeContainer();
            default -> { }
        }
    }

    /** Pas de déplacement rapide : contenu purement cliquable. */
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Returning EMPTY means shift-click never moves stacks; grid shift-clicks are handled in
        // clicked as bulk gives instead.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player p) {
        // The menu is never closed automatically, whatever the player's position.
        return true;
    }

    // ── Pages ──────────────────────────────────────────────────────────────

    private Page home() {
        // Category shortcuts fill the first row. Slots after them up to index 8 are padded with
        // EMPTY so the creative tabs always start on the second row.
        return new Page("Accueil", () -> {
            List<Entry> out = new ArrayList<>();
            out.add(new Entry(icon(Items.IRON_CHESTPLATE, "Armures lootables", 0x4A90E2,
                    "Classe → tier × rareté, set complet"), (p, b) -> open(gearClasses(false), true)));
            out.add(new Entry(icon(Items.GOLDEN_CHESTPLATE, "Armures Zrikons (Crafted)", 0xFFA84A,
                    "Classe → tier × qualité, set complet"), (p, b) -> open(gearClasses(true), true)));
            out.add(new Entry(icon(Items.IRON_SWORD, "Armes", 0xE05050,
                    "Classe → ses armes, rareté au choix"), (p, b) -> open(weaponClasses(), true)));
            out.add(new Entry(icon(Items.BOOK, "Livres de classe", 0xB667E8,
                    "Équipé directement si la case Livre est vide"), (p, b) -> open(books(), true)));
            out.add(new Entry(icon(Items.EXPERIENCE_BOTTLE, "Maîtrise", 0x48BB78,
                    "Fixer la maîtrise de chaque classe"), (p, b) -> open(mastery(), true)));
            // Compléter la première ligne, puis les onglets créatifs en dessous.
            for (int i = out.size(); i < 9; i++) out.add(Entry.EMPTY);
            for (CreativeModeTab tab : tabs()) {
                // The tab icon is copied before renaming so the tab's own icon stack is left
                // unchanged.
                ItemStack ic = tab.getIconItem().copy();
                ic.set(DataComponents.CUSTOM_NAME,
                        tab.getDisplayName().copy().setStyle(style(0xFFFFFF)));
                ic.set(DataComponents.LORE, lore("Onglet créatif"));
                out.add(new Entry(ic, (p, b) -> open(tabPage(tab), true)));
            }
            return out;
        });
    }

    private static List<CreativeModeTab> tabs() {
        List<CreativeModeTab> out = new ArrayList<>();
        for (CreativeModeTab t : CreativeModeTabs.allTabs()) {
            // Only CATEGORY tabs are listed, which leaves out special tab types such as search or
            // inventory.
            if (t.getType() == CreativeModeTab.Type.CATEGORY) out.add(t);
        }
        // Onglets du mod d'abord, vanilla ensuite, autres mods au milieu.
        out.sort(Comparator.comparingInt(t -> {
            ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(t);
            // The ranks are 0 for this mod, 1 for other namespaces or unregistered tabs, and 2 for
            // minecraft. List.sort is stable, so each group keeps the allTabs order.
            return (key != null && key.getNamespace().equals("foxdeathmod")) ? 0
                    : (key != null && key.getNamespace().equals("minecraft")) ? 2 : 1;
        }));
        return out;
    }

    private Page tabPage(CreativeModeTab tab) {
        return new Page(tab.getDisplayName(), () -> {
            List<Entry> out = new ArrayList<>();
            try {
                // Contents are built on demand each time the page opens, using the menu owner's
                // enabled features and registry access.
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                        player.serverLevel().enabledFeatures(), true, player.registryAccess()));
                for (ItemStack s : tab.getDisplayItems()) {
                    // Each entry keeps its own single-item copy, and give derives the handed-out
                    // count from it.
                    ItemStack one = s.copyWithCount(1);
                    out.add(new Entry(one, (p, bulk) -> give(p, one, bulk)));
                }
            } catch (Throwable t) {
                // Onglet impossible à construire côté serveur : case d'erreur
                // plutôt qu'un menu qui ne s'ouvre pas.
                out.add(new Entry(icon(Items.BARRIER,
                        "Onglet illisible côté serveur", 0xFF6060), null));
            }
            return out;
        });
    }

    private Page gearClasses(boolean crafted) {
        return new Page(crafted ? "Armures Zrikons" : "Armures lootables", () -> {
            List<Entry> out = new ArrayList<>();
            for (String cls : (crafted ? GearTable.craftedClassIds() : GearTable.classIds())) {
                // Icône = pièce de poitrine du premier tier existant (tiers
                // sans armure ignorés).
                ItemStack ic = ItemStack.EMPTY;
                // Tries tiers 1 to 5 at rarity 0 and stops at the first non-empty chest piece; a
                // class with none falls back to a leather chestplate.
                for (int t = 1; t <= 5 && ic.isEmpty(); t++) {
                    ic = crafted ? Gear.makeCrafted(cls, t, 0, EquipmentSlot.CHEST)
                            : Gear.make(cls, t, 0, EquipmentSlot.CHEST);
                }
                if (ic.isEmpty()) ic = new ItemStack(Items.LEATHER_CHESTPLATE);
                ic.set(DataComponents.CUSTOM_NAME,
                        Component.literal(className(cls)).setStyle(style(classColor(cls))));
                out.add(new Entry(ic, (p, b) -> open(gearGrid(cls, crafted), true)));
            }
            return out;
        });
    }

    /** Grille 5×9 : en lignes les tiers, en colonnes les raretés (à partir de
     *  -1 pour les Zrikons). Clic = le set complet du tier et de la rareté. */
    private Page gearGrid(String cls, boolean crafted) {
        return new Page((crafted ? "Zrikon " : "Lootable ") + className(cls), () -> {
            List<Entry> out = new ArrayList<>();
            // Five tiers × nine columns fill the 45-slot grid exactly. Crafted columns map to
            // rarities -1..7 and loot columns to 0..8, and any rarity above 4 becomes an empty
            // cell.
            int first = crafted ? -1 : 0;
            for (int t = 1; t <= 5; t++) {
                for (int col = 0; col < 9; col++) {
                    int r = first + col;
                    ItemStack ic = r > 4 ? ItemStack.EMPTY
                            : crafted ? Gear.makeCrafted(cls, t, r, EquipmentSlot.CHEST)
                            : Gear.make(cls, t, r, EquipmentSlot.CHEST);
                    if (ic.isEmpty()) { out.add(Entry.EMPTY); continue; }
                    ic.set(DataComponents.LORE, lore(
                            "T" + t + " · " + GearTable.rarityName(r) + " — clic : les 4 pièces"));
                    // Copies the loop variable into an effectively final local so the lambda can
                    // capture it.
                    int tier = t;
                    out.add(new Entry(ic, (p, b) -> giveSet(p, cls, tier, r, crafted)));
                }
            }
            return out;
        });
    }

    private Page weaponClasses() {
        return new Page("Armes", () -> {
            List<Entry> out = new ArrayList<>();
            for (PlayerClass cls : PlayerClass.values()) {
                out.add(new Entry(icon(Items.IRON_SWORD, cls.name, classColor(cls.id)),
                        (p, b) -> open(weapons(cls), true)));
            }
            return out;
        });
    }

    /** Armes d'une classe, triées par tier ; rareté choisie via la case
     *  Rareté (retombe sur la rareté de base si la variante n'existe pas). */
    private Page weapons(PlayerClass cls) {
        return new Page("Armes " + cls.name, () -> {
            List<WeaponTable.Weapon> list = new ArrayList<>();
            for (WeaponTable.Weapon w : WeaponTable.all()) {
                // A weapon is kept only if it lists the class and WeaponTable.fits accepts the
                // pair.
                if (w.classes().contains(cls.id) && WeaponTable.fits(cls.id, w)) list.add(w);
            }
            // Sorted by tier, then by the crafted flag with false first, then by name.
            list.sort(Comparator.comparingInt(WeaponTable.Weapon::tier)
                    .thenComparing(WeaponTable.Weapon::crafted)
                    .thenComparing(WeaponTable.Weapon::name));
            List<Entry> out = new ArrayList<>();
            for (WeaponTable.Weapon w : list) {
                // Falls back to the weapon's base rarity when it has no variant at the selected
                // rarity, so every weapon still shows.
                int r = w.variant(weaponRarity) != null ? weaponRarity : w.baseRarity();
                ItemStack ic = WeaponGear.make(w.id(), r);
                if (ic.isEmpty()) continue;
                // The stack is rebuilt on each click and bulk is ignored, so weapons are always
                // given one at a time.
                out.add(new Entry(ic, (p, b) -> give(p, WeaponGear.make(w.id(), r), false)));
            }
            return out;
        }, true, false);
    }

    private Page books() {
        return new Page("Livres de classe", () -> {
            List<Entry> out = new ArrayList<>();
            for (PlayerClass cls : PlayerClass.values()) {
                ItemStack ic = cls.makeBook();
                if (ic.isEmpty()) continue;
                ic.set(DataComponents.CUSTOM_NAME, Component.literal("Livre : " + cls.name).setStyle(style(classColor(cls.id))));
                out.add(new Entry(ic, (p, b) -> {
                    // GearCommands.giveBook's boolean picks the message: equipped, or placed in
                    // the bag.
                    boolean equipped = GearCommands.giveBook(p, cls.makeBook());
                    p.displayClientMessage(Component.literal(equipped
                            ? "Livre équipé : " + cls.name
                            : "Livre " + cls.name + " dans le sac").withStyle(ChatFormatting.GREEN), true);
                }));
            }
            return out;
        });
    }

    private Page mastery() {
        return new Page("Maîtrise", () -> {
            List<Entry> out = new ArrayList<>();
            PlayerClass[] all = PlayerClass.values();
            for (int t = 1; t <= 5; t++) {
                for (int col = 0; col < 9; col++) {
                    // Columns follow PlayerClass.values() order. Columns with no class get EMPTY
                    // so each row stays aligned with its tier.
                    if (col >= all.length) { out.add(Entry.EMPTY); continue; }
                    PlayerClass cls = all[col];
                    int tier = t;
                    ItemStack ic = icon(Items.EXPERIENCE_BOTTLE,
                            cls.name + " · maîtrise T" + t, classColor(cls.id));
                    // The glint marks the tier currently stored for the menu owner. Because the
                    // page is live, it moves after a click.
                    if (Mastery.tier(player, cls) == t) {
                        ic.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                    }
                    out.add(new Entry(ic, (p, b) -> {
                        Mastery.setTier(p, cls, tier);
                        p.displayClientMessage(Component.literal(
                                "Maîtrise " + cls.name + " : T" + tier)
                                .withStyle(ChatFormatting.GREEN), true);
                    }));
                }
            }
            return out;
        }, false, true);
    }

    // ── Dons ───────────────────────────────────────────────────────────────

    private static void give(ServerPlayer p, ItemStack stack, boolean bulk) {
        // Bulk gives a full stack at the item's maximum size, for example 64 or 16 depending on
        // the item; otherwise it gives one.
        ItemStack out = stack.copyWithCount(bulk ? stack.getMaxStackSize() : 1);
        // Name and count are read before the stack is handed to GearRules.giveBack, so the message
        // reflects what was requested.
        String name = out.getHoverName().getString();
        int n = out.getCount();
        GearRules.giveBack(p, out);
        p.displayClientMessage(Component.literal("+" + n + " " + name)
                .withStyle(ChatFormatting.GREEN), true);
    }

    private static void giveSet(ServerPlayer p, String cls, int tier, int r, boolean crafted) {
        int n = 0;
        for (EquipmentSlot slot : GearTable.SLOTS) {
            ItemStack s = crafted ? Gear.makeCrafted(cls, tier, r, slot)
                    : Gear.make(cls, tier, r, slot);
            // Slots with no piece for that tier and rarity are skipped, so n can be below the slot
            // count.
            if (!s.isEmpty()) { GearRules.giveBack(p, s); n++; }
        }
        p.displayClientMessage(Component.literal("+" + n + " pièce(s) "
                + className(cls) + " T" + tier + " " + GearTable.rarityName(r))
                .withStyle(ChatFormatting.GREEN), true);
    }

    // ── Helpers d'affichage ────────────────────────────────────────────────

    private static String className(String cls) {
        // Looks up the gear table first, then the player classes, and finally shows the raw id.
        GearTable.ClassInfo info = GearTable.classInfo(cls);
        if (info != null) return info.name();
        PlayerClass pc = PlayerClass.byId(cls);
        return pc != null ? pc.name : cls;
    }

    private static int classColor(String cls) {
        GearTable.ClassInfo info = GearTable.classInfo(cls);
        return info != null ? info.color() : 0xFFFFFF;
    }

    private static Style style(int color) {
        // Turns off italics, which Minecraft otherwise applies to custom item names and lore.
        return Style.EMPTY.withItalic(false).withColor(color);
    }

    private static ItemLore lore(String... lines) {
        List<Component> out = new ArrayList<>();
        for (String l : lines) out.add(Component.literal(l).setStyle(style(0xA0A0A0)));
        return new ItemLore(out);
    }

    private static ItemStack icon(ItemLike item, String name, int color, String... lore) {
        return icon(item, Component.literal(name), color, lore);
    }

    private static ItemStack icon(ItemLike item, Component name, int color, String... loreLines) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, name.copy().setStyle(style(color)));
        // Lore is set only when lines are given, so name-only icons have no lore component.
        if (loreLines.length > 0) s.set(DataComponents.LORE, lore(loreLines));
        return s;
    }
}
