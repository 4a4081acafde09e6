/*
 * When a server player dies, every non-empty stack from four per-player attachments becomes an
 * item entity in the event's drop list. Each attachment is then reset to its empty value so that
 * the items are not also kept. Each attachment is read, looped over a fixed slot count, and
 * rewritten only when needed. Ordinary inventory drops are left to the event's other handling.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.attachment.BagEquipData;
import com.dornetor.mod.attachment.BagExtInventoryData;
import com.dornetor.mod.attachment.EquipmentData;
import com.dornetor.mod.attachment.ExtInventoryData;
import com.dornetor.mod.attachment.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** À la mort, lâcher au sol l'équipement, l'inventaire étendu, l'équipement du sac et
 *  l'inventaire étendu du sac, puis les vider. */
public final class EquipmentDeathDropEvents {
    private EquipmentDeathDropEvents() {}

    public static void onLivingDrops(LivingDropsEvent event) {
        // Non-player entities and non-server players return early, so no attachment is read or
        // reset for them.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        EquipmentData data = player.getData(ModAttachments.EQUIPMENT);
        for (int i = 0; i < 3; i++) {
            drop(event, player, data.get(i));
        }
        // This check compares by reference with the shared EMPTY instance. Unlike the other three
        // attachments, this one is reset whenever it is a different instance, even if all three
        // slots were empty.
        if (data != EquipmentData.EMPTY) {
            player.setData(ModAttachments.EQUIPMENT, EquipmentData.EMPTY);
        }
        ExtInventoryData ext = player.getData(ModAttachments.EXT_INVENTORY);
        // Records whether any slot held an item, so that setData is skipped when there was nothing
        // to drop.
        boolean extTouched = false;
        for (int i = 0; i < 13; i++) {
            ItemStack stack = ext.get(i);
            if (!stack.isEmpty()) extTouched = true;
            drop(event, player, stack);
        }
        if (extTouched) {
            player.setData(ModAttachments.EXT_INVENTORY, ExtInventoryData.empty());
        }
        BagEquipData bagEquip = player.getData(ModAttachments.BAG_EQUIPMENT);
        boolean beltTouched = false;
        for (int i = 0; i < 2; i++) {
            ItemStack stack = bagEquip.get(i);
            if (!stack.isEmpty()) beltTouched = true;
            drop(event, player, stack);
        }
        if (beltTouched) {
            player.setData(ModAttachments.BAG_EQUIPMENT, BagEquipData.empty());
        }
        BagExtInventoryData bagExt = player.getData(ModAttachments.BAG_EXT_INVENTORY);
        boolean bagTouched = false;
        for (int i = 0; i < 48; i++) {
            ItemStack stack = bagExt.get(i);
            if (!stack.isEmpty()) bagTouched = true;
            drop(event, player, stack);
        }
        if (bagTouched) {
            player.setData(ModAttachments.BAG_EXT_INVENTORY, BagExtInventoryData.empty());
        }
    }

    private static void drop(LivingDropsEvent event, ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // The stack is copied, so the dropped entity gets its own instance rather than the one
        // still held by the attachment until it is reset; every drop spawns at the player's
        // current position.
        ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy());
        // A 40-tick delay keeps the drop from being picked up again at once.
        drop.setPickUpDelay(40);
        event.getDrops().add(drop);
    }
}
