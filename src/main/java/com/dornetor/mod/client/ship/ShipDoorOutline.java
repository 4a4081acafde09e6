/*
 * Cancels the vanilla block outline on the client whenever the targeted block is a ship door or
 * one of its parts; every other block keeps the normal outline.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipDoorBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/**
 * Annule le contour de sélection vanilla des portes de navire et de leurs parties.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipDoorOutline {
    private ShipDoorOutline() {}

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block e) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Reads the block from the client level at the event's target position; when no level is
        // loaded, the event passes through.
        Block b = level.getBlockState(e.getTarget().getBlockPos()).getBlock();
        if (b instanceof ShipDoorBlock || b instanceof ShipDoorBlock.Part) e.setCanceled(true);
    }
}
