// Stand-in for NeoForge (net.neoforged.neoforge.event.village.WandererTradesEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.village;

public class WandererTradesEvent extends net.neoforged.bus.api.Event {
}
