/*
 * Defines the eight playable classes and ties each one to a spell book, identified by a namespace
 * and a pool. The active class is never stored. Instead, active reads the book in slot 116 of the
 * player's FoxInventoryMenu, and fromBook matches that book against each constant's namespace
 * prefix and spell_book/<pool> suffix. makeBook builds the matching book through Spell Engine and
 * names it with the same translation key that fromBook falls back on. A book made here is
 * therefore recognised even without the item_model component. canWear decides set compatibility
 * from GearTable data.
 */
package com.dornetor.mod.gear;

import com.dornetor.mod.inventory.FoxInventoryMenu;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public enum PlayerClass {
    PALADIN("paladin", "Paladin", "paladins", "paladin"),
    CLERC("clerc", "Prêtre", "paladins", "priest"),
    VOLEUR("voleur", "Voleur", "rogues", "rogue"),
    GUERRIER("guerrier", "Guerrier", "rogues", "warrior"),
    ARCHER("archer", "Archer", "archers", "archer"),
    MAGE_FEU("mage_feu", "Mage de feu", "wizards", "fire"),
    MAGE_GIVRE("mage_givre", "Mage de givre", "wizards", "frost"),
    MAGE_ARCANES("mage_arcanes", "Mage des arcanes", "wizards", "arcane");

    public final String id;
    public final String name;
    /** Namespace et pool (spell_book/<pool>) du livre de sorts de cette classe. */
    public final String bookNamespace;
    public final String bookPool;

    PlayerClass(String id, String name, String bookNamespace, String bookPool) {
        this.id = id;
        this.name = name;
        this.bookNamespace = bookNamespace;
        this.bookPool = bookPool;
    }

    /**
     * Searches the constants in order; an unknown or null id returns null.
     */
    public static PlayerClass byId(String id) {
        for (PlayerClass c : values()) if (c.id.equals(id)) return c;
        return null;
    }

    /**
     * Classe représentée par un livre de sorts : lue depuis le composant
     * spell_engine:item_model, sinon depuis la clé de traduction du nom, puis
     * comparée au namespace (préfixe) et au pool (suffixe) de chaque classe.
     */
    public static PlayerClass fromBook(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        String model = null;
        // If the registry yields no type for this id, only the translated-name fallback below is
        // used.
        net.minecraft.core.component.DataComponentType<?> type =
                BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse("spell_engine:item_model"));
        if (type != null && stack.get(type) instanceof ResourceLocation rl) model = rl.toString();
        if (model == null) {
            net.minecraft.network.chat.Component name = stack.get(net.minecraft.core.component.DataComponents.ITEM_NAME);
            // The fallback strips the item. prefix from the key, so item.wizards.spell_book/fire
            // becomes wizards.spell_book/fire, which still starts with the namespace and ends with
            // the pool path.
            if (name != null && name.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc)
                model = tc.getKey().replace("item.", "");
        }
        if (model == null) return null;
        // Several classes share a namespace (the three mages, and paladin with priest), so the
        // pool suffix is what separates them; the first match in declaration order wins.
        for (PlayerClass c : values())
            if (model.startsWith(c.bookNamespace) && model.endsWith("spell_book/" + c.bookPool))
                return c;
        return null;
    }

    public static ItemStack book(Player player) {
        // Slot 116 is read only when the inventory menu is a FoxInventoryMenu with more than 116
        // slots; any other menu yields ItemStack.EMPTY, which fromBook turns into null.
        return player.inventoryMenu instanceof FoxInventoryMenu m && m.slots.size() > 116
                ? m.getSlot(116).getItem() : ItemStack.EMPTY;
    }

    /** La classe définie par le livre de sorts tenu, null tant qu'il n'y en a pas. */
    public static PlayerClass active(Player player) {
        return fromBook(book(player));
    }

    /** Une classe porte un set si la première pièce trouvée le déclare compatible, sinon seulement le sien. */
    public boolean canWear(String setClass) {
        // Scans r from 0 to 4 and tiers 1 to 5 for the first chest piece of the set, stopping as
        // soon as one is found; if the set has no piece at all, only the class whose id equals
        // setClass can wear it.
        GearTable.Piece any = null;
        for (int r = 0; r < 5 && any == null; r++)
            for (int t = 1; t <= 5 && any == null; t++)
                any = GearTable.piece(setClass, t, r, net.minecraft.world.entity.EquipmentSlot.CHEST);
        return any != null ? any.compat().contains(id) : setClass.equals(id);
    }

    /**
     * Livre de sorts de la classe, rempli par Spell Engine depuis le tag du pool
     * de la classe ; vide si Spell Engine est absent.
     */
    public ItemStack makeBook() {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("spell_engine:spell_book")));
        // A missing spell_engine:spell_book id resolves to air, which is how an absent Spell
        // Engine is detected.
        if (stack.is(net.minecraft.world.item.Items.AIR)) return ItemStack.EMPTY;
        try {
            // The book is filled by reflection, so this runs without Spell Engine on the
            // classpath; any reflective failure returns an empty stack instead of a half-made
            // book.
            Class<?> cls = Class.forName("net.spell_engine.item.UniversalSpellBookItem");
            net.minecraft.tags.TagKey<?> tag = net.minecraft.tags.TagKey.create(
                    net.minecraft.resources.ResourceKey.createRegistryKey(ResourceLocation.parse("spell_engine:spell")),
                    ResourceLocation.fromNamespaceAndPath(bookNamespace, "spell_book/" + bookPool));
            cls.getMethod("applyFromTag", ItemStack.class, net.minecraft.tags.TagKey.class).invoke(null, stack, tag);
        } catch (ReflectiveOperationException e) { return ItemStack.EMPTY; }
        // The item.<namespace>.spell_book/<pool> key set here is exactly what fromBook reads back
        // when the model component is absent.
        stack.set(net.minecraft.core.component.DataComponents.ITEM_NAME,
                net.minecraft.network.chat.Component.translatable("item." + bookNamespace + ".spell_book/" + bookPool));
        return stack;
    }
}
