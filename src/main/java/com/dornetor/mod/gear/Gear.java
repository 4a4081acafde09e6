/*
 * Builds class gear stacks and reads them back. make and makeCrafted look up the item and the
 * piece design in GearTable. apply then writes attribute modifiers derived from the item's
 * defaults, plus a marker compound under KEY in custom data, which read decodes into an Info.
 * Stacks that arrive unmarked are marked by normalize. For crafted items it goes through
 * defaultCrafted to choose a tier, using an optional CRAFT_TIER hint, and a class, preferring the
 * player's active one. setRarity reruns apply on an already marked stack with another rarity.
 */
package com.dornetor.mod.gear;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Construction et lecture des pièces d'équipement de classe. Les
 * modificateurs d'attributs de la pièce sont construits à partir de ceux
 * de base de l'item, et les métadonnées ({c, t, r, s, gs, crafted}) vont
 * dans le custom data de la pile.
 */
public final class Gear {
    /**
     * Key of the marker compound; read and normalize treat its presence as the sign that a stack
     * is already marked.
     */
    public static final String KEY = "elvania_gear";
    /** Custom data : palier crafté souhaité, retiré une fois la pile
     * marquée par {@link #normalize}. */
    public static final String CRAFT_TIER = "elvania_craft_tier";

    /** {@code crafted} = pièce craftée (design « crafté » de
     * {@link GearTable}). */
    public record Info(String classId, int tier, int rarity, EquipmentSlot slot,
                       int gs, boolean crafted) {
        public String rarityName() {
            return GearTable.rarityName(rarity);
        }

        public int rarityColor() {
            return GearTable.rarityColor(rarity);
        }

        /**
         * Rebuilds the design from the stored fields, taking the crafted or the regular table
         * according to the flag.
         */
        public GearTable.Piece piece() {
            return crafted
                    ? GearTable.craftedPiece(classId, tier, rarity, slot)
                    : GearTable.piece(classId, tier, rarity, slot);
        }
    }

    private Gear() {
    }

    /** Pile d'une pièce craftée. Vide si la classe n'a pas cette pièce. */
    public static ItemStack makeCrafted(String classId, int tier, int rarity,
                                        EquipmentSlot slot) {
        Item item = GearTable.craftedItem(classId, tier, slot);
        GearTable.Piece p = GearTable.craftedPiece(classId, tier, rarity, slot);
        // If either lookup fails the result is EMPTY, which callers must handle.
        if (item == null || p == null) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(item);
        apply(s, p);
        return s;
    }

    /** Construit la pile d'une pièce (slot de {@link EquipmentSlot}). */
    public static ItemStack make(String classId, int tier, int rarity, EquipmentSlot slot) {
        Item item = GearTable.item(classId, tier, slot);
        GearTable.Piece p = GearTable.piece(classId, tier, rarity, slot);
        if (item == null || p == null) return ItemStack.EMPTY;
        ItemStack s = new ItemStack(item);
        apply(s, p);
        return s;
    }

