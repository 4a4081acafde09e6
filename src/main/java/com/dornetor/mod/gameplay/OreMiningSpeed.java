/*
 * Halves break speed for any player mining a block tagged as an ore with a tool able to dig like a
 * pickaxe; other blocks and tools are left alone.
 */
package com.dornetor.mod.gameplay;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "foxdeathmod")
public final class OreMiningSpeed {

    public static final float ORE_FACTOR = 0.5f;

    private OreMiningSpeed() {}

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!event.getState().is(Tags.Blocks.ORES)) {
            return;
        }
        if (!event.getEntity().getMainHandItem().canPerformAction(ItemAbilities.PICKAXE_DIG)) {
            return;
        }
        // Scales the speed left by earlier handlers, so changes stack; e.g. 8.0 becomes 4.0.
        event.setNewSpeed(event.getNewSpeed() * ORE_FACTOR);
    }
}
