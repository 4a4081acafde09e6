// Stand-in for NeoForge (net.neoforged.neoforge.common.NeoForge): holds only what this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus: world, player, server and command events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
