// Stand-in for NeoForge (net.neoforged.neoforge.client.event.MovementInputUpdateEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent extends net.neoforged.bus.api.Event {
}
