// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ComputeFovModifierEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ComputeFovModifierEvent extends net.neoforged.bus.api.Event {
}
