/*
 * Reads an equipment stack's rarity as a rank from 0 to 4 plus an opaque ARGB colour, taken from
 * the stack's custom data. The mod's elvania_gear and elvania_weapon compounds are tried first and
 * always use the palette colour for their rank. Otherwise a rarity name stored under foxdeathrpg
 * keys, inside PublicBukkitValues when present, is matched against NAMES and may carry its own
 * colour. color wraps read and returns 0 when there is no rarity.
 */
package com.dornetor.mod.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Rareté d'une pile d'équipement.
 *
 * Deux formats d'équipement sont reconnus : les données du mod ({@code elvania_gear} /
 * {@code elvania_weapon}), et en secours les valeurs {@code foxdeathrpg:eq_rarity} /
 * {@code foxdeathrpg:eq_tt_color} (dans {@code PublicBukkitValues} si présent).
 */
public final class StackRarity {

    private static final String NS = "foxdeathrpg";

    /** Rang → nom et couleur (ARGB opaque). */
    private static final String[] NAMES = {"COMMUN", "PEU_COMMUN", "RARE", "EPIQUE", "LEGENDAIRE"};
    /**
     * Indexed by rank in parallel with NAMES, so rank r always uses COLORS[r] unless a fallback
     * colour is stored.
     */
    private static final int[] COLORS = {0xFFC8CCD6, 0xFF48BB78, 0xFF4A90E2, 0xFFB667E8, 0xFFFFA84A};

    private StackRarity() {}

    /**
     * Rareté d'une pile : données du mod (rang + couleur de la palette) puis valeurs de secours.
     *
     * @return {rang 0-4, couleur ARGB opaque} ou null si la pile n'a pas de rareté.
     */
    public static int[] read(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null; // pas d'équipement custom sans custom_data
        CompoundTag root = custom.copyTag();

        if (root.contains("elvania_gear")) {
            // A missing r key reads as 0, so a gear compound without a rank counts as COMMUN.
            int r = root.getCompound("elvania_gear").getInt("r");
            if (r < 0) return null; // rang négatif : pas de rareté
            // Ranks above 4 are capped, so r=7 becomes 4 and takes the last palette entry; this
            // also keeps the index in bounds.
            r = Math.min(4, r);
            return new int[]{r, COLORS[r] | 0xFF000000};
        }
        if (root.contains("elvania_weapon")) {
            int r = root.getCompound("elvania_weapon").getInt("r");
            if (r < 0) return null;
            r = Math.min(4, r);
            return new int[]{r, COLORS[r] | 0xFF000000};
        }

        // Secours : rareté nommée dans les valeurs du plugin.
        CompoundTag tag = root.contains("PublicBukkitValues") ? root.getCompound("PublicBukkitValues") : root;
        String name = tag.getString(NS + ":eq_rarity");
        if (name.isEmpty()) {
            root.getInt("elvania:quality");
            return null;
        }
        int r = -1;
        // The match is exact and case-sensitive; a name not in NAMES leaves r at -1 and gives
        // null.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                r = i;
            }
        }
        if (r < 0) return null;
        // A stored colour overrides the palette, and its alpha is forced opaque, so 0x123456
        // becomes 0xFF123456.
        int c = tag.contains(NS + ":eq_tt_color") ? tag.getInt(NS + ":eq_tt_color") : COLORS[r];
        return new int[]{r, c | 0xFF000000};
    }

    /** Couleur de rareté de la pile, 0 si aucune. */
    public static int color(ItemStack stack) {
        // Index 1 holds the colour; index 0 is the rank.
        int[] rarity = read(stack);
        return rarity == null ? 0 : rarity[1];
    }
}
