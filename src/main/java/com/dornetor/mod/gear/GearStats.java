/*
 * Maps the stat keys used by gear table pieces to attribute ids, modifier operations and tooltip
 * labels. build turns a piece's stats into an ItemAttributeModifiers component: it keeps the
 * item's default modifiers except those on attributes some stat manages, then adds one modifier
 * per known stat. line formats the matching tooltip text. Percentage stats become multiplied-base
 * modifiers scaled by 0.01, while flat stats add their raw value.
 */
package com.dornetor.mod.gear;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Les attributs qu'une pièce peut porter.
 */
public final class GearStats {

    /**
     * scale converts the table value into the modifier amount, and pct only chooses the " %"
     * suffix in line.
     */
    public record Stat(String key, String attribute, AttributeModifier.Operation op,
                       double scale, String label, boolean pct) {}

    /**
     * Insertion order is kept, so iterating STATS follows declaration order.
     */
    public static final Map<String, Stat> STATS = new LinkedHashMap<>();
    static {
        add("bonus_max_health",     "minecraft:generic.max_health",       false, "Vie");
        add("armor",                "minecraft:generic.armor",            false, "Armure");
        add("armor_toughness",      "minecraft:generic.armor_toughness",  false, "Robustesse");
        add("spell_resistance",     "spell_power:resistance.generic",     false, "Résistance magique");

        add("attack_damage_pct",    "minecraft:generic.attack_damage",      true, "Dégâts physiques");
        add("healing_power_flat",   "spell_power:healing",                false, "Puissance de soin");
        // This stat shares its attribute with healing_power_flat. build gives each stat its own
        // modifier id, so both apply together.
        add("healing_power_pct",    "spell_power:healing",                 true, "Puissance de soin");
        add("ranged_damage_pct",    "ranged_weapon:damage",                  true, "Dégâts à distance");
        add("crit_chance_pct",      "critical_strike:chance",                true, "Chance de critique");
        add("crit_damage_pct",      "critical_strike:damage",                true, "Dégâts critiques");
        add("spell_crit_chance_pct","spell_power:critical_chance",         true, "Critique des sorts");
        add("spell_crit_damage_pct","spell_power:critical_damage",         true, "Dégâts critiques des sorts");
        add("attack_speed_pct",     "minecraft:generic.attack_speed",         true, "Vitesse d'attaque");
        add("draw_speed_pct",       "ranged_weapon:haste",                   true, "Vitesse de tir");
        add("spell_haste_pct",      "spell_power:haste",                 true, "Hâte des sorts");
        add("evasion_pct",          "spell_engine:evasion_chance",         true, "Esquive");
        add("fire_spell_power_pct",    "spell_power:fire",            true, "Puissance de feu");
        add("frost_spell_power_pct",   "spell_power:frost",          true, "Puissance de givre");
        add("arcane_spell_power_pct",  "spell_power:arcane",        true, "Puissance des arcanes");
        add("spell_power_pct",         "spell_power:generic",        true, "Puissance des sorts");
    }

    /**
     * Example: evasion_pct 1.5 becomes an ADD_MULTIPLIED_BASE amount of 0.015, and
     * bonus_max_health 400 becomes an ADD_VALUE amount of 400.
     */
    private static void add(String key, String attribute, boolean pct, String label) {
        STATS.put(key, new Stat(key, attribute,
                pct ? AttributeModifier.Operation.ADD_MULTIPLIED_BASE : AttributeModifier.Operation.ADD_VALUE,
                pct ? 0.01 : 1.0, label, pct));
    }

    /** Attributs gérés : les modifiers par défaut portant sur ces attributs sont retirés pour ne pas cumuler. */
    private static final Set<ResourceLocation> MANAGED = new HashSet<>();
    static {
        // Static initializers run in source order, so this loop sees STATS already filled; above
        // the STATS block it would leave MANAGED empty. An attribute used by two stats is stored
        // once.
        for (Stat s : STATS.values()) MANAGED.add(ResourceLocation.parse(s.attribute()));
    }

    private GearStats() {}

    private static Holder<Attribute> holder(String id) {
        // An id that is not in the attribute registry gives null instead of throwing, so stats on
        // attributes that are not loaded are skipped.
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(id)).orElse(null);
    }

    /**
     * Construit les modifiers d'une pièce : les modifiers par défaut sur des attributs
     * non gérés, puis les stats de la pièce.
     */
    public static ItemAttributeModifiers build(GearTable.Piece piece, ItemAttributeModifiers defaults) {
        // Every added stat modifier applies to the slot group of the piece's own slot.
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(piece.slot());
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
        for (ItemAttributeModifiers.Entry e : defaults.modifiers()) {
            // A default modifier whose attribute holder has no registry key is dropped as well,
            // because its id cannot be checked.
            ResourceLocation id = e.attribute().unwrapKey()
                    .map(k -> k.location()).orElse(null);
            if (id == null || MANAGED.contains(id)) continue; // le vanilla est remplacé
            b.add(e.attribute(), e.modifier(), e.slot());
        }
        for (Map.Entry<String, Double> e : piece.stats().entrySet()) {
            Stat stat = STATS.get(e.getKey());
            if (stat == null) continue;
            Holder<Attribute> attr = holder(stat.attribute());
            if (attr == null) continue; // attribut absent du registre : stat ignorée
            // The id has the form foxdeathmod:gear/<slot>/<stat key>, e.g.
            // foxdeathmod:gear/chest/armor. It is unique per slot and stat, so two stats on the
            // same attribute never replace each other.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "gear/" + piece.slot().getName() + "/" + stat.key());
            b.add(attr, new AttributeModifier(id, e.getValue() * stat.scale(), stat.op()), group);
        }
        // The attribute tooltip is hidden; the visible lines come from line.
        return b.build().withTooltip(false);
    }

    /** "+400 Vie" / "+1,5 % Esquive" — ligne d'infobulle d'une stat. */
    public static String line(String key, double value) {
        Stat s = STATS.get(key);
        if (s == null) return null;
        // Whole values print without decimals (400.0 gives "400"), others with one decimal and a
        // comma separator (1.5 gives "1,5"). An unknown key makes line return null.
        String v = value == Math.rint(value) ? String.valueOf((long) value)
                : String.format(java.util.Locale.FRANCE, "%.1f", value);
        return "+" + v + (s.pct() ? " %" : "") + " " + s.label();
    }
}
