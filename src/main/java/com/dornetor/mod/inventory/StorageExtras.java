/*
 * Hands the player's extra slots one at a time to a caller-supplied adder, in a fixed order: 13
 * extended slots, 2 bag slots, 48 bag-content slots, then 13 gear slots (4 armor, offhand, 3
 * equipment, 4 cosmetic, book). On the server these slots use containers built from the
 * ServerPlayer; on the client they use SimpleContainers of the same size. The rules largely match
 * FoxInventoryMenu's own slots. gearMenuIndex maps each gear position to the matching
 * FoxInventoryMenu index.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.item.BagItem;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Slots supplementaires du joueur, fournis un par un a un {@code adder} : inventaire etendu,
 * sacs et leurs emplacements, puis l'equipement (armure, offhand, equipement, cosmetiques, livre).
 */
public final class StorageExtras {
    /**
     * 63 = 13 extended + 2 bags + 48 bag contents, the slots handed over before the gear.
     */
    public static final int BASE = 63;
    /**
     * 13 = 4 armor + 1 offhand + 3 equipment + 4 cosmetic + 1 book, matching addGear's order.
     */
    public static final int GEAR = 13;
    /**
     * BASE + GEAR, the total number of slots add passes to the adder.
     */
    public static final int COUNT = 76;

    /**
     * Index d'equipement k (0..GEAR-1) -> index dans FoxInventoryMenu : 4 armures,
     * offhand, 3 slots d'equipement, 4 cosmetiques, puis le livre d'evolution.
     */
    public static int gearMenuIndex(int k) {
        // The ranges are peeled off by subtraction. For example, k = 9 becomes 4, then 1, which
        // gives 62 + 1 = 63, the second cosmetic slot. k = 0 (HEAD) maps to menu slot 5.
        if (k < 4) return 5 + k;           // armure
        if (k == 4) return 45;             // offhand
        k -= 5;
        if (k < 3) return 46 + k;          // equipement
        k -= 3;
        if (k < 4) return 62 + k;          // cosmetique d'armure
        // 116 is FoxInventoryMenu.BOOK_INDEX.
        return 116;                        // livre d'evolution
    }

    private StorageExtras() {}

    /** Ajoute les slots etendus. {@code adder} recoit chaque Slot a enregistrer. */
    public static void add(Player player, Consumer<Slot> adder) {
        // 13 slots d'inventaire etendu.
        Container extInv;
        // The same server/client split as FoxInventoryMenu. The client containers share sizes with
        // the server ones so slot order matches.
        if (player instanceof ServerPlayer sp) {
            extInv = new ExtInventoryAttachmentContainer(sp);
        } else {
            extInv = new SimpleContainer(FoxInventoryMenu.EXT_COUNT);
        }
        for (int i = 0; i < FoxInventoryMenu.EXT_COUNT; i++) {
            adder.accept(new Slot(extInv, i, 0, 0));
        }
        // 2 slots de sac, puis 48 emplacements (2 sacs x 24).
        Container bags;
        if (player instanceof ServerPlayer sp) {
            bags = new BagEquipmentAttachmentContainer(sp);
        } else {
            bags = new SimpleContainer(FoxInventoryMenu.BAG_EQUIP_COUNT);
        }
        for (int i = 0; i < FoxInventoryMenu.BAG_EQUIP_COUNT; i++) {
            adder.accept(new Slot(bags, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() instanceof BagItem;
                }
            });
        }
        // Contenus des sacs equipes : chaque emplacement demande au sac s'il accepte l'objet.
        Container bagExt;
        if (player instanceof ServerPlayer sp) {
            bagExt = new BagExtInventoryAttachmentContainer(sp);
        } else {
            bagExt = new SimpleContainer(FoxInventoryMenu.BAG_EXT_COUNT);
        }
        for (int i = 0; i < FoxInventoryMenu.BAG_EXT_COUNT; i++) {
            // bag is i / 24 and bi is i % 24, so i = 25 is position 1 of the second bag.
            final int bi = i % FoxInventoryMenu.BAG_EXT_PER_BAG;
            final int bag = i / FoxInventoryMenu.BAG_EXT_PER_BAG;
            adder.accept(new Slot(bagExt, i, 0, 0) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Reads the current stack in bag slot `bag` at each placement attempt, so what
                    // the slot accepts follows the equipped bag.
                    return BagItem.canHold(bags.getItem(bag), bi, stack);
                }
            });
        }
        // Gear is added last, so it occupies the adder's positions 63 to 75.
        addGear(player, adder);
    }

    /**
     * The order HEAD to FEET pairs with inventory indices 39 down to 36 through 39 - k.
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static void addGear(Player player, Consumer<Slot> adder) {
        Inventory inv = player.getInventory();
        // 4 cases d'armure (inventaire 39..36 = tete, corps, jambes, pieds).
        for (int k = 0; k < 4; k++) {
            final EquipmentSlot es = ARMOR[k];
            adder.accept(new Slot(inv, 39 - k, 0, 0) {
                @Override
                public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                    // Notifies the player of the equipment change before storing the new stack.
                    player.onEquipItem(es, oldStack, newStack);
                    super.setByPlayer(newStack, oldStack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // An armor slot only takes items that can be equipped in that slot by this
                    // player.
                    return stack.canEquip(es, player);
                }

                @Override
                public boolean mayPickup(Player picker) {
                    // An item carrying PREVENT_ARMOR_CHANGE cannot be taken out except in creative
                    // mode. An empty slot always passes this part, and the base Slot check still
                    // applies.
                    ItemStack current = this.getItem();
                    return (current.isEmpty() || picker.isCreative()
                            || !EnchantmentHelper.has(current, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                            && super.mayPickup(picker);
                }
            });
        }
        // Offhand (case d'inventaire 40).
        adder.accept(new Slot(inv, 40, 0, 0) {
            @Override
            public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                // The offhand slot fires the equip hook like the armor slots. It has no placement
                // filter.
                player.onEquipItem(EquipmentSlot.OFFHAND, oldStack, newStack);
                super.setByPlayer(newStack, oldStack);
            }
        });
        // 3 slots d'equipement.
        Container equipment;
        if (player instanceof ServerPlayer sp) {
            equipment = new EquipmentAttachmentContainer(sp);
        } else {
            equipment = new SimpleContainer(FoxInventoryMenu.EQUIP_COUNT);
        }
        for (int i = 0; i < FoxInventoryMenu.EQUIP_COUNT; i++) {
            adder.accept(new Slot(equipment, i, 0, 0));
        }
        // 4 cosmetique d'armure.
        Container cosmetics;
        if (player instanceof ServerPlayer sp) {
            cosmetics = new CosmeticArmorAttachmentContainer(sp);
        } else {
            cosmetics = new SimpleContainer(FoxInventoryMenu.COSMETIC_COUNT);
        }
        for (int i = 0; i < FoxInventoryMenu.COSMETIC_COUNT; i++) {
            adder.accept(new Slot(cosmetics, i, 0, 0));
        }
        // Livre d'evolution (1 slot, livre de classe uniquement).
        Container book;
        if (player instanceof ServerPlayer sp) {
            book = new BookSlotContainer(sp);
        } else {
            book = new SimpleContainer(1);
        }
        adder.accept(new Slot(book, 0, 0, 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                if (PlayerClass.fromBook(stack) == null) return false;
                // The availability check only exists on the server, where the container is a
                // BookSlotContainer.
                if (book instanceof BookSlotContainer bc && !bc.available()) return false;
                return true;
            }
            @Override
            public int getMaxStackSize() { return 1; }
        });
    }
}
