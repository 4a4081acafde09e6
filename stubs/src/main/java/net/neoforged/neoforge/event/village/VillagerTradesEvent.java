// Stand-in for NeoForge (net.neoforged.neoforge.event.village.VillagerTradesEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.village;

public class VillagerTradesEvent extends net.neoforged.bus.api.Event {
}
