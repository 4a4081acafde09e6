// Stand-in for NeoForge (net.neoforged.neoforge.event.AnvilUpdateEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class AnvilUpdateEvent extends net.neoforged.bus.api.Event {
}
