// Stand-in for NeoForge (net.neoforged.neoforge.event.AddPackFindersEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent extends net.neoforged.bus.api.Event {
}
