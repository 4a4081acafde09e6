// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.ItemFishedEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemFishedEvent extends net.neoforged.bus.api.Event {
}
