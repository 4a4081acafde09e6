// Stand-in for NeoForge (net.neoforged.neoforge.event.RegisterCommandsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
}
