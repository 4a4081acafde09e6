/*
 * Handles the two tooltip events for equipment: one hides vanilla attribute lines on the mod's
 * armour and weapons, and the other edits the text lines. Weapons are handed off first. Vanilla
 * armour with a positive GS gets a GS line and stat lines under the name and stops there. Mod
 * armour gets an optional mage-set line appended and its name recoloured by rarity.
 */
package com.dornetor.mod.client.gear;

import com.dornetor.mod.gear.CraftedSets;
import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.GearStats;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.gear.VanillaGear;
import com.dornetor.mod.gear.WeaponGear;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.GatherSkippedAttributeTooltipsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Info-bulle d'équipement : colore le nom selon la rareté, ajoute le GS et les stats aux
 * armures vanilla, et masque les lignes d'attributs vanilla des pièces et armes du mod.
 */
public final class GearTooltip {

    private GearTooltip() {}

    /** Masque toutes les lignes d'attributs vanilla des pièces et armes du mod. */
    public static void onSkipAttributes(GatherSkippedAttributeTooltipsEvent e) {
        if (Gear.isGearItem(e.getStack()) || WeaponGear.isWeaponItem(e.getStack())) e.setSkipAll(true);
    }

    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        // Arme du mod : traitée par WeaponTooltip.
        if (WeaponTooltip.onTooltip(e)) return;
        // Armure vanilla : ligne GS « armure de base » et stats sous le nom.
        int vgs = VanillaGear.gs(stack);
        if (vgs > 0) {
            List<Component> tip = e.getToolTip();
            // Inserts after the name, or at 0 on an empty list; incrementing at keeps the stat
            // lines in order right after the GS line.
            int at = Math.min(1, tip.size());
            tip.add(at++, Component.literal("GS " + vgs).withStyle(s -> s.withColor(0xFFF5BF7A))
                .append(Component.literal("  \u00b7  armure de base, sous le commun T1").withStyle(s -> s.withColor(0xFF9A9488))));
            for (Map.Entry<String, Double> st : VanillaGear.stats(stack).entrySet()) {
                String line = GearStats.line(st.getKey(), st.getValue());
                // Stats with no printable line are skipped.
                if (line != null) tip.add(at++, Component.literal(line).withStyle(s -> s.withColor(0xFFC8CCD6)));
            }
            // Returning here keeps vanilla armour out of the mod-gear path below.
            return;
        }
        // Pièce du set mage : ligne dédiée.
        Component mage = CraftedSets.mageTooltip(stack);
        // Appended at the end, after every line already present.
        if (mage != null) e.getToolTip().add(mage);
        Gear.Info info = Gear.read(stack);
        // Uses the same fallback as the stats page: the table's rarity-0 piece, else the default
        // crafted piece for the tooltip's entity. With no piece, the name keeps its colour.
        if (info == null) {
            // Pas de données sur l'objet : pièce par défaut.
            GearTable.ItemInfo item = GearTable.info(stack.getItem());
            GearTable.Piece def = item != null
                ? GearTable.piece(item.classId(), item.tier(), 0, item.slot())
                : Gear.defaultCrafted(stack, e.getEntity());
            if (def == null) return;
            info = new Gear.Info(def.classId(), def.tier(), def.rarity(), def.slot(), def.gs(), def.crafted());
        }
        GearTable.Piece piece = info.piece();
        if (piece == null) return;

        List<Component> tip = e.getToolTip();
        int color = info.rarityColor();
        // Nom : couleur de rareté
        if (!tip.isEmpty()) {
            // The name is copied before restyling instead of being changed in place.
            tip.set(0, tip.get(0).copy().withStyle(s -> s.withColor(color)));
        }

    }
}
