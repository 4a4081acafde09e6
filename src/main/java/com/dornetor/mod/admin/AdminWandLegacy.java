/*
 * Replaces every legacy music zone wand in a player's inventory with an admin wand of the same
 * count, keeping the stack's data so its stored mode carries over. This runs for every player at
 * login, and every 100 ticks for players with permission level 2.
 */
package com.dornetor.mod.admin;

import com.dornetor.mod.FoxItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Anciens bâtons musique présents dans un inventaire : convertis en bâton admin. */
@EventBusSubscriber(modid = "foxdeathmod")
public final class AdminWandLegacy {
    private AdminWandLegacy() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) convert(sp);
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post e) {
        // Checking tickCount first skips the permission check on 99 of every 100 ticks.
        if (e.getEntity() instanceof ServerPlayer sp
                && sp.tickCount % 100 == 0 && sp.hasPermissions(2)) convert(sp);
    }

    private static void convert(ServerPlayer sp) {
        var inv = sp.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(FoxItems.MUSIC_ZONE_WAND.get())) {
                inv.setItem(i, s.transmuteCopy(FoxItems.ADMIN_WAND.get(), s.getCount()));
            }
        }
    }
}
