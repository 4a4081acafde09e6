/*
 * Cancels main-hand right-click item use and entity attacks whenever WeaponSlot.blocked reports
 * the player, then shows an action-bar hint. Both handlers share hint, which only shows anything
 * on the client side and at most once per three seconds.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.inventory.WeaponSlot;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Tant que WeaponSlot bloque l'arme, on ne peut ni s'en servir (clic droit main
 * principale) ni attaquer avec (AttackEntityEvent).
 */
public final class WeaponSlotRules {
    private WeaponSlotRules() {}

    public static void onUse(PlayerInteractEvent.RightClickItem e) {
        // Off-hand use is never checked, so only main-hand clicks can be blocked.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (WeaponSlot.blocked(e.getEntity())) {
            e.setCanceled(true);
            // The FAIL result is what the cancelled interaction reports in place of the item's own
            // result.
            e.setCancellationResult(InteractionResult.FAIL);
            hint(e.getEntity());
        }
    }

    /** Antirebond de 3 s pour le message, côté client seul. */
    private static long lastHint;

    private static void hint(Player p) {
        // lastHint is static, so one hint silences every player on that side for 3000 ms; on the
        // server side nothing is shown.
        if (p.level().isClientSide && System.currentTimeMillis() - lastHint > 3000) {
            lastHint = System.currentTimeMillis();
            p.displayClientMessage(Component.literal(
                    "\u00a77Une arme ne sert que dans la \u00a76case d'arme \u00a77(la derni\u00e8re case)"), true);
        }
    }

    public static void onAttack(AttackEntityEvent e) {
        if (!WeaponSlot.blocked(e.getEntity())) return;
        e.setCanceled(true);
        hint(e.getEntity());
    }
}
