/*
 * Client-only GUI event subscriber for the dock HUD, keeping static state shared across frames: a
 * last dock position, a timestamp and a scroll offset. The render handler runs after the GUI is
 * drawn and returns early when there is no player or level, the GUI is hidden, or any screen is
 * open.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.ship.ShipDockRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** HUD du poste d'amarrage. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class DockHud {

    private static BlockPos lastDock;
    private static long lastSeen;
    private static int scroll;

    /**
     * LOWEST priority makes this run after other subscribers of the same post-render event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui || mc.screen != null) return;

    }

    /** Défilement du panneau, borné à 0. */
    public static void scroll(int dir) { scroll = Math.max(0, scroll + dir); }

    private record Hint(String text, int color) {}

    /**
     * Sorts blocks by descending difference counts[1] − counts[0]: for a = 3 and b = 5, compare(5,
     * 3) is positive, so b comes first. Both blocks must be keys of counts().
     */
    private static int byCountDelta(ShipDockRenderer.Info i, Block a, Block b) {
        return Integer.compare(i.counts().get(b)[1] - i.counts().get(b)[0], i.counts().get(a)[1] - i.counts().get(a)[0]);
    }
}
