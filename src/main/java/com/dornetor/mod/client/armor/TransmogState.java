/*
 * Tracks, per render thread, which living entity is being drawn, and gives a player's cosmetic
 * armor stack for a slot only while that same player is the one set by begin. begin must come
 * before the lookups and end after them, or the entity stays set on that thread.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.attachment.CosmeticArmorData;
import com.dornetor.mod.attachment.ModAttachments;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TransmogState {

    private TransmogState() {}

    private static final ThreadLocal<LivingEntity> DRAWING = new ThreadLocal<>();

    public static void begin(LivingEntity entity) { DRAWING.set(entity); }
    public static void end() { DRAWING.remove(); }

    public static ItemStack cosmeticFor(Player player, EquipmentSlot slot) {
        // Identity check: any other entity, or a missing begin call, yields null.
        if (DRAWING.get() != player) return null;
        int slotIndex = switch (slot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> -1;
        };
        if (slotIndex < 0) return null;
        CosmeticArmorData cosmetic = player.getData(ModAttachments.COSMETIC_ARMOR);
        ItemStack cosmeticStack = cosmetic.get(slotIndex);
        return cosmeticStack.isEmpty() ? null : cosmeticStack;
    }
}
