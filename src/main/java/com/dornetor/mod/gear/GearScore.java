/*
 * Computes the equipped gear score. Each armor slot gives its table GS, or VanillaGear.gs when it
 * holds no gear item, the held weapon adds its GS, and the sum is divided by 5 and rounded.
 */
package com.dornetor.mod.gear;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/** Gear Score du joueur = moyenne des GS des 4 pièces d'armure et de l'arme tenue. */
public final class GearScore {
    private GearScore() {}

    public static int equipped(Player player) {
        int sum = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : GearTable.SLOTS) {
            Gear.Info info = Gear.read(player.getItemBySlot(slot));
            if (info != null) sum += info.gs();
            else sum += VanillaGear.gs(player.getItemBySlot(slot));
        }
        sum += WeaponGear.heldGs(player); // l'arme tenue compte pour le score
        // Example: a sum of 403 gives 80.6 and rounds to 81, while 402 gives 80.4 and rounds to
        // 80.
        return Math.round(sum / 5f);
    }
}
