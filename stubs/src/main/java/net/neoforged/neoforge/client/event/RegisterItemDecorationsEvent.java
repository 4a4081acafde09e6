// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterItemDecorationsEvent extends net.neoforged.bus.api.Event {
}
