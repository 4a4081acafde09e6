/*
 * Recolours the name line of the mod's weapons by rarity and tells the caller whether the item was
 * a weapon, so the caller can skip its armour logic.
 */
package com.dornetor.mod.client.gear;

import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.gear.WeaponGear;
import com.dornetor.mod.gear.WeaponTable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Info-bulle des armes du mod : colore le nom selon la rareté. Armes vanilla : intactes.
 */
public final class WeaponTooltip {

    private WeaponTooltip() {}

    /** @return true si c'était une arme (déjà traitée — le caller n'a plus rien à faire). */
    public static boolean onTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        WeaponTable.Weapon w = WeaponTable.info(stack.getItem());
        // Only items absent from the weapon table return false.
        if (w == null) return false;
        WeaponGear.Info info = WeaponGear.read(stack);
        // Rarity comes from the stack's data, else from the base rarity. An unknown variant still
        // returns true, which leaves the name uncoloured but still stops the caller.
        int rarity = info != null ? info.rarity() : w.baseRarity();
        WeaponTable.Variant v = w.variant(rarity);
        if (v == null) return true;

        List<Component> tip = e.getToolTip();
        int color = GearTable.rarityColor(rarity);
        if (!tip.isEmpty()) tip.set(0, tip.get(0).copy().withStyle(s -> s.withColor(color)));

        return true;
    }
}
