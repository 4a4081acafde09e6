/*
 * Splits item pickups between the vanilla inventory and a 13-slot extended inventory stored as a
 * player attachment. The Pre handler either leaves the pickup to vanilla or vetoes it and places
 * the items itself: first into matching vanilla stacks, then into matching extended stacks, then
 * into empty vanilla slots. Any rest goes through pickupWithFeedback into empty extended slots.
 * The Post handler sends vanilla's leftover through the same pickupWithFeedback path. Every path
 * consumes the entity with player.take, awards the pickup stat and sends one ItemPickupPacket with
 * the total count. Extended data is never changed in place: each withSlot result replaces a local
 * value, which is stored with setData only when it differs from the original.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.attachment.ExtInventoryData;
import com.dornetor.mod.attachment.ModAttachments;
import com.dornetor.mod.inventory.WeaponSlot;
import com.dornetor.mod.item.StackRarity;
import com.dornetor.mod.network.ItemPickupPacket;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class InventorySyncEvents {
    private InventorySyncEvents() {}

    /** Complète d'abord les stacks existants (vanilla puis étendu), remplit ensuite les slots
     *  VIDES de l'inventaire vanilla, et envoie le reste dans l'inventaire étendu. Le slot d'arme
     *  (8), s'il est vide, ne reçoit pas d'objet qui n'est pas une arme. */
    public static void onItemPickupPre(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ItemEntity itemEntity = event.getItemEntity();
        // Entities still on pick-up delay, or already vetoed by another listener, are left
        // untouched so that the two handlers never act on them.
        if (itemEntity.hasPickUpDelay()) return;
        if (event.canPickup() == TriState.FALSE) return;
        ItemStack stack = itemEntity.getItem();
        if (stack.isEmpty()) return;

        // weaponHole is true when slot 8 is empty and WeaponSlot.allowed rejects the stack;
        // vanilla would then fill slot 8, so this handler must place the items itself.
        boolean weaponHole = player.getInventory().getItem(8).isEmpty()
                && !WeaponSlot.allowed(stack);
        // The custom path is taken when a non-full extended stack can absorb part of the pickup,
        // or when slot 8 must be kept free.
        boolean stackable = extHasStack(player, stack)
                || weaponHole; // le ramassage vanilla remplirait le slot d'arme vide
        if (!stackable) {
            // If vanilla has an empty slot or a matching non-full stack among slots 0 to 35,
            // vanilla does the pickup and the Post handler routes any leftover.
            if (hasVanillaRoom(player.getInventory(), stack)) return; // laisser vanilla gérer
            // Vanilla plein et aucun stack étendu à compléter : l'inventaire étendu prend le ramassage.
            event.setCanPickup(TriState.FALSE);
            // Here the vanilla slots are full and no extended stack matches, so the whole stack
            // goes to the extended inventory and the vanilla count passed on is 0.
            InventorySyncEvents.pickupWithFeedback(player, itemEntity, stack, 0,
                    stack.getItem(), StackRarity.color(stack));
            return;
        }

        // The veto stops vanilla from processing the same entity after this handler has already
        // moved its items.
        event.setCanPickup(TriState.FALSE);
        int full = stack.getCount();
        Item item = stack.getItem();
        int rarityColor = StackRarity.color(stack); //avant le shrink (isEmpty() ensuite)
        mergeIntoVanillaStacks(player.getInventory(), stack);
        // Example with 64 items: 10 merge into vanilla stacks, leaving 54. Of those, 20 merge into
        // extended stacks and 30 fill empty vanilla slots, leaving 4. absorbedVanilla becomes 10 +
        // (54 - 4) = 60, and the last 4 go to pickupWithFeedback. So this count also covers the
        // extended merges.
        int absorbedVanilla = full - stack.getCount();
        int beforeExt = stack.getCount();
        mergeIntoExtStacks(player, stack);
        fillEmptyVanilla(player.getInventory(), stack, weaponHole);
        absorbedVanilla += beforeExt - stack.getCount();
        if (absorbedVanilla > 0) {
            // The take and the stat cover only the 60-style share counted above;
            // pickupWithFeedback covers the rest, so no item is counted twice.
            player.take(itemEntity, absorbedVanilla);
            player.awardStat(Stats.ITEM_PICKED_UP.get(item), absorbedVanilla);
        }
        // This is called even if the stack is now empty, because it sends the notification for the
        // full total; the extended insert returns at once when nothing remains.
        pickupWithFeedback(player, itemEntity, stack, absorbedVanilla, item, rarityColor);
    }

    /** Après le ramassage vanilla : envoie le surplus vers l'inventaire étendu et notifie le total. */
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ItemStack original = event.getOriginalStack();
        // The vanilla share is the drop in count. For example, an original of 64 with 40 left
        // means 24 went to vanilla, and the 40 are then offered to the extended inventory.
        int absorbedVanilla = original.getCount() - event.getCurrentStack().getCount();
        pickupWithFeedback(player, event.getItemEntity(), event.getCurrentStack(), absorbedVanilla, original.getItem(),
                StackRarity.color(original));
    }

    /** Envoie le reste vers l'inventaire étendu, consomme l'entité d'autant, compte la statistique
     *  et envoie le feedback +N au HUD pour le total ramassé. */
    private static void pickupWithFeedback(ServerPlayer player, ItemEntity itemEntity, ItemStack stack, int absorbedVanilla,
                                            Item item, int rarityColor) {
        int before = stack.getCount();
        insertIntoExtInventory(player, stack);
        // The extended share is measured the same way, from the count before and after the
        // in-place shrink.
        int absorbedExt = before - stack.getCount();

        if (absorbedExt > 0) {
            player.take(itemEntity, absorbedExt);
            player.awardStat(Stats.ITEM_PICKED_UP.get(item), absorbedExt);
        }
        int total = absorbedVanilla + absorbedExt;
        // If neither inventory took anything, for example when both are full, no packet is sent.
        if (total > 0) {
            notifyPickup(player, item, total, rarityColor);
        }
    }

    private static void notifyPickup(ServerPlayer player, Item item, int total, int rarityColor) {
        // The client receives the item's registry id, the total picked up and the rarity colour
        // captured earlier.
        PacketDistributor.sendToPlayer(player,
                new ItemPickupPacket(BuiltInRegistries.ITEM.getKey(item), total, rarityColor));
    }

    /** Place {@code remaining} (en place) dans les slots vides des 36 slots vanilla, en sautant le
     *  slot d'arme quand {@code weaponHole} est vrai. */
    private static void fillEmptyVanilla(Inventory inv, ItemStack remaining, boolean weaponHole) {
        // The loop stops early once the remaining stack is used up, so later empty slots are not
        // touched.
        for (int i = 0; i < Inventory.INVENTORY_SIZE && !remaining.isEmpty(); i++) {
            if (weaponHole && i == 8) continue; // le slot d'arme reste vide
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) {
                // Each empty slot takes at most one full stack. For example, 70 items of a 64-max
                // item put 64 in the first empty slot and 6 in the next.
                int n = Math.min(remaining.getMaxStackSize(), remaining.getCount());
                ItemStack move = remaining.copyWithCount(n);
                move.setPopTime(5); // animation pop au slot rempli
                inv.setItem(i, move);
                remaining.shrink(n);
            }
        }
        inv.setChanged();
    }

    /** Vrai s'il existe dans l'étendu un stack de même item/composants non plein. Sans mutation. */
    private static boolean extHasStack(ServerPlayer player, ItemStack stack) {
        ExtInventoryData data = player.getData(ModAttachments.EXT_INVENTORY);
        for (int i = 0; i < 13; i++) {
            ItemStack s = data.get(i);
            // Full matching stacks are ignored, because they could absorb nothing and would
            // wrongly trigger the custom path.
            if (!s.isEmpty() && s.getCount() < s.getMaxStackSize()
                    && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    /** Fusionne {@code remaining} (en place) dans les stacks existants de l'inventaire vanilla :
     *  d'abord le slot sélectionné, puis la main secondaire, puis les 36 slots dans l'ordre. */
    private static void mergeIntoVanillaStacks(Inventory inv, ItemStack remaining) {
        // The order holds 38 entries: the selected hotbar slot, then the offhand, then slots 0 to
        // 35.
        int[] order = new int[Inventory.INVENTORY_SIZE + 2];
        order[0] = inv.selected;
        order[1] = Inventory.SLOT_OFFHAND;
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) order[i + 2] = i;
        for (int k = 0; k < order.length && !remaining.isEmpty(); k++) {
            int i = order[k];
            // le slot sélectionné a déjà été traité en tête de liste
            if (k > 1 && i == inv.selected) continue;
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, remaining)) {
                // The amount moved is the lesser of the free space and what remains. For example,
                // a stack of 60 out of 64 with 10 remaining takes 4 and leaves 6.
                int moved = Math.min(s.getMaxStackSize() - s.getCount(), remaining.getCount());
                if (moved > 0) {
                    s.grow(moved);
                    s.setPopTime(5);
                    remaining.shrink(moved);
                }
            }
        }
        inv.setChanged();
    }

    /** Fusionne {@code remaining} (en place) dans les stacks déjà présents dans l'inventaire étendu. */
    private static void mergeIntoExtStacks(ServerPlayer player, ItemStack remaining) {
        ExtInventoryData data = player.getData(ModAttachments.EXT_INVENTORY);
        ExtInventoryData current = data;
        for (int i = 0; i < 13 && !remaining.isEmpty(); i++) {
            ItemStack s = current.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, remaining)) continue;
            int moved = Math.min(s.getMaxStackSize() - s.getCount(), remaining.getCount());
            if (moved <= 0) continue;
            // The stack is copied before growing, so the stack inside the stored data is never
            // changed; only the new instance goes through withSlot.
            ItemStack grown = s.copy();
            grown.grow(moved);
            current = current.withSlot(i, grown);
            remaining.shrink(moved);
        }
        // The reference check means setData runs only when at least one slot was actually grown.
        if (current != data) {
            player.setData(ModAttachments.EXT_INVENTORY, current);
        }
    }

    /**
     * Only the 36 main slots are checked; the offhand and armour slots never count as room here.
     */
    private static boolean hasVanillaRoom(Inventory inventory, ItemStack stack) {
        for (int i = 0; i < 36; i++) {
            ItemStack s = inventory.getItem(i);
            if (s.isEmpty()) return true;
            if (s.getCount() < s.getMaxStackSize() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    /**
     * Works in two passes, both limited to 13 slots: first matching partial stacks are topped up,
     * then empty slots are filled. Whatever does not fit stays in the remaining stack, and so
     * stays on the item entity.
     */
    static void insertIntoExtInventory(ServerPlayer player, ItemStack remaining) {
        if (remaining.isEmpty()) return;
        ExtInventoryData data = player.getData(ModAttachments.EXT_INVENTORY);
        ExtInventoryData current = data;
        // 1) passe de fusion
        for (int i = 0; i < 13 && !remaining.isEmpty(); i++) {
            ItemStack s = current.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, remaining)) continue;
            int space = s.getMaxStackSize() - s.getCount();
            if (space <= 0) continue;
            int moved = Math.min(space, remaining.getCount());
            ItemStack grown = s.copy();
            grown.grow(moved);
            current = current.withSlot(i, grown);
            remaining.shrink(moved);
        }
        // 2) passe de remplissage
        for (int i = 0; i < 13 && !remaining.isEmpty(); i++) {
            // For example, 100 items of a 64-max item with two empty slots left give one slot 64
            // and the next 36.
            if (current.get(i).isEmpty()) {
                int moved = Math.min(remaining.getMaxStackSize(), remaining.getCount());
                current = current.withSlot(i, remaining.copyWithCount(moved));
                remaining.shrink(moved);
            }
        }
        if (current != data) {
            player.setData(ModAttachments.EXT_INVENTORY, current);
        }
    }
}
