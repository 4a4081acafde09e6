package com.dornetor.mod.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Lecture des métadonnées d'équipement de l'item dans ses données
 * personnalisées (sous PublicBukkitValues si présent, sinon à la racine).
 */
public final class EquipmentItemTags {
    private static final String NS = "foxdeathrpg";

    private EquipmentItemTags() {}

    /**
     * Only the exact value "ARME" counts; a missing tag gives null and so false.
     */
    public static boolean isWeapon(ItemStack stack) { return "ARME".equals(eqTag(stack, "eq_slot")); }

    /**
     * Vrai si la catégorie de l'item est une arme à deux mains.
     */
    public static boolean isTwoHanded(ItemStack stack) {
        // The exact category string is compared, including its accent and case.
        return "Arme à deux mains".equals(eqTag(stack, "eq_category"));
    }

    private static String eqTag(ItemStack stack, String key) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        // Reads from a copy, so the item's own data is never changed here.
        CompoundTag root = custom.copyTag();
        // Keys are looked up under PublicBukkitValues when that compound exists; otherwise they
        // are read at the root.
        CompoundTag tag = root.contains("PublicBukkitValues") ? root.getCompound("PublicBukkitValues") : root;
        return tag.contains(NS + ":" + key) ? tag.getString(NS + ":" + key) : null;
    }
}
