/*
 * Cancels every break of the player shop block, whoever the breaker is, and tells a server-side
 * breaker why through an action-bar message.
 */
package com.dornetor.mod.block;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Protection des blocs de boutique : aucun joueur ne peut les casser.
 */
public final class PlayerShopProtection {

    private PlayerShopProtection() {}

    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaks of any other block are left alone.
        if (!event.getState().is(FoxBlocks.PLAYER_SHOP.get())) return;
        event.setCanceled(true);
        // Only server players get the message; the cancel above applies either way.
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Cette boutique n'est pas \u00e0 vous."), true);
        }
    }
}
