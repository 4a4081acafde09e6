// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.ItemTooltipEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent extends net.neoforged.bus.api.Event {
}
