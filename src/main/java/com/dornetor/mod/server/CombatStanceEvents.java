/*
 * Combat stance: the player is in it while the weapon slot is selected (WeaponSlot.selected).
 * WeaponSlotRules already blocks main-hand weapons outside the weapon slot; this covers the other
 * hand, so a weapon held in the off-hand (shield, bow...) can only be used in combat stance.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.inventory.WeaponSlot;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Main secondaire : une arme ne sert qu'en posture de combat. */
public final class CombatStanceEvents {
    private CombatStanceEvents() {}

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getHand() != InteractionHand.OFF_HAND) return;
        if (WeaponSlot.selected(e.getEntity()) || !WeaponSlot.isWeaponLike(e.getItemStack())) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
    }
}
