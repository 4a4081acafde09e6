/*
 * Gives vanilla iron and diamond armour a gear score and attribute stats scaled from the tier 1
 * guerrier piece of the same slot. gs identifies the handled pieces, stats derives the scaled
 * values, and normalize writes them onto the stack as attribute modifiers through GearStats.
 * normalize then marks the stack in CUSTOM_DATA, so the rewrite happens once per VERSION.
 */
package com.dornetor.mod.gear;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Armure vanilla Fer (GS 10) / Diamant (GS 15) : ses stats sont dérivées de la
 * pièce Guerrier tier 1 du même emplacement (×0.5 pour le fer, ×0.75 pour le
 * diamant).
 */
public final class VanillaGear {
    private VanillaGear() {}

    public static final int IRON_GS = 10;
    public static final int DIAMOND_GS = 15;

    /** Tag : modificateurs appliqués une fois, avec cette version. */
    private static final String KEY = "elvania_vanilla_gear";
    /**
     * Raising VERSION makes normalize rewrite stacks that are marked with an older value.
     */
    private static final int VERSION = 1;
    /** Seules les stats portées par l'armure sont gardées : vie, armure,
     *  résistance aux sorts. */
    private static final List<String> SHARED = List.of("bonus_max_health", "armor", "spell_resistance");

    private static boolean iron(ItemStack s) {
        var it = s.getItem();
        return it == Items.IRON_HELMET || it == Items.IRON_CHESTPLATE
                || it == Items.IRON_LEGGINGS || it == Items.IRON_BOOTS;
    }

    private static boolean diamond(ItemStack s) {
        var it = s.getItem();
        return it == Items.DIAMOND_HELMET || it == Items.DIAMOND_CHESTPLATE
                || it == Items.DIAMOND_LEGGINGS || it == Items.DIAMOND_BOOTS;
    }

    /** GS du gear vanilla, 0 si ce n'est pas une pièce Fer/Diamant gérée. */
    public static int gs(ItemStack s) {
        if (s == null || s.isEmpty()) return 0;
        return iron(s) ? IRON_GS : diamond(s) ? DIAMOND_GS : 0;
    }

    /** Stats de la pièce, dérivées de la pièce de référence × 0.50 (fer) ou
     *  × 0.75 (diamant), arrondies au ½ (vie : entier). */
    public static Map<String, Double> stats(ItemStack s) {
        Map<String, Double> out = new LinkedHashMap<>();
        // Unhandled items, and handled ones that are not an ArmorItem, give an empty map.
        if (gs(s) == 0 || !(s.getItem() instanceof ArmorItem a)) return out;
        EquipmentSlot slot = a.getEquipmentSlot();
        // Référence = pièce Guerrier tier 1 du même emplacement.
        GearTable.Piece ref = GearTable.piece("guerrier", 1, 0, slot);
        if (ref == null) return out;
        double f = iron(s) ? 0.5 : 0.75;
        for (String k : SHARED) {
            Double v = ref.stats().get(k);
            if (v == null) continue;
            // Health is rounded to a whole number and other stats to the nearest half. Example
            // with a reference armor of 7: iron gives 3.5, and diamond gives round(10.5)/2 = 5.5;
            // a health of 5 on iron gives round(2.5) = 3. Values that round to 0 are dropped.
            double x = k.equals("bonus_max_health")
                    ? Math.round(v * f) : Math.round(v * f * 2) / 2.0;
            if (x > 0) out.put(k, x);
        }
        return out;
    }

    /** Applique les stats de la pièce aux modificateurs d'attributs, sans
     *  robustesse d'armure ni résistance au recul. Idempotent via le tag. */
    public static boolean normalize(ItemStack s) {
        if (gs(s) == 0 || !(s.getItem() instanceof ArmorItem a)) return false;
        var data = s.get(DataComponents.CUSTOM_DATA);
        // A stack already carrying the current VERSION is left untouched and returns false, so
        // repeated calls change nothing.
        if (data != null && data.copyTag().getInt(KEY) == VERSION) return false;
        var piece = new GearTable.Piece("vanilla", List.of(), 1, -1, a.getEquipmentSlot(),
                gs(s), stats(s), false);
        // GearStats.build starts from the item's default modifiers; armour toughness and knockback
        // resistance are then dropped from its result.
        var base = GearStats.build(piece, s.getItem().getDefaultAttributeModifiers(s));
        var b = ItemAttributeModifiers.builder();
        for (var e : base.modifiers()) {
            if (e.attribute().is(Attributes.ARMOR_TOUGHNESS) || e.attribute().is(Attributes.KNOCKBACK_RESISTANCE)) continue;
            b.add(e.attribute(), e.modifier(), e.slot());
        }
        // The built modifiers replace the stack's whole component, with their tooltip hidden, and
        // the marker is written only after they are in place.
        s.set(DataComponents.ATTRIBUTE_MODIFIERS, b.build().withTooltip(false));
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> t.putInt(KEY, VERSION));
        return true;
    }
}