    /** Applique un design de pièce : marqueur {@link #KEY} + modificateurs
     * d'attributs. */
    private static void apply(ItemStack s, GearTable.Piece p) {
        // Built from the item's default modifiers, so setRarity's second apply rebuilds from the
        // item's base and not from the previous design.
        net.minecraft.world.item.component.ItemAttributeModifiers base =
                s.getItem().getDefaultAttributeModifiers(s);
        s.set(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                GearStats.build(p, base));
        // CustomData.update copies the current tag, lets the lambda edit it and stores the result,
        // so other custom keys such as CRAFT_TIER stay until removed explicitly.
        CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, s, tag -> {
            CompoundTag g = new CompoundTag();
            g.putString("c", p.classId());
            g.putInt("t", p.tier());
            g.putInt("r", p.rarity());
            g.putString("s", p.slot().getName());
            g.putInt("gs", p.gs());
            // Written only when true; read sees an absent flag as false.
            if (p.crafted()) g.putBoolean("crafted", true);
            tag.put(KEY, g);
        });
    }

    /** Change la rareté d'une pièce déjà marquée (palier/classe
     * conservés, design régénéré). Vrai si faite. */
    public static boolean setRarity(ItemStack s, int rarity) {
        Info i = read(s);
        // Class, tier and slot come from the stored marker, so only the rarity changes; unmarked
        // stacks return false.
        if (i == null || i.slot() == null) return false;
        GearTable.Piece p = i.crafted()
                ? GearTable.craftedPiece(i.classId(), i.tier(), rarity, i.slot())
                : GearTable.piece(i.classId(), i.tier(), rarity, i.slot());
        if (p == null) return false;
        apply(s, p);
        return true;
    }

    public static Info read(ItemStack s) {
        if (s == null || s.isEmpty()) return null;
        CustomData cd = s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains(KEY)) return null;
        // Absent fields read as "" or 0 from a CompoundTag, so a partial marker still yields an
        // Info.
        CompoundTag g = cd.copyTag().getCompound(KEY);
        EquipmentSlot slot = EquipmentSlot.byName(g.getString("s"));
        return new Info(g.getString("c"), g.getInt("t"), g.getInt("r"),
                slot, g.getInt("gs"), g.getBoolean("crafted"));
    }

    public static boolean isGearItem(ItemStack s) {
        // True for any item listed in either table, whether or not the stack has been marked yet.
        return !s.isEmpty() && (GearTable.info(s.getItem()) != null
                || !GearTable.craftedInfo(s.getItem()).isEmpty());
    }

    /** Pièce craftée par défaut pour un item : palier {@link #CRAFT_TIER}
     * s'il existe pour cet item (sinon le plus bas disponible) ; à palier
     * égal, la classe active du joueur est préférée. Null si rien ne
     * convient. */
    public static GearTable.Piece defaultCrafted(ItemStack stack, Player player) {
        java.util.List<GearTable.ItemInfo> infos =
                GearTable.craftedInfo(stack.getItem());
        if (infos.isEmpty()) return null;
        // Lowest tier offered for this item by any class.
        int floor = infos.stream().mapToInt(GearTable.ItemInfo::tier).min().orElse(1);
        int wanted = craftTier(stack);
        // Example: available tiers {4, 5} with a hint of 5 give 5; a hint of 6, or no hint (0),
        // falls back to 4.
        int tier = wanted > 0 && infos.stream().anyMatch(i -> i.tier() == wanted)
                ? wanted : floor;
        PlayerClass cls = player == null ? null : PlayerClass.active(player);
        GearTable.ItemInfo best = null;
        // The first usable entry at that tier is kept, and a later one replaces it only when its
        // class id equals the active class's id; without a player, the first usable entry stays.
        for (GearTable.ItemInfo i : infos)
            if (i.tier() == tier
                    && GearTable.craftedPiece(i.classId(), i.tier(), -1, i.slot()) != null
                    && (best == null || (cls != null && cls.id.equals(i.classId()))))
                best = i;
        return best == null ? null
                : GearTable.craftedPiece(best.classId(), best.tier(), -1, best.slot());
    }

    /** Palier crafté souhaité, 0 si aucun. */
    public static int craftTier(ItemStack s) {
        CustomData cd = s.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains(CRAFT_TIER)
                ? cd.copyTag().getInt(CRAFT_TIER) : 0;
    }

    /** Marque une pile non marquée comme pièce de classe de rareté 0.
     * Vrai si la pile a été marquée. */
    public static boolean normalize(ItemStack s, Player player) {
        // Already marked stacks are left alone, so repeated calls never reroll a design.
        if (s.isEmpty() || read(s) != null) return false;
        GearTable.ItemInfo ii = GearTable.info(s.getItem());
        // Items in the regular table are marked at rarity 0 directly; only items absent from it go
        // through defaultCrafted.
        GearTable.Piece p = ii != null
                ? GearTable.piece(ii.classId(), ii.tier(), 0, ii.slot())
                : defaultCrafted(s, player);
        if (p == null) return false;
        apply(s, p);
        // Le palier souhaité a servi à choisir la pièce :
        // on ne le garde pas sur la pile.
        CustomData.update(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA, s,
                tag -> tag.remove(CRAFT_TIER));
        return true;
    }
}
