/*
 * Scales armour wear for players whose max health is above 20 by a factor of 20 divided by max
 * health: at 40 max health, a wear of 4 on a slot becomes 2.
 */
package com.dornetor.mod.gear;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;

/**
 * Réduit l'usure de l'armure des joueurs dont la vie max dépasse 20 :
 * les dégâts d'usure sont multipliés par 20 / vie max.
 */
public final class GearDurability {
    private static final float VANILLA_HEALTH = 20f;

    private GearDurability() {
    }

    public static void onArmorHurt(ArmorHurtEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Clamping to at least 20 makes the next line return for normal or lower max health, so
        // the factor never exceeds 1 and never increases wear.
        float max = Math.max(VANILLA_HEALTH, p.getMaxHealth());
        if (max <= VANILLA_HEALTH) return;

        float factor = VANILLA_HEALTH / max;
        for (net.minecraft.world.entity.EquipmentSlot slot : e.getArmorMap().keySet()) {
            Float dmg = e.getNewDamage(slot);
            if (dmg != null) {
                e.setNewDamage(slot, dmg * factor);
            }
        }
    }
}
