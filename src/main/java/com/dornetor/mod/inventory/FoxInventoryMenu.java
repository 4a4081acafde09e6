/*
 * Builds the player's inventory menu on top of the vanilla 46 slots. The constructor swaps the
 * hotbar-8 slot for a weapon-only slot and the offhand slot for an unrestricted one. It then
 * appends equipment, extended inventory, cosmetic, bag, bag-content and book slots in the fixed
 * order that the index constants describe. On the server each appended block is backed by a
 * container built from the ServerPlayer; on the client it is backed by a SimpleContainer of equal
 * size, so both sides agree on slot counts and indices. quickMoveStack routes shift-clicks between
 * these ranges, with priority targets for armor, offhand and the book.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.item.BagItem;
import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu inventaire : slots arme / offhand remplaces, plus les slots etendus du mod. */
public class FoxInventoryMenu extends InventoryMenu {
    /** 3 slots d'equipement. */
    public static final int EQUIP_COUNT = 3;
    /**
     * Vanilla uses 0 (craft result), 1–4 (craft grid), 5–8 (armor), 9–35 (main), 36–44 (hotbar)
     * and 45 (offhand), so added slots start at 46. Each block starts at the previous END:
     * equipment 46–48, extended 49–61, cosmetics 62–65, bags 66–67, bag contents 68–115. These
     * ranges only hold while the constructor calls addSlot in this same order.
     */
    public static final int EQUIP_START = 46;
    public static final int EQUIP_END = EQUIP_START + EQUIP_COUNT;

    /** 13 slots d'inventaire etendu. */
    public static final int EXT_COUNT = 13;
    public static final int EXT_START = EQUIP_END;
    public static final int EXT_END = EXT_START + EXT_COUNT;

    /** 4 slots de cosmetique d'armure. */
    public static final int COSMETIC_COUNT = 4;
    public static final int COSMETIC_START = EXT_END;
    public static final int COSMETIC_END = COSMETIC_START + COSMETIC_COUNT;

    /** 2 slots de sac. */
    public static final int BAG_EQUIP_COUNT = 2;
    public static final int BAG_EQUIP_START = COSMETIC_END;
    public static final int BAG_EQUIP_END = BAG_EQUIP_START + BAG_EQUIP_COUNT;

    /** 48 = 2 sacs × 24 emplacements. */
    public static final int BAG_EXT_COUNT = 48;
    /**
     * Bag contents are laid out bag by bag: 68–91 belong to bag slot 0 and 92–115 to bag slot 1.
     */
    public static final int BAG_EXT_START = BAG_EQUIP_END;
    public static final int BAG_EXT_END = BAG_EXT_START + BAG_EXT_COUNT;
    /** Nombre d'emplacements par sac. */
    public static final int BAG_EXT_PER_BAG = 24;
    /**
     * Equals 116, the last slot the constructor adds.
     */
    public static final int BOOK_INDEX = BAG_EXT_END;
    /**
     * Menu slot 44 is hotbar position 8 (36 + 8), the same inventory index as WeaponSlot.HOTBAR.
     * The offhand is inventory index 40 but menu slot 45.
     */
    public static final int WEAPON_SLOT_INDEX = 44;
    private static final int OFFHAND_CONTAINER_INDEX = 40;
    public static final int OFFHAND_SLOT_INDEX = 45;

    public FoxInventoryMenu(Inventory inv, boolean localWorld, Player player) {
        super(inv, localWorld, player);

        // Remplace le slot de barre d'action 8 (menu 44) par la case d'arme.
        Slot weaponSlot = this.slots.get(WEAPON_SLOT_INDEX);
        // Reads the same inventory index and keeps the old screen position; only mayPlace differs,
        // so placement is limited to what WeaponSlot.allowed accepts.
        Slot weaponReplacement = new Slot(inv, WeaponSlot.HOTBAR,
                weaponSlot.x, weaponSlot.y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return WeaponSlot.allowed(stack);
            }
        };
        // Slot.index is the slot's position in the menu list and is normally filled in by addSlot.
        // slots.set bypasses addSlot, so without this copy the replacement would carry the wrong
        // index.
        weaponReplacement.index = weaponSlot.index;
        this.slots.set(WEAPON_SLOT_INDEX, weaponReplacement);

        // Offhand (case d'inventaire 40) : sans icone vide, accepte tout.
        Slot offhandVanillaSlot = this.slots.get(OFFHAND_SLOT_INDEX);
        Slot offhandCustomSlot = new Slot(inv, OFFHAND_CONTAINER_INDEX, offhandVanillaSlot.x, offhandVanillaSlot.y) {
            @Override
            public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                // The equip hook receives the old and new stacks before the slot stores the new
                // one, as the armor slots in StorageExtras also do.
                player.onEquipItem(EquipmentSlot.OFFHAND, oldStack, newStack);
                super.setByPlayer(newStack, oldStack);
            }

