// Stand-in for NeoForge (net.neoforged.neoforge.event.CommandEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class CommandEvent extends net.neoforged.bus.api.Event {
}
