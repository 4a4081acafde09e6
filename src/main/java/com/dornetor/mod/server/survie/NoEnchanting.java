/*
 * Survie rule: the enchanting table cannot be used. Right-clicking one is cancelled on both sides
 * before its menu opens; the server side tells the player why in the action bar.
 */
package com.dornetor.mod.server.survie;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Pas de table d'enchantement en survie. */
public final class NoEnchanting {
    private NoEnchanting() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!e.getLevel().getBlockState(e.getPos()).is(Blocks.ENCHANTING_TABLE)) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
        if (!e.getLevel().isClientSide())
            e.getEntity().displayClientMessage(Component.literal(
                    "\u00a77La table d'enchantement ne fonctionne pas ici"), true);
    }
}