            @Override
            public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
                // Returning null means no placeholder icon is drawn while the slot is empty.
                return null;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return true;
            }
        };
        offhandCustomSlot.index = offhandVanillaSlot.index;
        this.slots.set(OFFHAND_SLOT_INDEX, offhandCustomSlot);

        // 3 slots d'equipement : serveur -> attachment, client -> conteneur simple.
        Container equipment;
        // The client has no ServerPlayer, so it gets a plain container of the same size; the slot
        // count and order stay identical on both sides.
        if (player instanceof ServerPlayer sp) {
            equipment = new EquipmentAttachmentContainer(sp);
        } else {
            equipment = new SimpleContainer(EQUIP_COUNT);
        }
        for (int i = 0; i < EQUIP_COUNT; i++) {
            this.addSlot(new Slot(equipment, i, 0, 0));
        }

        // 13 slots d'inventaire etendu.
        Container extInv;
        if (player instanceof ServerPlayer sp) {
            extInv = new ExtInventoryAttachmentContainer(sp);
        } else {
            extInv = new SimpleContainer(EXT_COUNT);
        }
        for (int i = 0; i < EXT_COUNT; i++) {
            this.addSlot(new Slot(extInv, i, 0, 0));
        }

        // 4 slots cosmetique d'armure (serveur -> attachment, client -> conteneur simple).
        Container cosmetics;
        if (player instanceof ServerPlayer sp) {
            cosmetics = new CosmeticArmorAttachmentContainer(sp);
        } else {
            cosmetics = new SimpleContainer(COSMETIC_COUNT);
        }
        for (int i = 0; i < COSMETIC_COUNT; i++) {
            this.addSlot(new Slot(cosmetics, i, 0, 0));
        }

        // 2 slots de sac, puis 48 emplacements (2×24) offerts par les sacs equipes ;
        // chaque emplacement demande au sac correspondant s'il accepte l'objet.
        Container slims;
        if (player instanceof ServerPlayer sp) {
            slims = new BagEquipmentAttachmentContainer(sp);
        } else {
            slims = new SimpleContainer(BAG_EQUIP_COUNT);
        }
        for (int i = 0; i < BAG_EQUIP_COUNT; i++) {
            this.addSlot(new Slot(slims, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Seuls les sacs vont ici.
                    return stack.getItem() instanceof BagItem;
                }
            });
        }
        Container bagExt;
        if (player instanceof ServerPlayer sp) {
            bagExt = new BagExtInventoryAttachmentContainer(sp);
        } else {
            bagExt = new SimpleContainer(BAG_EXT_COUNT);
        }
        for (int i = 0; i < BAG_EXT_COUNT; i++) {
            // Splits the flat index into bag and position inside the bag; for example i = 30 gives
            // bag 1, bi 6.
            final int bi = i % BAG_EXT_PER_BAG;
            final int bag = i / BAG_EXT_PER_BAG;
            this.addSlot(new Slot(bagExt, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The bag is read from the bag slot at every placement attempt, so whether a
                    // slot accepts an item follows whatever bag is equipped at that moment.
                    return BagItem.canHold(slims.getItem(bag), bi, stack);
                }
            });
        }

        // Case LIVRE D'EVOLUTION: 1 case qui n'accepte que les livres de classe.
        Container book;
        if (player instanceof ServerPlayer sp) {
            book = new BookSlotContainer(sp);
        } else {
            book = new SimpleContainer(1);
        }
        this.addSlot(new Slot(book, 0, 0, 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only items that PlayerClass.fromBook recognises pass this check.
                if (PlayerClass.fromBook(stack) == null) {
                    return false;
                }
                // This extra check only applies on the server; the client's SimpleContainer skips
                // it.
                if (book instanceof BookSlotContainer bookContainer && !bookContainer.available()) {
                    return false;
                }
                return true;
            }

            @Override
            public int getMaxStackSize() {
                // Caps the book slot at one item regardless of the item's own stack size.
                return 1;
            }
        });
    }

    /** Capacite d'un sac, 0 si l'objet n'est pas un sac. */
    public static int bagCapacity(ItemStack bag) {
        // Any non-bag item, including an empty stack, yields 0.
        return bag.getItem() instanceof BagItem bi ? bi.capacity() : 0;
    }

    /**
     * Shift-clic : craft/armure -> inventaire, priorite aux cases d'armure, offhand et livre,
     * slots etendus -> inventaire, inventaire/barre -> l'autre puis l'inventaire etendu.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        // Sac equipe deplace -> range son contenu.
        if (index >= BAG_EQUIP_START && index < BAG_EQUIP_END
                && slot.hasItem() && player instanceof ServerPlayer bsp) {
            // On the server, shift-clicking an equipped bag first calls pack with the bag's local
            // slot (0 or 1) and its stack, before any move below takes the stack out of the slot.
            BagEquipmentAttachmentContainer.pack(bsp, index - BAG_EQUIP_START, slot.getItem());
        }
        if (slot.hasItem()) {
            ItemStack inSlot = slot.getItem();
            result = inSlot.copy();
            // Works out the equipment slot the item would naturally go to, which chooses the armor
            // and offhand priority branches below.
            EquipmentSlot preferredSlot = player.getEquipmentSlotForItem(result);
            if (index == 0) {
                // Resultat de craft -> inventaire.
                if (!this.moveItemStackTo(inSlot, 9, 45, true)) {
                    return ItemStack.EMPTY;
                }
                // Lets the result slot react to the amount just crafted, found by comparing the
                // stack with its copy.
                slot.onQuickCraft(inSlot, result);
            } else if (index >= 1 && index < 5) {
                // Grille de craft -> inventaire.
                if (!this.moveItemStackTo(inSlot, 9, 45, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= 5 && index < 9) {
                // Armure -> inventaire.
                if (!this.moveItemStackTo(inSlot, 9, 45, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (preferredSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && !this.slots.get(8 - preferredSlot.getIndex()).hasItem()) {
                // Base -> case d'armure vanilla en priorite.
                int armorStart = 8 - preferredSlot.getIndex();
                if (!this.moveItemStackTo(inSlot, armorStart, armorStart + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (preferredSlot == EquipmentSlot.OFFHAND && !this.slots.get(OFFHAND_SLOT_INDEX).hasItem()) {
                // Base -> offhand.
                if (!this.moveItemStackTo(inSlot, OFFHAND_SLOT_INDEX, OFFHAND_SLOT_INDEX + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < EQUIP_START && !this.slots.get(BOOK_INDEX).hasItem()
                    && this.slots.get(BOOK_INDEX).mayPlace(inSlot)) {
                // Base -> livre d'evolution en priorite.
                if (!this.moveItemStackTo(inSlot, BOOK_INDEX, BOOK_INDEX + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= EQUIP_START) {
                // Slots etendus => inventaire uniquement (barre puis 27 lignes).
                boolean moved = this.moveItemStackTo(inSlot, 36, 45, false); // barre
                if (!inSlot.isEmpty()) {
                    // The move is written before `|| moved` so it always runs; written the other
                    // way round, short-circuiting would skip it once the hotbar took part of the
                    // stack.
                    moved = this.moveItemStackTo(inSlot, 9, 36, false) || moved; // 27 lignes
                }
                if (!moved) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= 9 && index < 36) {
                // 27 lignes d'inventaire -> barre, puis inventaire etendu.
                boolean moved = this.moveItemStackTo(inSlot, 36, 45, false); // barre
                if (!inSlot.isEmpty()) {
                    // Overflow only goes to the extended range 49–61; it never reaches the bag,
                    // cosmetic or equipment slots.
                    moved = this.moveItemStackTo(inSlot, EXT_START, EXT_END, false)
                            || moved;
                }
                if (!moved) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= 36 && index < 45) {
                // Barre -> 27 lignes, puis inventaire etendu.
                boolean moved = this.moveItemStackTo(inSlot, 9, 36, false); // 27 lignes
                if (!inSlot.isEmpty()) {
                    moved = this.moveItemStackTo(inSlot, EXT_START, EXT_END, false)
                            || moved;
                }
                if (!moved) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(inSlot, 9, 45, false)) {
                // Defaut: vers l'inventaire.
                return ItemStack.EMPTY;
            }

            if (inSlot.isEmpty()) {
                // Emptying the slot through setByPlayer lets slots with equip hooks, such as the
                // offhand, see the old stack leave.
                slot.setByPlayer(ItemStack.EMPTY, result);
            } else {
                slot.setChanged();
            }
            // Returning EMPTY when nothing moved tells the caller to stop repeating the quick
            // move.
            if (inSlot.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, inSlot);
            if (index == 0) {
                // Craft-result leftovers that did not fit are dropped.
                player.drop(inSlot, false);
            }
        }
        return result;
    }
}
