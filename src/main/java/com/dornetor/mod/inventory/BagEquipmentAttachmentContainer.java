/*
 * Exposes the player's two bag slots, kept in the BAG_EQUIPMENT attachment, as a Container and
 * keeps them in step with the 48-slot BAG_EXT_INVENTORY attachment. Bag slot n owns ext slots n*24
 * to n*24+23. setItem is the single write path: it first packs the outgoing bag's ext slots into
 * that bag's CONTAINER component, then stores the new slot value, then unpacks the incoming bag's
 * component into the ext window. removeItem and removeItemNoUpdate both go through setItem, so
 * every change triggers this transfer.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.attachment.BagEquipData;
import com.dornetor.mod.attachment.BagExtInventoryData;
import com.dornetor.mod.attachment.ModAttachments;
import com.dornetor.mod.item.BagItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Adaptateur {@link Container} sur le DataAttachment {@code BAG_EQUIPMENT} : 2
 * emplacements de sac.
 *
 * Quand on place un sac dans un emplacement, son composant {@code CONTAINER} est
 * déchargé dans la portion de 24 slots de la Bag Extended Inventory qui correspond
 * à cet emplacement. Quand on le retire, ces 24 slots sont rapatriés dans le sac.
 */
public final class BagEquipmentAttachmentContainer implements Container {
    /**
     * Every read and write goes through this player's attachments, so the container holds no copy
     * of its own and several instances see the same data.
     */
    private final ServerPlayer player;

    public BagEquipmentAttachmentContainer(ServerPlayer player) { this.player = player; }

    @Override public int getContainerSize() { return 2; }

    @Override public boolean isEmpty() {
        BagEquipData d = player.getData(ModAttachments.BAG_EQUIPMENT);
        for (int i = 0; i < 2; i++) if (!d.get(i).isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        return player.getData(ModAttachments.BAG_EQUIPMENT).get(slot);
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        // Avant de retirer, on rapatrie le contenu des slots ext inv dans le sac
        pack(player, slot, current);
        // Pack has already run here, so both taken and remaining copy the CONTAINER component that
        // pack just wrote into current, whenever the ext window held anything.
        ItemStack taken = current.copy();
        taken.setCount(Math.min(count, current.getCount()));
        ItemStack remaining = current.copy();
        remaining.shrink(taken.getCount());
        // Routing through setItem means a non-empty remainder is unpacked back into the same ext
        // slots. With an empty remainder, the second pack inside setItem finds those slots already
        // emptied and returns early.
        setItem(slot, remaining);
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot);
        // Clearing through setItem packs the ext slots into the outgoing bag before the slot is
        // emptied.
        setItem(slot, ItemStack.EMPTY);
        return current;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        ItemStack old = getItem(slot);
        // The identity check skips the round trip when the very same stack object is set again.
        // Without it, re-setting a bag would pack its contents and then immediately unpack them.
        if (!old.isEmpty() && old != stack) {
            pack(player, slot, old);
        }
        player.setData(ModAttachments.BAG_EQUIPMENT,
            player.getData(ModAttachments.BAG_EQUIPMENT).withSlot(slot, stack));
        if (!stack.isEmpty() && stack != old) {
            unpack(player, slot, stack);
        }
    }

    /**
     * Vide les 24 slots de la fenêtre Bag Ext Inv du joueur qui correspondent à
     * {@code bagIdx} et les écrit dans le composant {@code CONTAINER} de {@code bag}.
     */
    public static void pack(ServerPlayer player, int bagIdx, ItemStack bag) {
        // Only BagItem stacks own an ext window, so any other item leaves the ext attachment
        // untouched.
        if (!(bag.getItem() instanceof BagItem)) return;
        BagExtInventoryData ext = player.getData(ModAttachments.BAG_EXT_INVENTORY);
        int per = 24;
        List<ItemStack> items = new ArrayList<>(per);
        boolean any = false;
        for (int i = 0; i < per; i++) {
            // Worked offset: bagIdx 0 maps i = 0..23 to ext slots 0..23, and bagIdx 1 maps them to
            // ext slots 24..47.
            ItemStack s = ext.get(bagIdx * per + i);
            items.add(s.copy());
            if (!s.isEmpty()) {
                any = true;
                ext = ext.withSlot(bagIdx * per + i, ItemStack.EMPTY);
            }
        }
        // With nothing to move, the bag keeps whatever CONTAINER it already had and the attachment
        // is not rewritten.
        if (!any) return;
        player.setData(ModAttachments.BAG_EXT_INVENTORY, ext);
        // All 24 positions are kept, empty ones included, so position i of the component lines up
        // with ext slot bagIdx*24+i when the bag is unpacked.
        bag.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    /**
     * Lit les 24 items de {@code bag} et les écrit dans la fenêtre Bag Ext Inv
     * du joueur au bon offset (un slot déjà occupé n'est pas écrasé).
     */
    public static void unpack(ServerPlayer player, int bagIdx, ItemStack bag) {
        // A bag without the component leaves the ext window unchanged.
        ItemContainerContents contents = bag.get(DataComponents.CONTAINER);
        if (contents == null) return;
        // Le contenu est transféré dans l'ext inv : le sac n'en garde plus de copie
        bag.remove(DataComponents.CONTAINER);
        int per = 24;
        NonNullList<ItemStack> items = NonNullList.withSize(per, ItemStack.EMPTY);
        // Positions the component does not fill stay EMPTY in the 24-entry list.
        contents.copyInto(items);
        BagExtInventoryData ext = player.getData(ModAttachments.BAG_EXT_INVENTORY);
        for (int i = 0; i < per; i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) {
                // Slot cible déjà occupé : on rend l'item au joueur au lieu de l'écraser
                if (ext.get(bagIdx * per + i).isEmpty()) {
                    ext = ext.withSlot(bagIdx * per + i, s);
                } else {
                    // When the main inventory cannot take the stack, it is dropped at the player
                    // instead, so items from the bag are not discarded.
                    if (!player.getInventory().add(s)) {
                        player.drop(s, false);
                    }
                }
            }
        }
        // The attachment is written once after the loop; the intermediate ext values exist only
        // locally.
        player.setData(ModAttachments.BAG_EXT_INVENTORY, ext);
    }

    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        // Clearing resets only the bag slots and neither packs nor unpacks, so the ext window
        // keeps its items.
        player.setData(ModAttachments.BAG_EQUIPMENT, BagEquipData.empty());
    }
}
